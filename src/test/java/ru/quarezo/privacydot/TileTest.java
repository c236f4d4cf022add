/*
 * Drives the quick settings tile through a host-bound QuickConnectionTile with the random and the
 * manual server choice, and checks that a tile bound after connecting reflects the tunnel and
 * follows it when the main screen disconnects. tapTwice holds the shared sequence: connect, then
 * disconnect, each showing STATE_UNAVAILABLE right after onClick and the final state once the work
 * ends.
 */
package ru.quarezo.privacydot;

import static org.junit.Assert.assertEquals;

import android.service.quicksettings.Tile;

import com.wireguard.android.backend.Tunnel;

import org.junit.Test;

import ru.quarezo.privacydot.tileservice.QuickConnectionTile;

public class TileTest extends AppHarness {
    /** Each tap returns at once, showing "Updating", and the tile follows once the work is done. */
    private void tapTwice(QuickConnectionTile tile) {
        tile.onClick();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        waitUntil(() -> tile.getQsTile().getState() == Tile.STATE_ACTIVE, 20);
        assertEquals("Connected", tile.getQsTile().getStateDescription());
        assertEquals(Tunnel.State.UP, wireguardState());
        // Exactly one connection is open while the tunnel is up; after disconnecting, the count is
        // polled until it falls to zero rather than checked at once.
        assertEquals(1, connections());

        tile.onClick();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        waitUntil(() -> tile.getQsTile().getState() == Tile.STATE_INACTIVE, 20);
        assertEquals("Not connected", tile.getQsTile().getStateDescription());
        assertEquals(Tunnel.State.DOWN, wireguardState());
        waitUntil(() -> connections() == 0, 10);
    }

    @Test
    public void tileConnectsAndDisconnectsARandomServer() {
        setting("autoserver_preference", "random");
        logIn("free");
        tapTwice(host.bindTile(QuickConnectionTile.class));
    }

    @Test
    public void tileConnectsAndDisconnectsTheManualServer() {
        setting("autoserver_preference", "use_manual");
        appStorage().edit().putString("preferred_manual_server", "Frankfurt 2").commit();
        logIn("free");
        QuickConnectionTile tile = host.bindTile(QuickConnectionTile.class);
        tapTwice(tile);
        // Connecting and disconnecting from the tile leaves the stored manual choice unchanged.
        assertEquals("Frankfurt 2", appStorage().getString("preferred_manual_server", null));
    }

    @Test
    public void boundTileFollowsATunnelBroughtDownOnTheMainScreen() {
        chooseServer("wireguard", "Frankfurt 2");
        logIn("free");
        tap(R.id.InitiateConnectionCompact);
        waitUntil(() -> wireguardState() == Tunnel.State.UP, 20);
        QuickConnectionTile tile = host.bindTile(QuickConnectionTile.class);
        // A tile bound while the tunnel is already up starts ACTIVE without a tap.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // Waiting for the connected status first makes the next tap a disconnect; the tile must
        // then turn INACTIVE within five seconds without being tapped.
        waitUntil(() -> text(R.id.connectionStatus).equals(context.getString(R.string.connected)), 20);
        tap(R.id.InitiateConnectionCompact);
        waitUntil(() -> wireguardState() == Tunnel.State.DOWN, 20);
        waitUntil(() -> tile.getQsTile().getState() == Tile.STATE_INACTIVE, 5);
    }
}

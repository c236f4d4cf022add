package ru.quarezo.privacydot.launcher;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's quick-settings panel, as a device has it: a tile service gets its tile only once the
 * system UI has bound it, so during onCreate getQsTile() gives null.
 */
@Implements(TileService.class)
public class DeviceTileShadow {
    /**
     * Null until bind. bind keeps the first tile, so later binds give the same one.
     */
    private Tile tile;

    @Implementation
    protected Tile getQsTile() {
        return tile;
    }

    /** What the system UI does when the panel opens: the service gets its tile. */
    public void bind() {
        if (tile == null) {
            tile = Shadow.newInstanceOf(Tile.class);
        }
    }
}

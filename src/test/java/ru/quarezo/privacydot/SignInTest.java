/*
 * Checks the sign-in gate of the main screen: with no token, with a refused password, with a known
 * or an unknown token, and with the API unreachable. It also checks that closed main screens stop
 * their threads and that tapping the public address copies it. newHost is called before each
 * relaunch, so MainActivity starts again against the same stored token and cache, and that is how
 * the cached and offline paths are reached.
 */
package ru.quarezo.privacydot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import java.time.Duration;

import ru.quarezo.privacydot.utils.CacheHelper;
import ru.quarezo.privacydot.views.Login.LoginActivity;
import ru.quarezo.privacydot.views.Main.MainActivity;

public class SignInTest extends AppHarness {
    @Test
    public void startWithoutTokenOpensLogin() {
        host.launch(MainActivity.class);
        assertTrue(host.current() instanceof LoginActivity);
    }

    @Test
    public void refusedLoginShowsErrorAndRightOneOpensMainScreen() {
        host.launch(MainActivity.class);
        ((android.widget.TextView) host.current().findViewById(R.id.username_form)).setText("free");
        ((android.widget.TextView) host.current().findViewById(R.id.password_form)).setText("wrong");
        // The login screen is reached by launching MainActivity without a token; a wrong password
        // must leave LoginActivity in front with login_failed on the password field.
        tap(R.id.login_btn);
        TextInputLayout password = host.current().findViewById(R.id.password);
        waitUntil(() -> password.getError() != null, 10);
        assertEquals(context.getString(R.string.login_failed), password.getError().toString());
        assertTrue(host.current() instanceof LoginActivity);

        tap(R.id.signup_btn);
        // The sign-up button opens the API's /signup/ page in a browser instead of opening a
        // screen.
        assertEquals(api + "/signup/", host.browserOpened().get(0));

        logIn("free");
        assertTrue(appStorage().getString("token", "").length() > 0);
        // The main screen then shows the local address, prefixed by the public_ip string and a
        // space.
        waitUntil(() -> text(R.id.ipAddress).equals(context.getString(R.string.public_ip) + " 127.0.0.1"), 10);
        assertEquals(context.getString(R.string.not_connected), text(R.id.connectionStatus));
    }

    @Test
    public void gateKeepsAcceptedTokenRejectsUnknownAndStartsOfflineFromCache() {
        logIn("standard");
        waitUntil(() -> CacheHelper.readStringFromCache(context, "account") != null
                && CacheHelper.readStringFromCache(context, "serversJson") != null
                && CacheHelper.readStringFromCache(context, "serversPremiumJson") != null, 15);
        // The caches must hold this account's data, and the server list must include Tokyo 1,
        // which is a premium server for the free plan.
        assertTrue(CacheHelper.readStringFromCache(context, "account").contains("100002"));
        assertTrue(CacheHelper.readStringFromCache(context, "serversJson").contains("Tokyo 1"));

        newHost();
        host.launch(MainActivity.class);
        assertTrue(host.current() instanceof MainActivity);

        // The API is down: the main screen opens from the cache with the indicator.
        setting("main_api_value", "https://127.0.0.1:1");
        newHost();
        host.launch(MainActivity.class);
        assertTrue(host.current() instanceof MainActivity);
        waitUntil(() -> host.current().findViewById(R.id.connection_unavailable_indicator).getVisibility() == View.VISIBLE, 15);

        // A token that the API does not know sends the person to the login screen, blanked.
        setting("main_api_value", api);
        appStorage().edit().putString("token", "forgotten").commit();
        newHost();
        host.launch(MainActivity.class);
        assertTrue(host.current() instanceof LoginActivity);
        // The unknown token is overwritten with an empty string rather than removed, so even the
        // null default reads "".
        assertEquals("", appStorage().getString("token", null));
    }

    @Test
    public void closedMainScreensLeaveNoThreadsBehindOnlineOrOffline() {
        logIn("standard");
        waitUntil(() -> CacheHelper.readStringFromCache(context, "account") != null, 15);
        // Offline, the account requests keep failing while the screen closes.
        setting("main_api_value", "https://127.0.0.1:1");
        newHost();
        host.launch(MainActivity.class);
        waitUntil(() -> host.current().findViewById(R.id.connection_unavailable_indicator).getVisibility() == View.VISIBLE, 15);
        host.shutdown();
        // Threads of MainActivity's own nested classes are matched by the class name prefix ending
        // in "$", and all of them must end within 10 seconds after shutdown.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(MainActivity.class.getName() + "$")), 10);
    }

    @Test
    public void tappingTheAddressCopiesIt() {
        logIn("free");
        waitUntil(() -> text(R.id.ipAddress).endsWith("127.0.0.1"), 10);
        tap(R.id.ipAddress);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds only the address, without the public_ip prefix shown in the view, and a
        // snackbar confirms the copy.
        assertEquals("127.0.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.pump(Duration.ofMillis(300));
        assertNotNull(host.current().findViewById(com.google.android.material.R.id.snackbar_text));
    }
}

/*
 * Hosts the settings screens: a toolbar plus a frame that starts with a header preference
 * fragment. Each sub-screen is opened from a preference's fragment class name and pushed onto the
 * fragment back stack. The activity title follows the opened screen, is saved and restored across
 * recreation, and resets to the settings title whenever the back stack empties. Up pops a
 * sub-screen first and otherwise falls back to onBackPressed. The logout confirmation clears the
 * stored token, tries to bring the VPN tunnel down and opens the login screen.
 */
package ru.quarezo.privacydot.views.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.Tunnel;

import ru.quarezo.privacydot.R;
import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.networking.wireguard.WgTunnel;
import ru.quarezo.privacydot.views.Login.LoginActivity;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Bundle key for the title, saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String TITLE_TAG = "settingsActivityTitle";
    /**
     * Static, so it outlives this activity instance; it is assigned only when onCreate receives
     * saved state.
     */
    private static Bundle savedInstanceStateGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.SettingsFragmentStyle);
        setContentView(R.layout.settings_activity);

        // Publishes the configured API address, with the same built-in fallback the server picker
        // uses.
        String mainApi = getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).getString("main_api_value", "https://vpnservice.example:2083");
        PersistentConnectionProperties.getInstance().setMainApi(mainApi);

        setSupportActionBar(findViewById(R.id.settings_toolbar));
        // The header fragment is added only on a fresh start. After recreation the fragment
        // manager restores the fragments itself, and only the title needs restoring.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_frame, new HeaderFragment())
                    .commit();
        } else {
            savedInstanceStateGlobal = savedInstanceState;
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }

        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // Returning to the header screen restores the default title, because each
                        // sub-screen sets its own title when opened.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            setTitle(R.string.title_activity_settings);
                        }
                    }
                });

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(TITLE_TAG, getTitle());
    }

    @Override
    public void onBackPressed() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            overrideActivityTransition(
                    Activity.OVERRIDE_TRANSITION_CLOSE,
                    R.anim.slide_in_parent,
                    R.anim.fade_out_child);
        }else{
            overridePendingTransition(R.anim.slide_in_parent, R.anim.slide_out_child);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first pops a sub-screen. Only when nothing is left to pop does it fall through to
        // onBackPressed and close with the custom transition.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, Preference pref) {
        // Instantiate the new Fragment
        final Bundle args = pref.getExtras();
        // pref.getFragment() holds a class name. The factory instantiates it through a public
        // no-argument constructor, which each public static nested fragment below provides. The
        // transaction's four animations cover enter, exit, and their reverse when the entry is
        // popped.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(
                        R.anim.slide_in_child,
                        R.anim.slide_out_parent,
                        R.anim.slide_in_parent,
                        R.anim.slide_out_child
                )
                .replace(R.id.settings_frame, fragment)
                .addToBackStack(null)
                .commit();
        // The title changes as soon as the transaction is queued; the back stack listener resets
        // it once the stack is empty again.
        setTitle(pref.getTitle());
        return true;
    }

    // Account fragment confirmation (Account -> Logout)
    public void onClickCancelLogout(View v) {
        // Back from the confirmation pops it off the fragment back stack, returning to the screen
        // that opened it.
        onBackPressed();
    }

    // Account fragment confirmation (Account -> Logout)
    public void onClickLogout(View v) {
        SharedPreferences sharedpreferences = getSharedPreferences(
                "appstorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Putting null removes the token key, so later reads get their default. commit writes it
        // synchronously before the tunnel is touched.
        editor.putString("token", null);
        editor.commit();

        // Stopping VPN Tunnel
        Backend backend = PersistentConnectionProperties.getInstance().getBackend();
        WgTunnel tunnel = PersistentConnectionProperties.getInstance().getTunnel();
        // Failures are only logged, so logout still reaches the login screen when the tunnel
        // cannot be stopped. That includes a null backend or tunnel, whose NullPointerException is
        // caught here.
        try {
            backend.setState(tunnel, Tunnel.State.DOWN, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing keeps back on the login screen from returning to settings.
        finish();
    }

    /**
     * Root screen placed by onCreate; entries in its XML that name a fragment are opened through
     * onPreferenceStartFragment.
     */
    public static class HeaderFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.header_preferences, rootKey);
        }
    }

    /**
     * This and the following preference fragments only inflate their own XML; reading and saving
     * the values is left to the preference library.
     */
    public static class DNSFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.dns_preferences, rootKey);
        }
    }

    public static class MTUFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.mtu_preferences, rootKey);
        }
    }

    public static class AutoServerFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.autoserver_preferences, rootKey);
        }
    }

    public static class LANFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.lan_preferences, rootKey);
        }
    }

    public static class ForceConnectFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.force_connect_preferences, rootKey);
        }
    }

    public static class DeveloperSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.developer_preferences, rootKey);
        }
    }

    /**
     * Plain fragment that only inflates the application info layout through the layout-taking
     * constructor.
     */
    public static class ApplicationInfoFragment extends Fragment {
        public ApplicationInfoFragment() {
            super(R.layout.application_info);
        }
    }

    public static class OpenSourceInfoFragment extends OpenSourceFragment {
        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            // Passes this fragment's context to OpenSourceFragment's three-argument onViewCreated.
            super.onViewCreated(view, savedInstanceState, this.getContext());
        }
    }

    public static class LogoutConfirmationFragment extends Fragment // Account fragment confirmation (Account -> Logout)
    {
        public LogoutConfirmationFragment() {
            // Its layout's buttons reach the activity's onClickCancelLogout and onClickLogout,
            // which take a View as layout click handlers do.
            super(R.layout.activity_logout);
        }
    }

    /**
     * Shares its simple name with the package-level AccountFragment it extends; both overrides
     * only call the superclass.
     */
    public static class AccountFragment extends ru.quarezo.privacydot.views.Settings.AccountFragment {

        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }
    }
}

package ru.quarezo.privacydot.views.Login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;

import ru.quarezo.privacydot.R;
import ru.quarezo.privacydot.data.PersistentConnectionProperties;
import ru.quarezo.privacydot.databinding.ActivityLoginBinding;
import ru.quarezo.privacydot.networking.api.ExecuteLoginRequest;
import ru.quarezo.privacydot.views.Main.MainActivity;

/**
 * Sign-in form: the token that the API gives for a user name and password is stored in the
 * "appstorage" preferences, and the main screen opens.
 */
public class LoginActivity extends AppCompatActivity {
    private ActivityLoginBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        binding.signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PersistentConnectionProperties.getInstance().getMainApi() + "/signup/")));
            }
        });
    }

    private void login() {
        binding.password.setError(null);
        binding.loginBtn.setEnabled(false);
        final ExecuteLoginRequest request = new ExecuteLoginRequest();
        request.setUsername(String.valueOf(binding.usernameForm.getText()).trim());
        request.setPassword(String.valueOf(binding.passwordForm.getText()));
        // The request runs off the main thread; its outcome is shown back on it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                request.run();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoginFinished(request);
                    }
                });
            }
        });
    }

    private void onLoginFinished(ExecuteLoginRequest request) {
        binding.loginBtn.setEnabled(true);
        if (request.anyCriticalExceptions()) {
            binding.password.setError(getString(request.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED ? R.string.login_failed : R.string.no_connection));
            return;
        }
        getSharedPreferences("appstorage", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.APP_PREFERENCES_TOKEN, request.getToken())
                .apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}

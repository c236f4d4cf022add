package ru.quarezo.privacydot;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quarezo.privacydot.launcher.AndroidHost;
import ru.quarezo.privacydot.views.Login.LoginActivity;
import ru.quarezo.privacydot.views.Main.MainActivity;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start(0, 0);
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.stop();
    }

    @Test
    public void startWithoutTokenOpensLogin() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("ru.quarezo.privacydot_preferences", Context.MODE_PRIVATE).edit()
                .putString("main_api_value", stub.apiAddress()).commit();
        AndroidHost host = new AndroidHost(System.out::println);
        host.launch(MainActivity.class);
        assertTrue(host.current() instanceof LoginActivity);
    }
}

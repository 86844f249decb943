package com.galtetia.stub;

import android.app.Activity;
import android.content.Intent;

import com.galtetia.premium.SplashActivity;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The run behind StartApp (the start command), under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppRun {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer().start();
        server.appMode = System.getProperty("stub.mode", "native");
        // A few members, so that the screens after login have someone to show
        server.accounts.create("amy@example.com", "secret1", "Amy", "female", "1995-04-02");
        server.accounts.create("ben@example.com", "secret2", "Ben", "male", "1992-11-20");
        server.accounts.create("cleo@example.com", "secret3", "Cleo", "female", "1998-07-15");
        // The setting that points the app at this machine; GetAppURL then answers the same URL
        AppGlobal.Server_Api = server.baseUrl();
        System.out.println("Stub server at " + server.baseUrl() + ", app mode " + server.appMode);
        Account login = server.accounts.byEmail(System.getProperty("stub.login", ""));
        if (login != null) {
            TokenHelper.Selected_TokenInfo = new TokenInfo(server.accounts.issueToken(login));
            TokenHelper.SaveSelectedToken(RuntimeEnvironment.getApplication());
            TokenHelper.Selected_TokenInfo = null;
            System.out.println("Saved token of " + login.email);
        }

        AppDriver driver = new AppDriver();
        Activity last = null;
        driver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Settled: no activity opened and no request reached the server for 20 s of looper time
        // and 5 s of real time (the server answers in real time, slowly on a cold start); at most 2 min.
        long quiet = 0;
        long lastEvent = System.currentTimeMillis();
        int calls = 0;
        java.util.List<String> shown = null;
        long end = System.currentTimeMillis() + 120000;
        while ((quiet < 20000 || System.currentTimeMillis() - lastEvent < 5000) && System.currentTimeMillis() < end) {
            if (driver.current != last) {
                last = driver.current;
                System.out.println("== " + last.getClass().getName());
                shown = AppDriver.texts(last);
                for (String text : shown) {
                    System.out.println("   " + text);
                }
                quiet = 0;
            }
            synchronized (server) {
                if (server.calls.size() != calls) {
                    calls = server.calls.size();
                    quiet = 0;
                    lastEvent = System.currentTimeMillis();
                }
            }
            if (driver.step()) {
                quiet = 0;
                lastEvent = System.currentTimeMillis();
            } else {
                quiet += 50;
            }
        }
        System.out.println("== waiting for the user at " + driver.current.getClass().getName());
        // the texts again when the screen has filled in since it opened
        if (!AppDriver.texts(driver.current).equals(shown)) {
            for (String text : AppDriver.texts(driver.current)) {
                System.out.println("   " + text);
            }
        }
        for (String text : AppDriver.dialogTexts()) {
            System.out.println("   [dialog] " + text);
        }
        server.stop();
    }
}

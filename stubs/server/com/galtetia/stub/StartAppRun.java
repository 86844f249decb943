package com.galtetia.stub;

import android.app.Activity;
import android.content.Intent;

import com.galtetia.premium.SplashActivity;
import com.galtetia.premium.content.global.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        AppDriver driver = new AppDriver();
        Activity last = null;
        driver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        long quiet = 0;
        while (quiet < 20000) {
            if (driver.current != last) {
                last = driver.current;
                System.out.println("== " + last.getClass().getName());
                for (String text : AppDriver.texts(last)) {
                    System.out.println("   " + text);
                }
                quiet = 0;
            }
            quiet = driver.step() ? 0 : quiet + 50;
        }
        System.out.println("== waiting for the user at " + driver.current.getClass().getName());
        for (String text : AppDriver.dialogTexts()) {
            System.out.println("   [dialog] " + text);
        }
        server.stop();
    }
}

package com.galtetia.stub;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): starts the stub server on a free loopback port, points the app at it
 * and launches the manifest's launcher activity under Robolectric, printing each activity that
 * opens with the texts it shows. Arguments: the server's app mode, "native" or "webview"; optionally
 * the e-mail of one of its members, whose token the app then has saved as after an earlier login.
 */
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("stub.mode", args.length > 0 ? args[0] : "native");
        System.setProperty("stub.login", args.length > 1 ? args[1] : "");
        Result result = JUnitCore.runClasses(StartAppRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

package com.galtetia.premium;

/**
 * The app's own application class, with its static state put back before each test's start.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            AppTestBase.resetStatics();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

package com.galtetia.premium;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void nativeModeReachesTheLanding() {
        assertNotNull(startAppUntil(LandingActivity.class));
    }

    @Test
    public void aSavedTokenReachesTheMainScreen() throws Exception {
        assertNotNull(startLoggedIn(member("amy@example.com", "secret1", "Amy", "female")));
    }

    @Test
    public void webModeReachesTheWebLanding() {
        server.appMode = "webview";
        assertNotNull(startAppUntil(com.galtetia.webapp.LandingActivity.class));
    }
}

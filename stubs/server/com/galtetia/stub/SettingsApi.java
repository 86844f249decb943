package com.galtetia.stub;

/**
 * Stub server: settings and help endpoints: account changes, language, FAQ, user comments, contact info.
 */
public class SettingsApi {
    private final StubServer mServer;

    SettingsApi(StubServer server) {
        mServer = server;
    }
}

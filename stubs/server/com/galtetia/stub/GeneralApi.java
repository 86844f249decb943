package com.galtetia.stub;

/**
 * Stub server: General, Device and NotificationAccessLog endpoints and Account/CheckAutoLogin (the start path).
 */
public class GeneralApi {
    private final StubServer mServer;

    GeneralApi(StubServer server) {
        mServer = server;
    }
}

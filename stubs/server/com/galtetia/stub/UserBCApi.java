package com.galtetia.stub;

/**
 * Stub server: the greeting (UserBC) chat endpoints.
 */
public class UserBCApi {
    private final StubServer mServer;

    UserBCApi(StubServer server) {
        mServer = server;
    }
}

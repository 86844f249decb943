package com.galtetia.stub;

/**
 * Stub server: the Yes/No card game endpoints.
 */
public class YesNoApi {
    private final StubServer mServer;

    YesNoApi(StubServer server) {
        mServer = server;
    }
}

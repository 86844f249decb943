package com.galtetia.stub;

/**
 * Stub server: Photo endpoints.
 */
public class PhotoApi {
    private final StubServer mServer;

    PhotoApi(StubServer server) {
        mServer = server;
    }
}

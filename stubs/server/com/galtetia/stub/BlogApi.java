package com.galtetia.stub;

/**
 * Stub server: Blog and BlogLike endpoints.
 */
public class BlogApi {
    private final StubServer mServer;

    BlogApi(StubServer server) {
        mServer = server;
    }
}

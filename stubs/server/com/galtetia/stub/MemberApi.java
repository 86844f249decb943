package com.galtetia.stub;

/**
 * Stub server: the member listing, browse records, listing settings, daily promote, language and web prompt endpoints.
 */
public class MemberApi {
    private final StubServer mServer;

    MemberApi(StubServer server) {
        mServer = server;
    }
}

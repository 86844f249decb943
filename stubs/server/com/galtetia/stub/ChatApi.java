package com.galtetia.stub;

/**
 * Stub server: Chat and ReportUser endpoints.
 */
public class ChatApi {
    private final StubServer mServer;

    ChatApi(StubServer server) {
        mServer = server;
    }
}

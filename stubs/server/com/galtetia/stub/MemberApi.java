package com.galtetia.stub;

/**
 * Stub server: Member, BrowseRecord and BookMark endpoints, Manage/Edit and the listing settings.
 */
public class MemberApi {
    private final StubServer mServer;

    MemberApi(StubServer server) {
        mServer = server;
    }
}

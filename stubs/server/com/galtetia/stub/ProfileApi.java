package com.galtetia.stub;

/**
 * Stub server: member profiles (Member/GetProfile, Member/Get), Manage/Edit and the BookMark endpoints.
 */
public class ProfileApi {
    private final StubServer mServer;

    ProfileApi(StubServer server) {
        mServer = server;
    }
}

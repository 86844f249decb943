package com.galtetia.stub;

/**
 * Stub server: Account endpoints: sign-up, external (Facebook/Apple) login, after-login, login record, log off, password reset, e-mail confirmation.
 */
public class AccountApi {
    private final StubServer mServer;

    AccountApi(StubServer server) {
        mServer = server;
    }
}

package com.galtetia.stub;

/**
 * Stub server: Payment endpoints and the purchase pre-checkout / verify.
 */
public class PaymentApi {
    private final StubServer mServer;

    PaymentApi(StubServer server) {
        mServer = server;
    }
}

package com.mivorio.dev722938.app820717;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that PendingIntents made one after another stay distinct.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}

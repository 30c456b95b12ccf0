package com.valdedex.effects_sdk;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus of the SDK. Events are posted and subscribers registered on the main
 * thread.
 */
class BusProvider {
    /**
     * Otto's default Bus enforces the main thread. Use from any other thread throws.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}

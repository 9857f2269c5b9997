package com.lorlezo.iSnap2.interfaces;

import com.squareup.otto.Bus;

/**
 * Holds the single event bus of the app. The bus enforces the main thread, where all events are
 * posted.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() { }

    public static Bus getInstance() {
        return BUS;
    }
}

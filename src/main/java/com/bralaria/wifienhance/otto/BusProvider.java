/*
 * Holds two shared Otto buses for the whole process. The default one enforces main-thread use; the
 * other, built with ThreadEnforcer.ANY, accepts posts from any thread.
 */
package com.bralaria.wifienhance.otto;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {

    private static final Bus DEFAULT_BUS = new Bus();
    private static final Bus ANY_BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getDefaultInstance() {
        return DEFAULT_BUS;
    }

    public static Bus getAnyInstance() {
        return ANY_BUS;
    }

    private BusProvider() {
        // No instances.
    }

}

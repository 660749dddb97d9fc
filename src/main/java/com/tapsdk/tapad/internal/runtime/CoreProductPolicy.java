package com.tapsdk.tapad.internal.runtime;

/**
 * Which integration mode runs the auction core. Source 2 is Mediation (as in
 * WasmRuntimeController.usesMediationRuntimeDelivery), the only mode that prices and schedules.
 */
final class CoreProductPolicy {
    private CoreProductPolicy() {
    }

    static boolean auctionCoreEnabled(int source) {
        return source == 2;
    }
}

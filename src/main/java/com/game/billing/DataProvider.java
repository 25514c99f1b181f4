/*
 * Holds a process-wide, in-memory set of order IDs behind a lazily created holder singleton. The
 * set starts empty in each process, and both methods lock on the instance.
 */
package com.game.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the order IDs that the game's server has already verified.
 */
public class DataProvider {

    private final Set<String> _orderIds = new HashSet<String>();

    private static class DataProviderHolder {
        static final DataProvider INSTANCE = new DataProvider();
    }

    public static DataProvider getDP() {
        return DataProviderHolder.INSTANCE;
    }

    public synchronized boolean isExist(String orderId) {
        return _orderIds.contains(orderId);
    }

    /**
     * Adding an ID that is already present leaves the set unchanged.
     */
    public synchronized void add(String orderId) {
        _orderIds.add(orderId);
    }
}

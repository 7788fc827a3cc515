package com.aldevia.qdq.utils;

/**
 * Told by DataManager, on the UI thread, that data it was asked to refresh has arrived.
 */
public interface DataManagerDelegate {
    void updated(DataManager dataManager);
}

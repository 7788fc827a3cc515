package com.aldevia.qdq.utils;

/**
 * Told by DataSyncManager that a sync with the server has finished. May be called off the UI
 * thread.
 */
public interface DataSyncManagerDelegate {
    void synced();
}

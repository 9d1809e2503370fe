/*
 * Plain holder for a named count with a timestamp, a key and last-updated text.
 */
package com.cylafen.transit;

public final class SyncState {
    public String name;
    public int count;
    public long timestamp;
    public int key;
    public String lastUpdated;
}

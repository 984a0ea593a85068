/*
 * Holds one cache entry's download status, byte count, downloaded flag and file name; a new item
 * always starts READY with an empty file name.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * One entry of an AudioCacheMap: the state of a download and the file it went to.
 */
public class CacheItem
{
    public enum CacheItemStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    CacheItemStatus status = CacheItemStatus.READY;
    int bytes;
    boolean downloaded;
    /** Name of the file in the cache directory, empty if none */
    String fileName = "";

    /**
     * @return A new item that stands for a key with no record
     */
    public static CacheItem getEmpty() {
        // Each call builds a new instance, so a caller may change the returned item without
        // affecting any other key's item.
        return new CacheItem();
    }
}

/*
 * Declares what callers may do to the active cache: per-key progress, status and downloaded flag,
 * download requests with optional autoplay and cancellation, deletion, queries for an item, its
 * file and its file name, and switching to or merging another cache by name. Every per-item call
 * takes the same string key.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.PendingIntent;

import com.weltatec.djkopidangdutviraltiktokoffline.CacheItem.CacheItemStatus;

/**
 * What a bound caller can ask of the audio cache (see AudioCacheService).
 */
public interface AudioCacheApi
{
    void setItemProgress(String key, int bytesCurrent);

    void updateItem(String key, int bytesCurrent, CacheItemStatus status);

    void setItemStatus(String key, CacheItemStatus status);

    void setItemDownloaded(String key, boolean downloaded);

    boolean requestDownload(String key, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteCacheItem(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean hasCachedFile(String key);

    String getCachedFilePath(String key);

    String getFileNameFor(String key);

    void selectCache(String newCacheName);

    void mergeAndDelete(String cacheName);
}

/*
 * A single callback that takes a cache item's key and the CacheItemStatus just set on that item.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import com.weltatec.djkopidangdutviraltiktokoffline.CacheItem.CacheItemStatus;

/**
 * Told of every status set on an item of an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItemStatus status);
}

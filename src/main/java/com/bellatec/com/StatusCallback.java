/*
 * Receives the new CacheStatus of the cache entry under a key.
 */
package com.bellatec.com;

public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
}

/*
 * Listener that receives a cache entry's new state together with that entry's key.
 */
package com.mivorio.dev710696.app786578;

public interface CacheStatusCallback {
    void onStatusChanged(String key, CacheItem.CacheItemState status);
}

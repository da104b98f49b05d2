/*
 * Base for a request body persisted in the cache table under a key. The constructor either inserts
 * the given data or merges it with the cached entry through the subclass's transform and saves the
 * result, recording the timestamp the database helper returns.
 */
package com.selbevan.network;

import com.selbevan.helpers.GuardianDatabaseHelper;
import com.tenpearls.android.utils.StringUtils;

public abstract class RequestCache {

    protected String data;

    protected long timestamp;
    protected String key;

    public RequestCache(String data, String key) {
        this.key = key;
        this.data = data;
        // transform runs from here, inside the superclass constructor, before any subclass field
        // initializers or constructor code.
        load();
    }

    private void load() {
        String cacheData = GuardianDatabaseHelper.getInstance().getCachedRequest(key);
        if (StringUtils.isEmpty(cacheData)) {
            refreshTimestamp();
        } else {
            data = transform(cacheData);
            saveTimestamp();
        }
    }

    private void refreshTimestamp() {
        timestamp = GuardianDatabaseHelper.getInstance().insertCacheRequest(data, key);
    }

    protected void saveTimestamp() {
        timestamp = GuardianDatabaseHelper.getInstance().updateCacheRequest(data, key);
    }

    public boolean delete() {
        return GuardianDatabaseHelper.getInstance().deleteCacheRequest(key);
    }

    public String getData() {
        return data;
    }

    public abstract String transform(String data);
}

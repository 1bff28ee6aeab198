package com.obroro.piaoyang.data;

import com.alibaba.fastjson.JSON;
import com.obroro.piaoyang.App;
import com.obroro.piaoyang.pref.ACache;

/**
 * Keeps API answers as JSON with the time they were saved, in the app's ACache. Mode 2, the one
 * mode the app uses, keeps them on disk.
 */
public enum DataSaveManager {
    MANAGER;

    private static final String PREFIX = "api_cache:";

    /**
     * The saved answer, or null when there is none or it is older than valid ms.
     */
    public <T> T get(String key, int mode, long valid, Class<T> clazz) {
        String entry = ACache.get(App.self()).getAsString(PREFIX + key);
        if (entry == null) {
            return null;
        }
        int split = entry.indexOf('\n');
        long saved = Long.parseLong(entry.substring(0, split));
        if (System.currentTimeMillis() - saved > valid) {
            return null;
        }
        return JSON.parseObject(entry.substring(split + 1), clazz);
    }

    public void put(String key, Object data, int mode) {
        ACache.get(App.self()).put(PREFIX + key, System.currentTimeMillis() + "\n" + JSON.toJSONString(data));
    }
}

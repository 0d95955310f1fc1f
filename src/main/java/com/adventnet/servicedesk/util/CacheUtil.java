package com.adventnet.servicedesk.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory by key, each until one of the tables it was read from is written through
 * DataAccessUtil or ResourcesUtil.
 */
public class CacheUtil {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> CACHE_TABLES = new ConcurrentHashMap<>();

    public static Object getFromCache(String key) {
        return CACHE.get(key);
    }

    public static void addToCache(String key, Object value, List<String> tableNames) {
        CACHE_TABLES.put(key, tableNames);
        CACHE.put(key, value);
    }

    /** Drops the entries that depend on any of the written tables. */
    public static void tablesWritten(List<String> tableNames) {
        CACHE_TABLES.forEach((key, tables) -> {
            if (!Collections.disjoint(tables, tableNames)) {
                CACHE_TABLES.remove(key);
                CACHE.remove(key);
            }
        });
    }
}

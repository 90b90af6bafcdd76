package com.ralnoro.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects shared by name, such as the player activity.
 */
public class Proxy {

    private static final Map<String, Object> proxies = new HashMap<>();

    public static void setProxy(String name, Object object) {
        proxies.put(name, object);
    }

    public static Object getProxy(String name) {
        return proxies.get(name);
    }
}

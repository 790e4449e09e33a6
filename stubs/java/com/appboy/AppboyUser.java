// Stand-in for the Appboy SDK's user: custom attributes are kept in memory.
package com.appboy;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {

    private final Map<String, Object> customAttributes = new HashMap<String, Object>();

    public boolean setCustomUserAttribute(String key, boolean value) {
        customAttributes.put(key, value);
        return true;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        customAttributes.put(key, value);
        return true;
    }

    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }
}

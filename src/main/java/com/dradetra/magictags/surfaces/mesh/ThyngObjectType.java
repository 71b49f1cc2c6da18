/*
 * Maps the integer codes of AR object kinds to enum constants and back. The lookup table is filled
 * once, when the enum class loads, so it is complete before valueOf(int) can run.
 */
package com.dradetra.magictags.surfaces.mesh;

import java.util.HashMap;
import java.util.Map;

public enum ThyngObjectType {
    MESH(1),
    ANIMATION_CLIP(2),
    COLLADA(3),
    LOCAL_IMAGE(100),
    LOCAL_VIDEO(200);

    private static Map map = new HashMap<>();
    private final int value;

    static {
        for (ThyngObjectType objectType : ThyngObjectType.values()) {
            map.put(objectType.value, objectType);
        }
    }

    ThyngObjectType(int newValue) {
        value = newValue;
    }

    /**
     * Overloads the built-in valueOf(String). A code with no constant, such as 4, finds no entry
     * and returns null.
     */
    public static ThyngObjectType valueOf(int type) {
        return (ThyngObjectType) map.get(type);
    }

    public int getValue() {
        return value;
    }
}

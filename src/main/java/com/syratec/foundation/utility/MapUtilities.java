package com.syratec.foundation.utility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only a factory method for concurrent maps.
 */
public class MapUtilities {
    private MapUtilities(){}

    /**
     * Creates an empty ConcurrentHashMap whose key and value types are inferred at the call site.
     *
     * @param throwAwayArgument - This is a dummy value that is not used; it only takes part in type inference.
     * @return ConcurrentHashMap<K, V></>
     */
     public static <T, K, V> Map<K, V> createConcurrentHashMap(T throwAwayArgument) {
        return  new ConcurrentHashMap<>();
     }
}

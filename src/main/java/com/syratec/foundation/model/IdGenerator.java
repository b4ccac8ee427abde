package com.syratec.foundation.model;

import com.github.f4b6a3.ulid.UlidCreator;

public final class IdGenerator {

    private IdGenerator() {
    }
    
    /**
     * Builds a ULID-based id in UUID text form, so ids made later sort later, also within one millisecond.
     */
    public static String generate() {
        return UlidCreator.getMonotonicUlid().toUuid().toString();
    }
}

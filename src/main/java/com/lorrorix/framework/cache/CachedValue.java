package com.lorrorix.framework.cache;

import c.l;

import java.io.Serializable;

public class CachedValue implements Serializable {

    /**
     * Both fields are transient, so a deserialized instance returns null from getValue.
     */
    private final transient l value;
    private transient l cached;

    public CachedValue(l value) {
        this.value = value;
    }

    public l getValue() {
        // A non-null cached value takes precedence over the value passed to the constructor.
        return cached != null ? cached : value;
    }

}

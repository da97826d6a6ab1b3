/*
 * Wraps a Cookie; getValue prefers cached when it is non-null, and both transient fields are left
 * out of serialization.
 */
package com.lorrorix.framework.cache;

import okhttp3.Cookie;

import java.io.Serializable;

public class CachedValue implements Serializable {

    private final transient Cookie value;
    private transient Cookie cached;

    public CachedValue(Cookie value) {
        this.value = value;
    }

    public Cookie getValue() {
        return cached != null ? cached : value;
    }

}

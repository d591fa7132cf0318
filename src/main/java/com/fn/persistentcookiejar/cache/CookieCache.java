package com.fn.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * In-memory cookie store. A newly added cookie replaces one with the same name, domain and path.
 * The iterator supports remove().
 */
public interface CookieCache extends Iterable<Cookie> {
    void addAll(Collection<Cookie> cookies);
}

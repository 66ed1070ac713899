package org.apache.http.protocol;

/**
 * Test stand-in for Apache HttpCore's HttpContext interface, which the HttpContext mixin targets.
 */
public interface HttpContext {
    Object getAttribute(String id);
}

package org.apache.http.protocol;

/**
 * Test stand-in for Apache HttpCore's BasicHttpContext.
 */
public class BasicHttpContext implements HttpContext {
    @Override
    public Object getAttribute(String id) {
        return null;
    }
}

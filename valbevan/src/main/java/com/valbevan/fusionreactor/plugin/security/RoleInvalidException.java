package com.valbevan.fusionreactor.plugin.security;

/**
 * No role has the given name.
 */
public class RoleInvalidException extends Exception {

    public RoleInvalidException(String message) {
        super(message);
    }
}

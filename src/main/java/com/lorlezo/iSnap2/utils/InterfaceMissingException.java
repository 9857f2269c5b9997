package com.lorlezo.iSnap2.utils;

/**
 * Thrown when a fragment is attached to a host that does not implement the listener it needs.
 */
public class InterfaceMissingException extends RuntimeException {

    public InterfaceMissingException(String message) {
        super(message);
    }
}

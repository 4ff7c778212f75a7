/*
 * Stand-in for RootShell's exception of the same name (the library is not served): thrown when the
 * root shell is asked for and root is refused.
 */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}

/*
 * Checked exception that carries only a message and no cause.
 */
package com.game.billing;

public class IllegalStateCheckException extends Exception {
    private static final long serialVersionUID = 5692460846855214031L;

    public IllegalStateCheckException(String msg) {
        super(msg);
    }
}

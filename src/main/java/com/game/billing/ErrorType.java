/*
 * Lists the four verification outcomes and has no behaviour of its own.
 */
package com.game.billing;

/**
 * The result of verifying a purchase with the game's server.
 */
public enum ErrorType {
    NONE,
    TIMEOUT,
    SERVER_VERIFY_ERROR,
    UNKNOWN
}

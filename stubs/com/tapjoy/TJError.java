/*
 * Stand-in for the Tapjoy SDK's request error (an ad service, not served); no member is called.
 */
package com.tapjoy;

public class TJError {
}

/*
 * Stand-in for the Tapjoy SDK's action request (an ad service, not served); no member is called.
 */
package com.tapjoy;

public interface TJActionRequest {
}

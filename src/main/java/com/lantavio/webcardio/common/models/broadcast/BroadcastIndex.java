/*
 * Declares an empty class with no fields or methods.
 */
package com.lantavio.webcardio.common.models.broadcast;

public class BroadcastIndex {
}

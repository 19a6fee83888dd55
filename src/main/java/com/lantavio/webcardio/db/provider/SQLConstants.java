/*
 * Empty interface; the table classes implement it but inherit nothing.
 */
package com.lantavio.webcardio.db.provider;

public interface SQLConstants {
}

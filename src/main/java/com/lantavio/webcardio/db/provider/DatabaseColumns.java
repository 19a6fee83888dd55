/*
 * Empty class in the provider package; it declares no columns or members.
 */
package com.lantavio.webcardio.db.provider;

public class DatabaseColumns {
}

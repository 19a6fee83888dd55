/*
 * Declares an empty public class with no fields or methods.
 */
package com.lantavio.webcardio.resources;

public class WBCFont {
}

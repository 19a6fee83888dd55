/*
 * Declares an empty public class that has no fields or methods.
 */
package com.lantavio.webcardio.patch;

public class PatchManager {
}

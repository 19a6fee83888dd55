/*
 * Declares a model class with no fields and no methods of its own.
 */
package com.lantavio.webcardio.common.models;

public class AppStatus {
}

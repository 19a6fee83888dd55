/*
 * Class with no fields or methods, so it holds no data.
 */
package com.lantavio.webcardion.network.api.model;

public class LoginResponseData {
}

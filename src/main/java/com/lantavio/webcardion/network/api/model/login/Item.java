package com.lantavio.webcardion.network.api.model.login;

/**
 * The "Item" object of the login response; the app reads nothing from it.
 */
public class Item {
}

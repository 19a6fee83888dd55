package com.lantavio.webcardion.network.api.retrofit.requestmodel;

import com.google.gson.annotations.SerializedName;

/**
 * Login request body: the user name (e-mail) and password the user typed.
 */
public class User {

    @SerializedName("username")
    private final String username;

    @SerializedName("password")
    private final String password;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }
}

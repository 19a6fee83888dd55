package com.lantavio.webcardion.network.api;

public class APIUtils {
}

package com.lantavio.webcardion.network;

public final class BuildConfig {
}

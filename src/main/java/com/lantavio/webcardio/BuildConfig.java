package com.lantavio.webcardio;

public final class BuildConfig {
}

package com.lantavio.webcardio.db;

public final class BuildConfig {
}

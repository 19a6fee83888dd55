package com.lantavio.webcardio.common;

public final class BuildConfig {
}

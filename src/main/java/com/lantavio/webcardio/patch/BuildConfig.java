package com.lantavio.webcardio.patch;

public final class BuildConfig {
}

package com.lantavio.webcardio.decompression;

public final class BuildConfig {
}

package com.lantavio.webcardio.bluetooth;

public final class BuildConfig {
}

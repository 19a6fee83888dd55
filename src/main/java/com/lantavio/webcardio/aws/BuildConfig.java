package com.lantavio.webcardio.aws;

public final class BuildConfig {
}

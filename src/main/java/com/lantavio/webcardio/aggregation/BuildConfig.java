package com.lantavio.webcardio.aggregation;

public final class BuildConfig {
}

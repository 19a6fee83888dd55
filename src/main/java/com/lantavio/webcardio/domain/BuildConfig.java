package com.lantavio.webcardio.domain;

public final class BuildConfig {
}

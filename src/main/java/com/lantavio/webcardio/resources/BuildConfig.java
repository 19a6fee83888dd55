package com.lantavio.webcardio.resources;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}

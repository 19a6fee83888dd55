package com.lantavio.webcardio.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}

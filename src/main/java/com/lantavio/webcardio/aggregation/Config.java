package com.lantavio.webcardio.aggregation;

/**
 * Mutable settings. Aggregation defaults to on, and bufferSize defaults to 64.
 */
public class Config {

    /**
     * To enable or disable data aggregation
     */
    public boolean enabled = true;

    public int bufferSize = 64;
}

package com.lantavio.webcardio.patch;

/**
 * This class is having all necessary configurations using by app
 */
public class Config {

    /**
     * Defaults to false until set elsewhere.
     */
    public static boolean enabled = false;
}

package com.lantavio.webcardion.network.api;

public class APIUtils {

    /**
     * Name of the system property that points every cloud call at another server, e.g.
     * "http://127.0.0.1:8080/clinical/". Must end with "/".
     */
    public static final String BASE_URL_PROPERTY = "webcardio.api.url";

    public static final String DEFAULT_BASE_URL = "https://api.ecgservice.example/clinical/";

    /**
     * The one base URL of the cloud API, used by every repository and upload call.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }
}

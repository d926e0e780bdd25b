package com.teltero;

/**
 * Base URL prefixed to every path passed to FlairClient.apiRequest; the system property
 * flair.api.url overrides it.
 */
public class Constants {
    public static final String API_URL = System.getProperty("flair.api.url", "https://api.vendor.example");
}

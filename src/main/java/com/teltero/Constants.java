package com.teltero;

/**
 * Base URL prefixed to every path passed to FlairClient.apiRequest.
 */
public class Constants {
    public static final String API_URL = "https://api.vendor.example";
}

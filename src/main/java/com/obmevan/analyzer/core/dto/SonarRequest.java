/*
 * Holds the server base URL and login for calls to its web API, plus the setting keys to query.
 */
package com.obmevan.analyzer.core.dto;

public class SonarRequest {

    private final String host;
    private final String login;
    /** Comma-separated setting keys to read. */
    public String keys;

    public SonarRequest(String host, String login) {
        this.host = host;
        this.login = login;
    }

    public String getHost() {
        return host;
    }

    public String getLogin() {
        return login;
    }
}

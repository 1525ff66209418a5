/*
 * A server request that also names the quality profile whose active rules are fetched.
 */
package com.obmevan.analyzer.core.dto;

public class RuleSyncRequest extends SonarRequest {

    private final String qpKey;

    public RuleSyncRequest(String qpKey, String host, String login) {
        super(host, login);
        this.qpKey = qpKey;
    }

    public String getQpKey() {
        return qpKey;
    }
}

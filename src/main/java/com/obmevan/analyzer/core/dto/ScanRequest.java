/*
 * Holds project settings and a source for a scan; it is passed to the scanner along with the
 * rules.
 */
package com.obmevan.analyzer.core.dto;

import java.util.Map;

public class ScanRequest {

    private Map<String, String> projectSettings;
    private String source;

    public ScanRequest() {
    }

    public ScanRequest(Map<String, String> projectSettings) {
        this.projectSettings = projectSettings;
    }

    public void setProjectSettings(Map<String, String> projectSettings) {
        this.projectSettings = projectSettings;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

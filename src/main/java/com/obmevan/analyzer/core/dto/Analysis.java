/*
 * Holds one scan's outcome: whether any spec file was found, issues per file, metrics per file
 * keyed by absolute path, and project-wide metrics. The maps are created once and returned
 * directly, so callers fill them in place.
 */
package com.obmevan.analyzer.core.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Analysis {

    private boolean validProject;
    /** By absolute file path, in path order. */
    private final Map<String, List<ScanResult>> scanResults = new TreeMap<>();
    private final Map<String, Map<String, Object>> fileMetrics = new HashMap<>();
    private final Map<String, Object> projectMetrics = new HashMap<>();

    public boolean isValidProject() {
        return validProject;
    }

    public void setValidProject(boolean validProject) {
        this.validProject = validProject;
    }

    public Map<String, List<ScanResult>> getScanResults() {
        return scanResults;
    }

    public Map<String, Map<String, Object>> getFileMetrics() {
        return fileMetrics;
    }

    public Map<String, Object> getProjectMetrics() {
        return projectMetrics;
    }
}

/*
 * Holds where a bulk fix runs and logs: the project root to scan, the CSV log path, project
 * settings, and whether to only preview.
 */
package com.obmevan.analyzer.core.dto;

import java.util.Map;

public class FixRequest {

    private String logLocation;
    private String projectRootDirectory;
    private Map<String, String> projectSettings;
    /**
     * When true, fixes are computed and logged but the spec files are left unchanged.
     */
    private boolean preview;

    public String getLogLocation() {
        return logLocation;
    }

    public void setLogLocation(String logLocation) {
        this.logLocation = logLocation;
    }

    public String getProjectRootDirectory() {
        return projectRootDirectory;
    }

    public void setProjectRootDirectory(String projectRootDirectory) {
        this.projectRootDirectory = projectRootDirectory;
    }

    public void setProjectSettings(Map<String, String> projectSettings) {
        this.projectSettings = projectSettings;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }
}

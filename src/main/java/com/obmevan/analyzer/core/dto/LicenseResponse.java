/*
 * Models the license server's JSON answer; Gson fills it by field name: licenseValid, modules,
 * projects and allowedProjects.
 */
package com.obmevan.analyzer.core.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The license server's answer; a new one is not valid.
 */
public class LicenseResponse {

    private boolean licenseValid;
    /**
     * Initialized so that an answer without modules or projects still gives empty lists.
     */
    private List<String> modules = new ArrayList<>();
    private List<String> projects = new ArrayList<>();
    private int allowedProjects;

    public boolean isLicenseValid() {
        return licenseValid;
    }

    public List<String> getModules() {
        return modules;
    }

    public List<String> getProjects() {
        return projects;
    }

    public int getAllowedProjects() {
        return allowedProjects;
    }
}

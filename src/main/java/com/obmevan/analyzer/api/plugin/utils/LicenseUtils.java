/*
 * Checks the plugin license against a remote license server, using settings from the scanner run,
 * and decides whether the current project fits in the license's project quota. validateLicense
 * posts the platform type, business group, email and project key to <host>/license/validate and
 * maps the JSON answer. validateProjects and printLicenseUsage then read that answer.
 */
package com.obmevan.analyzer.api.plugin.utils;

import com.obmevan.analyzer.api.plugin.rules.AnalyzerAPIIssuesLoaderSensor;
import com.obmevan.analyzer.core.dto.LicenseResponse;
import com.obmevan.analyzer.core.rules.SonarServerUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class LicenseUtils {

    public static final Logger LOG = Loggers.get(LicenseUtils.class.getName());

    private LicenseUtils() {
    }

    /**
     * Asks the license server; no host, an error or a refusal gives a license that is not valid.
     */
    public static LicenseResponse validateLicense() {
        // Settings come from the sensor; a key missing there goes into the request as JSON null.
        Map<String, String> settings = AnalyzerAPIIssuesLoaderSensor.getScannerSettings();
        JsonObject request = new JsonObject();
        for (String key : List.of("analyzer.api.license.platform.type", "analyzer.api.license.business.group", "analyzer.api.license.email.id", "sonar.projectKey")) {
            request.addProperty(key, settings.get(key));
        }
        String host = settings.get("analyzer.api.license.server.host");
        try {
            // The login is null, so no Authorization header is sent; the non-null body makes send
            // POST it. A null host yields a URL with no protocol, which fails and lands in the
            // catch.
            return new Gson().fromJson(SonarServerUtil.send(host + "/license/validate", null, request.toString()), LicenseResponse.class);
        } catch (Exception e) {
            LOG.error("License check failed at " + host, e);
            return new LicenseResponse();
        }
    }

    /**
     * @return true, to abort, when the project is not licensed and the license has no room for another
     */
    public static boolean validateProjects(LicenseResponse response) {
        String projectKey = AnalyzerAPIIssuesLoaderSensor.getScannerSettings().get("sonar.projectKey");
        // A project already listed always passes; otherwise the list must be under the limit. With
        // allowedProjects 3 and three listed projects, a new key is rejected, while with two
        // listed it passes. A default response (0 allowed, empty list) rejects any project.
        if (!response.getProjects().contains(projectKey) && response.getProjects().size() >= response.getAllowedProjects()) {
            LOG.error("No license left for project " + projectKey + ": " + response.getAllowedProjects() + " projects allowed");
            return true;
        }
        return false;
    }

    public static void printLicenseUsage(LicenseResponse response) {
        LOG.info("License usage: " + response.getProjects().size() + " of " + response.getAllowedProjects() + " projects, modules " + response.getModules());
    }
}

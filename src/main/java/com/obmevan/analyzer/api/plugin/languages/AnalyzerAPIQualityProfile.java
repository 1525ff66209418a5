/*
 * Builds the built-in quality profile for the "api" language and marks it as default. It then
 * activates every rule that the bundled rules XML loads into ApiConstants.API_BUILT_IN_RULES.
 * Rules are activated under the repository key "izapi", the same key the sensor uses when it saves
 * issues. done() comes last to finish the profile.
 */
package com.obmevan.analyzer.api.plugin.languages;

import com.obmevan.analyzer.api.plugin.rules.AnalyzerAPIIssuesLoaderSensor;
import com.obmevan.analyzer.core.rules.RulesLoader;
import com.obmevan.analyzer.core.scanner.api.ApiConstants;

import java.io.InputStream;

import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;

public class AnalyzerAPIQualityProfile implements BuiltInQualityProfilesDefinition {

    @Override
    public void define(Context context) {
        NewBuiltInQualityProfile builtInQualityProfile = context.createBuiltInQualityProfile("Analyzer API Rules", "api");
        builtInQualityProfile.setDefault(true);
        InputStream builtInRulesXml = AnalyzerAPIIssuesLoaderSensor.class.getResourceAsStream("/rules/analyzer-api-rules.xml");
        RulesLoader.loadBuiltInRules(ApiConstants.API_BUILT_IN_RULES, builtInRulesXml);

        for (String ruleKey : ApiConstants.API_BUILT_IN_RULES.keySet()) {
            builtInQualityProfile.activateRule("izapi", ruleKey);
        }

        builtInQualityProfile.done();
    }
}

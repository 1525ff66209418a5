/*
 * Registers the API analyzer's extensions with the host platform: the "api" language with its
 * default quality profile, the rule definitions, the sensor that scans projects and saves issues,
 * the configurable properties, the metrics with the computer that rolls them up, and the web
 * services. The platform creates and wires these classes itself; this method only names them.
 */
package com.obmevan.analyzer.api.plugin;

import com.obmevan.analyzer.api.plugin.languages.AnalyzerAPILanguage;
import com.obmevan.analyzer.api.plugin.languages.AnalyzerAPIQualityProfile;
import com.obmevan.analyzer.api.plugin.measures.APIMeasureComputer;
import com.obmevan.analyzer.api.plugin.measures.APIMetrics;
import com.obmevan.analyzer.api.plugin.rules.AnalyzerAPIIssuesLoaderSensor;
import com.obmevan.analyzer.api.plugin.rules.AnalyzerAPIRulesDefinition;
import com.obmevan.analyzer.api.plugin.services.AnalyzerWebServices;
import com.obmevan.analyzer.api.plugin.settings.AnalyzerAPILanguageProperties;

import org.sonar.api.Plugin;

public class APIAnalyzerPlugin implements Plugin {

    @Override
    public void define(Context context) {
        context.addExtensions(AnalyzerAPILanguage.class, AnalyzerAPIQualityProfile.class);
        context.addExtensions(AnalyzerAPIRulesDefinition.class, AnalyzerAPIIssuesLoaderSensor.class);
        context.addExtensions(AnalyzerAPILanguageProperties.getProperties());
        context.addExtensions(APIMetrics.class, APIMeasureComputer.class);
        context.addExtension(AnalyzerWebServices.class);
    }
}

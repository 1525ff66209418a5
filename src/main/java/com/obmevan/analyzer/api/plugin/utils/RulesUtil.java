/*
 * Fetches the rules of the quality profile in use for the "api" language: the profile key is read
 * from the sensor's active rules, then sent with the host URL and login from the sensor's scanner
 * settings to the rules loader.
 */
package com.obmevan.analyzer.api.plugin.utils;

import com.obmevan.analyzer.api.plugin.rules.AnalyzerAPIIssuesLoaderSensor;
import com.obmevan.analyzer.core.dto.Rule;
import com.obmevan.analyzer.core.dto.RuleSyncRequest;
import com.obmevan.analyzer.core.rules.RulesLoader;

import java.util.Collection;
import java.util.List;

import org.sonar.api.batch.rule.ActiveRule;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class RulesUtil {
    public static final Logger LOG = Loggers.get(RulesUtil.class.getName());

    private RulesUtil() {
    }

    public static List<Rule> getActiveRulesForQualityProfile(SensorContext context) {
        String qpKey = getActiveQualityProfile(context);
        // The server address and credentials come from the sensor's static scanner settings, not
        // from this context.
        RuleSyncRequest ruleSyncRequest = new RuleSyncRequest(qpKey, AnalyzerAPIIssuesLoaderSensor.getScannerSettings().get("sonar.host.url"), AnalyzerAPIIssuesLoaderSensor.getScannerSettings().get("sonar.login"));
        return RulesLoader.getRulesFromServer(ruleSyncRequest);
    }

    public static String getActiveQualityProfile(SensorContext context) {
        Collection<ActiveRule> activeRules = context.activeRules().findByLanguage("api");
        // Uses the first active rule's profile key; with no active "api" rules, next() throws
        // NoSuchElementException.
        String qpKey = activeRules.iterator().next().qpKey();
        LOG.info("IZ API Analyzer QP key : " + qpKey);
        return qpKey;
    }
}

/*
 * Reads each metric element of a metrics XML into a map of its child values and stores it under
 * its key child, replacing any earlier entry.
 */
package com.obmevan.analyzer.core.rules;

import java.io.InputStream;
import java.util.Map;

public class MetricsLoader {

    private MetricsLoader() {
    }

    public static void loadMetrics(Map<String, Map<String, String>> metrics, InputStream xml) {
        RulesLoader.readElements(xml, "metric").forEach(metric -> metrics.put(metric.get("key"), metric));
    }
}

/*
 * Declares the plugin's metrics to the platform: getMetrics returns every metric that MetricsUtil
 * loads, or an empty list after logging if loading throws. The constant NO_OF_LINES_WITH_LF is an
 * integer metric under key "ncloc" in the "lines" domain, which the sensor saves for each file as
 * its line count.
 */
package com.obmevan.analyzer.api.plugin.measures;

import com.obmevan.analyzer.api.plugin.utils.MetricsUtil;

import java.util.ArrayList;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class APIMetrics implements Metrics {

    public static final Logger LOG = Loggers.get(APIMetrics.class.getName());
    public static final Metric<Integer> NO_OF_LINES_WITH_LF = new Metric.Builder("ncloc", "Code - No of lines with LF", Metric.ValueType.INT)
            .setDescription("Code - No of lines with LF")
            .setDirection(Metric.DIRECTION_BETTER)
            .setQualitative(true)
            .setDomain("lines")
            .create();

    @Override
    public List<Metric> getMetrics() {
        try {
            return new ArrayList<>(MetricsUtil.loadMetrics().values());
        } catch (Exception e) {
            LOG.error("Error registering metrics.", e);
        }
        return new ArrayList<>();
    }
}

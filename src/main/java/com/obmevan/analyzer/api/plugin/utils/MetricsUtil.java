/*
 * Turns metric definitions from the bundled metrics XML into server Metric objects and saves scan
 * results as measures. The definitions are cached as string maps in ApiConstants.API_METRICS, and
 * getMetricByComponent loads them on first use. setMetrics writes per-file measures first, then
 * project measures, resolving each metric key through the sensor's metric map.
 */
package com.obmevan.analyzer.api.plugin.utils;

import com.obmevan.analyzer.api.plugin.rules.AnalyzerAPIIssuesLoaderSensor;
import com.obmevan.analyzer.core.dto.Analysis;
import com.obmevan.analyzer.core.rules.MetricsLoader;
import com.obmevan.analyzer.core.scanner.api.ApiConstants;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonar.api.batch.fs.InputComponent;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.measures.Metric;

public class MetricsUtil {

    private MetricsUtil() {
    }

    public static Map<String, Metric> loadMetrics() {
        // Adds to the shared definitions map keyed by metric key; the Metric objects returned are
        // built fresh on every call.
        MetricsLoader.loadMetrics(ApiConstants.API_METRICS, MetricsUtil.class.getResourceAsStream("/metric/analyzer-api-metrics.xml"));
        return getMetricsMap(ApiConstants.API_METRICS);
    }

    public static List<Metric> getMetricByComponent(String component) {
        // When definitions are already loaded the XML is not read again, but the Metric objects
        // are still rebuilt.
        Map<String, Metric> metrics = ApiConstants.API_METRICS.isEmpty() ? loadMetrics() : getMetricsMap(ApiConstants.API_METRICS);
        // Keeps the definitions whose component field equals the argument, in XML order since the
        // map is linked; a definition without a component never matches.
        return ApiConstants.API_METRICS.values().stream().filter(definition -> component.equals(definition.get("component")))
                .map(definition -> metrics.get(definition.get("key"))).collect(Collectors.toList());
    }

    public static Map<String, Metric> getMetricsMap(Map<String, Map<String, String>> definitions) {
        Map<String, Metric> metrics = new LinkedHashMap<>();
        for (Map<String, String> definition : definitions.values()) {
            // The type text must be a Metric.ValueType name such as INT or STRING, or valueOf
            // throws.
            metrics.put(definition.get("key"), new Metric.Builder(definition.get("key"), definition.get("name"),
                    Metric.ValueType.valueOf(definition.get("type"))).setDescription(definition.get("description"))
                    .setDomain(definition.get("domain")).create());
        }
        return metrics;
    }

    public static void setMetrics(SensorContext context, Analysis analysis, Map<String, InputFile> inputFiles) {
        analysis.getFileMetrics().forEach((path, values) -> {
            // Metrics for paths that have no InputFile in the map are dropped instead of being
            // saved.
            if (inputFiles.get(path) != null) {
                saveMeasures(context, inputFiles.get(path), values);
            }
        });
        saveMeasures(context, context.project(), analysis.getProjectMetrics());
    }

    private static void saveMeasures(SensorContext context, InputComponent component, Map<String, Object> values) {
        // Each value is cast to Serializable and saved under the metric found by key, so every key
        // the scanner emits must exist in the sensor's metric map.
        values.forEach((key, value) -> context.<Serializable>newMeasure().forMetric(AnalyzerAPIIssuesLoaderSensor.getSonarMetrics().get(key))
                .on(component).withValue((Serializable) value).save());
    }
}

/*
 * Rolls metric values up the component tree after analysis, combining each component's child
 * measures into one measure of its own. The output metrics are all the metrics MetricsUtil loads.
 * They are split by kind: the "file" list is combined at every non-file level, and the "project"
 * list only at the project. Integers are summed and strings take the last child value. A failure
 * is logged and ends that compute call.
 */
package com.obmevan.analyzer.api.plugin.measures;

import com.obmevan.analyzer.api.plugin.utils.MetricsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.measures.Metric;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class APIMeasureComputer implements MeasureComputer {

    public static final Logger LOG = Loggers.get(APIMeasureComputer.class.getName());

    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        // Starts empty so that, if loading fails, the definition still builds, with no output
        // metrics.
        Map<String, Metric> metrics = new HashMap<>();
        try {
            metrics = MetricsUtil.loadMetrics();
        } catch (Exception e) {
            LOG.error("Error loading metrics ", e);
        }
        return defContext.newDefinitionBuilder()
                .setOutputMetrics(metrics.keySet().toArray(new String[0]))
                .build();
    }

    @Override
    public void compute(MeasureComputerContext context) {
        try {
            // File-level metrics run first, and both steps share one try, so an exception there
            // also skips the project-level step.
            computeFileMeasure(context, MetricsUtil.getMetricByComponent("file"));
            computeProjectMeasures(context, MetricsUtil.getMetricByComponent("project"));
        } catch (Exception e) {
            LOG.error("Error setting measures ", e);
        }
    }

    private void computeFileMeasure(MeasureComputerContext context, List<Metric> metrics) {
        for (Metric metric : metrics) {
            // True for every component except files, so a directory or project gets the combined
            // value of its children while files keep the values set on them.
            if (context.getComponent().getType() != Component.Type.FILE) {
                setFileMeasures(metric, context);
            }
        }
    }

    private void setFileMeasures(Metric metric, MeasureComputerContext context) {
        // Chooses by the class name of the metric's value type; only Integer and String are
        // combined, and any other type is logged and skipped.
        switch (metric.valueType().getName()) {
            case "java.lang.Integer":
                int sum = 0;

                for (Measure child : context.getChildrenMeasures(metric.getKey())) {
                    // Children with 3 and 4 give 7; with no children the sum stays 0, and 0 is
                    // still added.
                    sum += child.getIntValue();
                }
                context.addMeasure(metric.getKey(), sum);

                break;
            case "java.lang.String":
                String finalValue = "";

                for (Measure child : context.getChildrenMeasures(metric.getKey())) {
                    // Later children overwrite earlier ones, so the last non-empty value wins; if
                    // there is none, the empty string is added.
                    if (child.getStringValue() != null && !child.getStringValue().isEmpty()) {
                        finalValue = child.getStringValue();
                    }
                }
                context.addMeasure(metric.getKey(), finalValue);

                break;
            default:
                LOG.warn("Invalid value type " + metric.valueType());
                break;
        }
    }

    private void computeProjectMeasures(MeasureComputerContext context, List<Metric> metrics) {
        for (Metric metric : metrics) {
            if (context.getComponent().getType() == Component.Type.PROJECT) {
                // Added once: the children's sum, or the last string child that is not null.
                Integer sum = null;
                String finalValue = null;
                for (Measure child : context.getChildrenMeasures(metric.getKey())) {
                    switch (metric.valueType().getName()) {
                        case "java.lang.Integer":
                            // sum starts as null, so a project with no child measures gets no
                            // Integer measure at all rather than 0; children 5 and 2 give 7.
                            sum = (sum == null ? 0 : sum) + child.getIntValue();
                            break;
                        case "java.lang.String":
                            if (child.getStringValue() != null) {
                                finalValue = child.getStringValue();
                            }
                            break;
                        default:
                            LOG.warn("Invalid value type " + metric.valueType());
                            break;
                    }
                }
                if (sum != null) {
                    context.addMeasure(metric.getKey(), sum);
                }
                if (finalValue != null) {
                    context.addMeasure(metric.getKey(), finalValue);
                }
            }
        }
    }
}

/*
 * Serves a JSON list of the built-in rules at api/izapi/rules with key, name, severity, type and
 * whether a fix is defined. The rule map is filled from the bundled XML when the controller is
 * defined, and each request reads that shared map.
 */
package com.obmevan.analyzer.api.plugin.services;

import com.obmevan.analyzer.core.dto.Rule;
import com.obmevan.analyzer.core.rules.RulesLoader;
import com.obmevan.analyzer.core.scanner.api.ApiConstants;

import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.text.JsonWriter;

public class AnalyzerWebServices implements WebService {

    @Override
    public void define(Context context) {
        // Loading here means the handler does not depend on the rules definition having run first;
        // both fill the same map.
        RulesLoader.loadBuiltInRules(ApiConstants.API_BUILT_IN_RULES, AnalyzerWebServices.class.getResourceAsStream("/rules/analyzer-api-rules.xml"));
        NewController controller = context.createController("api/izapi").setDescription("Analyzer API");
        controller.createAction("rules")
                .setDescription("Built-in rules, and which fix-all can fix")
                .setHandler((request, response) -> {
                    // The writer is closed once the outer object is ended, even if writing a rule
                    // fails.
                    try (JsonWriter json = response.newJsonWriter()) {
                        json.beginObject().name("rules").beginArray();
                        for (Rule rule : ApiConstants.API_BUILT_IN_RULES.values()) {
                            // fixable is true whenever the fix is not null, so an empty
                            // replacement still counts; the plugin test expects api-swagger-2 to
                            // be false.
                            json.beginObject()
                                    .prop("key", rule.getRuleKey())
                                    .prop("name", rule.getName())
                                    .prop("severity", rule.getSeverity())
                                    .prop("type", rule.getType())
                                    .prop("fixable", rule.getFix() != null)
                                    .endObject();
                        }
                        json.endArray().endObject();
                    }
                });
        controller.done();
    }
}

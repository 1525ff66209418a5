/*
 * Registers the built-in rules in a server rule repository keyed "izapi" for the "api" language.
 * It first fills the shared built-in rule map from the bundled rules XML, then copies each rule's
 * name, description, severity, type and tags into the repository.
 */
package com.obmevan.analyzer.api.plugin.rules;

import com.obmevan.analyzer.core.rules.RulesLoader;
import com.obmevan.analyzer.core.scanner.api.ApiConstants;

import org.sonar.api.rules.RuleType;
import org.sonar.api.server.rule.RulesDefinition;

public class AnalyzerAPIRulesDefinition implements RulesDefinition {

    @Override
    public void define(Context context) {
        NewRepository repository = context.createRepository("izapi", "api").setName("Analyzer API");
        // Fills ApiConstants.API_BUILT_IN_RULES in place; a rule with the same key replaces the
        // earlier entry, so loading again is harmless.
        RulesLoader.loadBuiltInRules(ApiConstants.API_BUILT_IN_RULES,
                AnalyzerAPIRulesDefinition.class.getResourceAsStream("/rules/analyzer-api-rules.xml"));
        for (com.obmevan.analyzer.core.dto.Rule rule : ApiConstants.API_BUILT_IN_RULES.values()) {
            // The type text from the XML must match a RuleType constant name exactly, or valueOf
            // throws and the whole definition fails.
            repository.createRule(rule.getRuleKey())
                    .setName(rule.getName())
                    .setHtmlDescription(rule.getDescription())
                    .setSeverity(rule.getSeverity())
                    .setType(RuleType.valueOf(rule.getType()))
                    .setTags(rule.getTags().toArray(new String[0]));
        }
        repository.done();
    }
}

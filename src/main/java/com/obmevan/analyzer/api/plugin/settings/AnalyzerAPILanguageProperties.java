/*
 * Builds the plugin's setting definitions: a multi-valued list of file suffixes, defaulting to
 * .yaml, .yml and .json, and four license settings under a License subcategory.
 */
package com.obmevan.analyzer.api.plugin.settings;

import java.util.ArrayList;
import java.util.List;

import org.sonar.api.config.PropertyDefinition;

public class AnalyzerAPILanguageProperties {

    private AnalyzerAPILanguageProperties() {
    }

    public static List<PropertyDefinition> getProperties() {
        // Copied into an ArrayList because List.of is immutable and the license settings are
        // appended below.
        List<PropertyDefinition> properties = new ArrayList<>(List.of(PropertyDefinition.builder("analyzer.api.file.suffixes")
                .multiValues(true).defaultValue(".yaml,.yml,.json").name("File suffixes").category("Analyzer API").build()));
        // Each key becomes analyzer.api.license.<key>, with dots turned into spaces in the name;
        // for example "server.host" is named "License server host".
        for (String key : List.of("server.host", "platform.type", "business.group", "email.id")) {
            properties.add(PropertyDefinition.builder("analyzer.api.license." + key).name("License " + key.replace('.', ' '))
                    .category("Analyzer API").subCategory("License").build());
        }
        return properties;
    }
}

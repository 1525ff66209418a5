/*
 * Declares the "api" language, whose file suffixes come from configuration instead of being fixed
 * in code.
 */
package com.obmevan.analyzer.api.plugin.languages;

import org.sonar.api.config.Configuration;
import org.sonar.api.resources.AbstractLanguage;

public class AnalyzerAPILanguage extends AbstractLanguage {

    private final Configuration config;

    public AnalyzerAPILanguage(Configuration config) {
        super("api", "API");
        this.config = config;
    }

    @Override
    public String[] getFileSuffixes() {
        // Read on every call, so a changed setting takes effect; per the plugin test, ".yaml,
        // .json" splits and trims into two suffixes.
        return config.getStringArray("analyzer.api.file.suffixes");
    }
}

/*
 * A rule value used by scanning, fixing and the rules web service, with its fields set once in the
 * constructor.
 */
package com.obmevan.analyzer.core.dto;

import java.util.List;

/**
 * A rule as the rules XML or the server gives it; pattern and fix are regex and replacement.
 */
public class Rule {

    private final String ruleKey;
    private final String name;
    private final String description;
    private final String severity;
    private final String type;
    /**
     * Kept in the given order; rules from XML get the fixed-size list from Arrays.asList.
     */
    private final List<String> tags;
    /**
     * Null for rules read from the server; the scanner then takes the pattern of the built-in rule
     * with the same key.
     */
    private final String pattern;
    /**
     * An empty string is still a fix, one that deletes each match.
     */
    private final String fix;

    public Rule(String ruleKey, String name, String description, String severity, String type, List<String> tags,
                String pattern, String fix) {
        this.ruleKey = ruleKey;
        this.name = name;
        this.description = description;
        this.severity = severity;
        this.type = type;
        this.tags = tags;
        this.pattern = pattern;
        this.fix = fix;
    }

    public String getRuleKey() {
        return ruleKey;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSeverity() {
        return severity;
    }

    public String getType() {
        return type;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getPattern() {
        return pattern;
    }

    public String getFix() {
        return fix;
    }
}

/*
 * Carries the inputs of a bulk fix: the scan and fix settings, the candidate rules, optional
 * comma-separated severity, type and tag filters, and an optional cap on the number of fixes.
 */
package com.obmevan.analyzer.core.dto;

import java.util.List;

public class FixAllRequest {

    private ScanRequest scanRequest;
    private FixRequest fixRequest;
    /**
     * Only the key, severity, type and tags of these rules are used; the pattern and fix come from
     * the built-in rule with the same key.
     */
    private List<Rule> rules;
    /**
     * Comma-separated; null means no filtering on severity, and entries are trimmed before
     * matching.
     */
    private String ruleSeverities;
    private String ruleTypes;
    private String ruleTags;
    /**
     * Null means no limit; zero or less fixes nothing, though files are still scanned and the log
     * is still written.
     */
    private Integer maxIssuesToFix;

    public ScanRequest getScanRequest() {
        return scanRequest;
    }

    public void setScanRequest(ScanRequest scanRequest) {
        this.scanRequest = scanRequest;
    }

    public FixRequest getFixRequest() {
        return fixRequest;
    }

    public void setFixRequest(FixRequest fixRequest) {
        this.fixRequest = fixRequest;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public String getRuleSeverities() {
        return ruleSeverities;
    }

    public void setRuleSeverities(String ruleSeverities) {
        this.ruleSeverities = ruleSeverities;
    }

    public String getRuleTypes() {
        return ruleTypes;
    }

    public void setRuleTypes(String ruleTypes) {
        this.ruleTypes = ruleTypes;
    }

    public String getRuleTags() {
        return ruleTags;
    }

    public void setRuleTags(String ruleTags) {
        this.ruleTags = ruleTags;
    }

    public Integer getMaxIssuesToFix() {
        return maxIssuesToFix;
    }

    public void setMaxIssuesToFix(Integer maxIssuesToFix) {
        this.maxIssuesToFix = maxIssuesToFix;
    }
}

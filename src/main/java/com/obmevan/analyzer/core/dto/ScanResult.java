package com.obmevan.analyzer.core.dto;

public class ScanResult {

    private final Rule rule;
    /** 1-based; null when the result is on the whole file. */
    private final Integer lineNumber;

    public ScanResult(Rule rule, Integer lineNumber) {
        this.rule = rule;
        this.lineNumber = lineNumber;
    }

    public Rule getRule() {
        return rule;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }
}

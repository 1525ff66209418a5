package com.obmevan.analyzer.core.utils;

/**
 * Checked, so callers of a scan have to handle a failed analysis.
 */
public class AnalyzerException extends Exception {

    public AnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }
}

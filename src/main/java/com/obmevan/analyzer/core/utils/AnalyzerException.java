/*
 * A checked exception for scan failures, built with a message and a cause.
 */
package com.obmevan.analyzer.core.utils;

public class AnalyzerException extends Exception {

    public AnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }
}

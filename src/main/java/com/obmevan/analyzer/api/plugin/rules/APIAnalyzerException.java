/*
 * Unchecked error that stops an API scan; only this package can construct it.
 */
package com.obmevan.analyzer.api.plugin.rules;

public class APIAnalyzerException extends RuntimeException {

    APIAnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }

    APIAnalyzerException(String message) {
        super(message);
    }
}

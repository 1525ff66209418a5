/*
 * Process-wide mutable maps of built-in rules and metric definitions, filled by the loaders and
 * read in insertion order.
 */
package com.obmevan.analyzer.core.scanner.api;

import com.obmevan.analyzer.core.dto.Rule;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiConstants {

    public static final Map<String, Rule> API_BUILT_IN_RULES = new LinkedHashMap<>();
    public static final Map<String, Map<String, String>> API_METRICS = new LinkedHashMap<>();

    private ApiConstants() {
    }
}

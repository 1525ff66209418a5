/*
 * Finds OpenAPI or Swagger spec files under a root and checks them line by line. Each call walks
 * the tree and reads the files into a path-sorted map of lines. scanProject then runs each
 * requested rule's built-in regex on every line, records the spec version and counts operation
 * keys per file, and stores the results and metrics in a new Analysis.
 */
package com.obmevan.analyzer.core.scanner.api;

import com.obmevan.analyzer.core.dto.Analysis;
import com.obmevan.analyzer.core.dto.Rule;
import com.obmevan.analyzer.core.dto.ScanRequest;
import com.obmevan.analyzer.core.dto.ScanResult;
import com.obmevan.analyzer.core.scanner.IZScanner;
import com.obmevan.analyzer.core.utils.AnalyzerException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Scans the API spec files under a root: .yaml, .yml or .json files with an openapi or swagger key.
 */
public class IZApisScanner implements IZScanner {

    /**
     * Matches an openapi or swagger key in YAML or JSON and captures its version; `openapi:
     * "3.0.1"` gives 3.0.1 and `"swagger": "2.0",` gives 2.0. Leading spaces are allowed, so
     * nested keys match too.
     */
    private static final Pattern SPEC_KEY = Pattern.compile("^\\s*\"?(?:openapi|swagger)\"?\\s*:\\s*[\"']?([^\"',\\s]+)");
    /**
     * Counts a line that starts with an HTTP method key, quoted or not, such as `get:` or `"post":
     * {`, wherever it appears in the file.
     */
    private static final Pattern OPERATION = Pattern.compile("^\\s*\"?(?:get|put|post|delete|patch|head|options|trace)\"?\\s*:");

    private final List<Rule> rules;
    private final ScanRequest scanRequest;

    public IZApisScanner(List<Rule> rules, ScanRequest scanRequest) {
        this.rules = rules;
        this.scanRequest = scanRequest;
    }

    @Override
    public Analysis getMetaData(File root) {
        Analysis analysis = new Analysis();
        // Valid as soon as one spec file exists; no rules are run.
        analysis.setValidProject(!specFiles(root).isEmpty());
        return analysis;
    }

    @Override
    public Analysis scanProject(File root) throws AnalyzerException {
        Analysis analysis = new Analysis();
        Map<Rule, Pattern> patterns = new LinkedHashMap<>();
        for (Rule rule : rules) {
            // Rules are paired with built-ins by key, and a rule with no built-in counterpart is
            // skipped, so it finds nothing.
            Rule builtIn = ApiConstants.API_BUILT_IN_RULES.get(rule.getRuleKey());
            if (builtIn != null) {
                // Keyed by the given rule object, so each result carries that rule and not the
                // built-in one.
                patterns.put(rule, Pattern.compile(builtIn.getPattern()));
            }
        }
        try {
            for (Map.Entry<String, List<String>> file : specFiles(root).entrySet()) {
                List<ScanResult> results = new ArrayList<>();
                Map<String, Object> metrics = new HashMap<>();
                int operations = 0;
                for (int i = 0; i < file.getValue().size(); i++) {
                    String line = file.getValue().get(i);
                    for (Map.Entry<Rule, Pattern> pattern : patterns.entrySet()) {
                        // find() matches anywhere in the line; each matching rule adds one result
                        // per line, however many matches the line has.
                        if (pattern.getValue().matcher(line).find()) {
                            results.add(new ScanResult(pattern.getKey(), i + 1));
                        }
                    }
                    Matcher specKey = SPEC_KEY.matcher(line);
                    if (specKey.find()) {
                        // putIfAbsent keeps the first version line of a file.
                        metrics.putIfAbsent("api_version", specKey.group(1));
                    }
                    operations += OPERATION.matcher(line).find() ? 1 : 0;
                }
                // Every spec file gets metrics even with no issues; only files with issues get
                // scan results.
                metrics.put("api_operations", operations);
                analysis.getFileMetrics().put(file.getKey(), metrics);
                if (!results.isEmpty()) {
                    analysis.getScanResults().put(file.getKey(), results);
                }
            }
        } catch (UncheckedIOException e) {
            // Only a failure to walk the tree reaches here; unreadable files were already skipped
            // in specFiles.
            throw new AnalyzerException("Error scanning " + root, e);
        }
        // Valid when at least one spec file was scanned, even with no rules.
        analysis.setValidProject(!analysis.getFileMetrics().isEmpty());
        analysis.getProjectMetrics().put("api_files", analysis.getFileMetrics().size());
        return analysis;
    }

    /**
     * @return the lines of each spec file by absolute path
     */
    private static Map<String, List<String>> specFiles(File root) {
        Map<String, List<String>> specFiles = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root.toPath())) {
            // The suffix is tested on the whole path, case-sensitively, so .YAML is ignored; a
            // directory named x.json is excluded by the regular-file test.
            files.filter(file -> file.toString().matches(".*\\.(yaml|yml|json)") && Files.isRegularFile(file)).forEach(file -> {
                try {
                    // readAllLines decodes as UTF-8, so a file that is not valid UTF-8 throws and
                    // is skipped.
                    List<String> lines = Files.readAllLines(file);
                    if (lines.stream().anyMatch(line -> SPEC_KEY.matcher(line).find())) {
                        // Keyed by absolute path in a TreeMap, so files come back sorted by path.
                        specFiles.put(file.toAbsolutePath().toString(), lines);
                    }
                } catch (IOException e) {
                    // not text
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return specFiles;
    }
}

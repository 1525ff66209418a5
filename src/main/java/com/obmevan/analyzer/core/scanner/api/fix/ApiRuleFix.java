/*
 * Applies regex fixes for rules that pass the severity, type and tag filters. It rescans the
 * project with the filtered rules, then rewrites each reported line with the built-in pattern and
 * replacement until the cap runs out. Files are written back unless previewing, and a CSV log with
 * a header row is written even when nothing was fixed.
 */
package com.obmevan.analyzer.core.scanner.api.fix;

import com.obmevan.analyzer.core.dto.FixAllRequest;
import com.obmevan.analyzer.core.dto.FixRequest;
import com.obmevan.analyzer.core.dto.Rule;
import com.obmevan.analyzer.core.dto.ScanResult;
import com.obmevan.analyzer.core.scanner.api.ApiConstants;
import com.obmevan.analyzer.core.scanner.api.IZApisScanner;
import com.obmevan.analyzer.core.utils.AnalyzerException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Fixes the issues of rules with a fix, in place unless preview, and logs each fix in a CSV file.
 */
public class ApiRuleFix {

    public void fixAll(FixAllRequest request) {
        // A rule must pass all three filters; severities "MAJOR, CRITICAL" keep a CRITICAL rule,
        // and tags "security" require that tag.
        List<Rule> rules = request.getRules().stream()
                .filter(rule -> passes(request.getRuleSeverities(), List.of(rule.getSeverity()))
                        && passes(request.getRuleTypes(), List.of(rule.getType()))
                        && passes(request.getRuleTags(), rule.getTags()))
                .collect(Collectors.toList());
        FixRequest fixRequest = request.getFixRequest();
        // Counts down across all files, so with a cap of 2 only the first two fixable results in
        // path order are fixed.
        int fixesLeft = request.getMaxIssuesToFix() == null ? Integer.MAX_VALUE : request.getMaxIssuesToFix();
        List<String> log = new ArrayList<>(List.of("file,line,rule,old text,new text"));
        try {
            Map<String, List<ScanResult>> scanResults = new IZApisScanner(rules, request.getScanRequest())
                    .scanProject(new File(fixRequest.getProjectRootDirectory())).getScanResults();
            for (Map.Entry<String, List<ScanResult>> file : scanResults.entrySet()) {
                Path path = Paths.get(file.getKey());
                // The -1 limit keeps trailing empty strings, so a final newline survives the join;
                // any \r stays on its line.
                String[] lines = Files.readString(path).split("\n", -1);
                for (ScanResult result : file.getValue()) {
                    // The scanner reports only rules found in this map, so the lookup is not null;
                    // the pattern and fix come from here.
                    Rule rule = ApiConstants.API_BUILT_IN_RULES.get(result.getRule().getRuleKey());
                    if (rule.getFix() != null && fixesLeft > 0) {
                        int line = result.getLineNumber() - 1;
                        String oldText = lines[line];
                        // Replaces every match on the line, and several rules on one line apply in
                        // turn, each seeing the last one's output. If an earlier fix removed the
                        // match, the line is unchanged but still logged and counted.
                        lines[line] = oldText.replaceAll(rule.getPattern(), rule.getFix());
                        log.add(String.join(",", csv(file.getKey()), String.valueOf(line + 1), rule.getRuleKey(), csv(oldText), csv(lines[line])));
                        fixesLeft--;
                    }
                }
                if (!fixRequest.isPreview()) {
                    // Each file with results is rewritten; where no fix applied, the split and
                    // join give back the original text.
                    Files.writeString(path, String.join("\n", lines));
                }
            }
            Path logFile = Paths.get(fixRequest.getLogLocation()).toAbsolutePath();
            // toAbsolutePath gives even a bare file name a parent, so creating directories works.
            Files.createDirectories(logFile.getParent());
            Files.write(logFile, log);
        } catch (IOException | AnalyzerException e) {
            throw new IllegalStateException("Error fixing API issues", e);
        }
    }

    /** True when the comma-separated filter is unset or names any of the values. */
    private static boolean passes(String filter, List<String> values) {
        // "CRITICAL, MAJOR" splits into trimmed entries; an empty filter gives one empty entry,
        // which matches only an empty value.
        return filter == null || Arrays.stream(filter.split(",")).map(String::trim).anyMatch(values::contains);
    }

    private static String csv(String value) {
        // Doubles inner quotes and wraps the value, so say "hi" becomes "say ""hi""".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}

/*
 * Tests the API scanner and the fix-all step on three small files written into temporary folders:
 * an OpenAPI 3 YAML, a Swagger 2.0 JSON and a plain YAML. The sensor test reuses write and
 * builtInRules. Fix-all runs compare the CSV fix log with the file contents on disk.
 */
package com.obmevan.analyzer.core.scanner.api;

import com.obmevan.analyzer.core.dto.FixAllRequest;
import com.obmevan.analyzer.core.dto.FixRequest;
import com.obmevan.analyzer.core.dto.Rule;
import com.obmevan.analyzer.core.dto.ScanRequest;
import com.obmevan.analyzer.core.dto.ScanResult;
import com.obmevan.analyzer.core.rules.RulesLoader;
import com.obmevan.analyzer.core.scanner.api.fix.ApiRuleFix;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IZApisScannerTest {

    /**
     * Has an http server URL and a /pets/ path with a trailing slash and two operations.
     */
    private static final String YAML = "openapi: 3.0.1\nservers:\n  - url: http://api.example.com\npaths:\n  /pets/:\n    get: {}\n    post: {}\n";
    /**
     * Swagger 2.0 with a /users/ path that ends in a slash.
     */
    private static final String JSON = "{\n  \"swagger\": \"2.0\",\n  \"paths\": {\n    \"/users/\": {\n      \"get\": {}\n    }\n  }\n}\n";

    @org.junit.Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File root;

    public static File write(File root) throws Exception {
        Files.writeString(root.toPath().resolve("petstore.yaml"), YAML);
        Files.writeString(root.toPath().resolve("legacy.json"), JSON);
        // A YAML file with no API content.
        Files.writeString(root.toPath().resolve("config.yaml"), "name: demo\n");
        return root;
    }

    /**
     * Loads the bundled rules XML into the static API_BUILT_IN_RULES map and returns its values in
     * a new list.
     */
    public static List<Rule> builtInRules() {
        RulesLoader.loadBuiltInRules(ApiConstants.API_BUILT_IN_RULES, IZApisScannerTest.class.getResourceAsStream("/rules/analyzer-api-rules.xml"));
        return new ArrayList<>(ApiConstants.API_BUILT_IN_RULES.values());
    }

    @Test
    public void tellsApiProjectsApartAndScansOnlyWithTheGivenRules() throws Exception {
        root = write(temp.newFolder());
        assertTrue(new IZApisScanner(null, new ScanRequest()).getMetaData(root).isValidProject());
        // An empty folder is not an API project.
        assertFalse(new IZApisScanner(null, new ScanRequest()).getMetaData(temp.newFolder()).isValidProject());
        // Scans with only the rule at index 2, which the assertions expect to be api-swagger-2, so
        // only legacy.json reports an issue.
        Map<String, List<ScanResult>> found = new IZApisScanner(builtInRules().subList(2, 3), new ScanRequest()).scanProject(root).getScanResults();
        assertEquals(Set.of(root + "/legacy.json"), found.keySet());
        assertEquals(List.of("api-swagger-2"), found.get(root + "/legacy.json").stream().map(r -> r.getRule().getRuleKey()).collect(Collectors.toList()));
    }

    @Test
    public void fixAllFixesWhatPassesTheFiltersAndMaxCountAndInPreviewOnlyLogs() throws Exception {
        FixAllRequest request = request(false);
        // The tag list has a space after the comma; with these filters the log holds a header plus
        // two rows, and only the trailing slashes are removed while the http URL stays.
        request.setRuleTags("obsolete, convention");
        request.setRuleSeverities("MINOR,MAJOR");
        assertEquals(3, fixAll(request).size());
        assertEquals(YAML.replace("/pets/", "/pets") + JSON.replace("/users/", "/users"), read());
        request = request(true);
        // Preview on a fresh copy caps the log at two rows, quoting fields and doubling inner
        // quotes, and leaves both files unchanged.
        request.setMaxIssuesToFix(2);
        assertEquals(List.of("file,line,rule,old text,new text", "\"" + root + "/legacy.json\",4,api-path-trailing-slash,\"    \"\"/users/\"\": {\",\"    \"\"/users\"\": {\"",
                "\"" + root + "/petstore.yaml\",3,api-https-url,\"  - url: http://api.example.com\",\"  - url: https://api.example.com\""), fixAll(request));
        assertEquals(YAML + JSON, read());
    }

    private FixAllRequest request(boolean preview) throws Exception {
        // Each call writes the files into a new folder, so a run starts from the unfixed text.
        root = write(temp.newFolder());
        FixAllRequest request = new FixAllRequest();
        request.setFixRequest(new FixRequest());
        request.getFixRequest().setProjectRootDirectory(root.getPath());
        request.getFixRequest().setLogLocation(root + "/log/fix.csv");
        request.getFixRequest().setPreview(preview);
        request.setRules(builtInRules());
        return request;
    }

    /**
     * Returns every line of the CSV log, header included.
     */
    private List<String> fixAll(FixAllRequest request) throws Exception {
        new ApiRuleFix().fixAll(request);
        return Files.readAllLines(new File(root, "log/fix.csv").toPath());
    }

    private String read() throws Exception {
        return Files.readString(new File(root, "petstore.yaml").toPath()) + Files.readString(new File(root, "legacy.json").toPath());
    }
}

/*
 * Tests the API issues loader sensor against an in-process HTTP server that answers the host's web
 * API and license calls with fixed JSON. Each test gets a new server on a free port and a sensor
 * context holding two API files from IZApisScannerTest.write. The handler records each request's
 * path and Authorization header so tests can check what the sensor asked for. Licensed runs
 * replace only LicenseUtils.validateLicense with a static mock; otherwise the server refuses the
 * license.
 */
package com.obmevan.analyzer.api.plugin.rules;

import com.obmevan.analyzer.api.plugin.utils.LicenseUtils;
import com.obmevan.analyzer.core.dto.LicenseResponse;
import com.obmevan.analyzer.core.scanner.api.IZApisScannerTest;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.rule.internal.ActiveRulesBuilder;
import org.sonar.api.batch.rule.internal.NewActiveRule;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.rule.RuleKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

public class AnalyzerAPIIssuesLoaderSensorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Each received request as its URI plus the first Authorization header, or null when absent,
     * in arrival order.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private SensorContextTester context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String url = "http://localhost:" + server.getAddress().getPort();
        // The license is refused, the settings point the license server host back at this server,
        // and the rule search returns every built-in rule under the izapi repository.
        Map<String, String> answers = Map.of("/license/validate", "{\"licenseValid\":false}",
                "/api/settings/values", "{\"settings\":[{\"key\":\"analyzer.api.file.suffixes\",\"values\":[\".yaml\",\" .json\"]},"
                        + "{\"key\":\"analyzer.api.license.server.host\",\"value\":\"" + url + "\"}]}",
                "/api/rules/search", new Gson().toJson(Map.of("rules", IZApisScannerTest.builtInRules().stream().map(rule -> Map.of("key", "izapi:" + rule.getRuleKey(),
                        "name", rule.getName(), "severity", rule.getSeverity(), "type", rule.getType(), "sysTags", rule.getTags())).collect(Collectors.toList()))));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Only the path is the key, so requests with query strings, such as the settings and
            // rule searches, still match.
            byte[] answer = answers.get(exchange.getRequestURI().getPath()).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The scanner settings map is static and outlives each test, so it is emptied first.
        AnalyzerAPIIssuesLoaderSensor.getScannerSettings().clear();
        File base = IZApisScannerTest.write(temp.newFolder());
        context = SensorContextTester.create(base);
        context.settings().setProperty("sonar.host.url", url).setProperty("sonar.projectKey", "p").setProperty("sonar.login", "tok");
        // Only api-swagger-2 is active, in profile qp; the rule search sends that profile, but the
        // rules applied come from the server's answer.
        context.setActiveRules(new ActiveRulesBuilder().addRule(new NewActiveRule.Builder()
                .setRuleKey(RuleKey.of("izapi", "api-swagger-2")).setLanguage("api").setQProfileKey("qp").build()).build());
        // config.yaml is also in the folder but is not added, so only these two files are indexed.
        for (String name : List.of("petstore.yaml", "legacy.json")) {
            File file = new File(base, name);
            context.fileSystem().add(TestInputFileBuilder.create("p", base, file).setLanguage("api").initMetadata(Files.readString(file.toPath())).build());
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aRefusedOrUnreachableLicenseStopsTheSensor() {
        execute();
        // The license check was made without an Authorization header.
        assertTrue(requests.contains("/license/validate null"));
        assertTrue(context.allIssues().isEmpty() && context.measures("p:petstore.yaml").isEmpty());
        // With the server stopped, validation still returns a response, and it reports an invalid
        // license.
        server.stop(0);
        assertFalse(LicenseUtils.validateLicense().isLicenseValid());
    }

    @Test
    public void validateProjectsAbortsOnlyANewProjectOnAFullLicense() {
        LicenseResponse full = license("{\"projects\":[\"a\"],\"allowedProjects\":1}");
        Map<String, String> settings = AnalyzerAPIIssuesLoaderSensor.getScannerSettings();
        settings.put("sonar.projectKey", "a");
        // A true result means abort: one allowed project is already taken by a, so a rerun of a
        // passes and a new project b is rejected, while a limit of 2 lets b through.
        assertFalse(LicenseUtils.validateProjects(full));
        settings.put("sonar.projectKey", "b");
        assertTrue(LicenseUtils.validateProjects(full));
        assertFalse(LicenseUtils.validateProjects(license("{\"projects\":[\"a\"],\"allowedProjects\":2}")));
    }

    @Test
    public void savesIssuesOnTheirLinesAndMeasuresWithTheServersSettingsAndRules() {
        executeLicensed();
        assertEquals(Set.of("p:petstore.yaml:api-https-url@3", "p:petstore.yaml:api-path-trailing-slash@5",
                "p:legacy.json:api-swagger-2@2", "p:legacy.json:api-path-trailing-slash@4"), issues());
        assertEquals(9, context.measure("p:legacy.json", "ncloc").value());
        // get and post under /pets/ give 2 operations, and the version comes from the swagger
        // field of legacy.json.
        assertEquals(2, context.measure("p:petstore.yaml", "api_operations").value());
        assertEquals("2.0", context.measure("p:legacy.json", "api_version").value());
        assertEquals(2, context.measure("projectKey", "api_files").value());
        // The settings request comes first and, like the rule search, carries Basic authorization.
        assertTrue(requests.get(0).matches("/api/settings/values\\?keys=analyzer.api.license.server.host,\\S+ Basic dG9rOg=="));
        assertTrue(requests.contains("/api/rules/search?qprofile=qp&activation=true&ps=500 Basic dG9rOg=="));
    }

    @Test
    public void fixAllFixesTheFilteredIssuesBeforeTheScan() {
        // With auto-fix on and these tags, the https and trailing-slash issues are fixed on disk
        // before the scan, leaving only api-swagger-2.
        context.settings().setProperty("analyzer.api.auto.fix.all", "true").setProperty("analyzer.api.auto.fix.rule.tags", "security,convention");
        executeLicensed();
        assertEquals(Set.of("p:legacy.json:api-swagger-2@2"), issues());
        assertTrue(new File(context.fileSystem().baseDir(), "target/autofix_log.csv").exists());
    }

    private void execute() {
        new AnalyzerAPIIssuesLoaderSensor(context.config(), context.fileSystem()).execute(context);
    }

    private void executeLicensed() {
        // CALLS_REAL_METHODS keeps the other LicenseUtils methods real, and closing the mock
        // restores validateLicense for later tests.
        try (MockedStatic<LicenseUtils> licenseUtils = mockStatic(LicenseUtils.class, CALLS_REAL_METHODS)) {
            // The license grants the api_auto_fix module and lists p as its single allowed
            // project.
            licenseUtils.when(LicenseUtils::validateLicense)
                    .thenReturn(license("{\"licenseValid\":true,\"modules\":[\"api_auto_fix\"],\"projects\":[\"p\"],\"allowedProjects\":1}"));
            execute();
        }
    }

    private static LicenseResponse license(String json) {
        return new Gson().fromJson(json, LicenseResponse.class);
    }

    /**
     * Builds component key, rule and start line, e.g. p:petstore.yaml:api-https-url@3, so issues
     * compare as a set without order.
     */
    private Set<String> issues() {
        return context.allIssues().stream().map(issue -> issue.primaryLocation().inputComponent().key() + ":" + issue.ruleKey().rule()
                + "@" + issue.primaryLocation().textRange().start().line()).collect(Collectors.toSet());
    }
}

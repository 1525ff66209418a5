/*
 * Tests the plugin's server-side parts with the platform's plugin API test helpers: extension
 * registration, the rules repository and default quality profile, the language's suffix setting,
 * the rules web service's fixable flags, and the measure computer's aggregation. Each test builds
 * the real component, runs its define or compute step on an in-memory context, and compares the
 * result with fixed expectations.
 */
package com.obmevan.analyzer.api.plugin;

import com.obmevan.analyzer.api.plugin.languages.AnalyzerAPILanguage;
import com.obmevan.analyzer.api.plugin.languages.AnalyzerAPIQualityProfile;
import com.obmevan.analyzer.api.plugin.measures.APIMeasureComputer;
import com.obmevan.analyzer.api.plugin.rules.AnalyzerAPIRulesDefinition;
import com.obmevan.analyzer.api.plugin.services.AnalyzerWebServices;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarRuntime;
import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.MeasureComputer.MeasureComputerDefinition;
import org.sonar.api.ce.measure.test.TestComponent;
import org.sonar.api.ce.measure.test.TestMeasureComputerContext;
import org.sonar.api.ce.measure.test.TestMeasureComputerDefinitionContext;
import org.sonar.api.ce.measure.test.TestSettings;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.impl.server.RulesDefinitionContext;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.server.ws.Response;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.text.JsonWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class APIAnalyzerPluginTest {

    @Test
    public void registersEveryExtension() {
        Plugin.Context context = new PluginContextImpl.Builder().setSonarRuntime(mock(SonarRuntime.class)).build();
        new APIAnalyzerPlugin().define(context);
        // Pins the exact number of extensions, so adding or removing one must update this count.
        assertEquals(12, context.getExtensions().size());
    }

    @Test
    public void definesTheRulesAllActiveInTheDefaultProfile() {
        RulesDefinition.Context rules = new RulesDefinitionContext();
        new AnalyzerAPIRulesDefinition().define(rules);
        // Checks each rule's language, severity and type, joined by spaces; api-https-url must
        // give "api CRITICAL VULNERABILITY", and an extra or missing rule fails the map equality.
        assertEquals(Map.of("api-https-url", "api CRITICAL VULNERABILITY", "api-path-trailing-slash", "api MINOR CODE_SMELL", "api-swagger-2", "api MAJOR CODE_SMELL"),
                rules.repository("izapi").rules().stream().collect(Collectors.toMap(RulesDefinition.Rule::key,
                        r -> r.repository().language() + " " + r.severity() + " " + r.type())));

        BuiltInQualityProfilesDefinition.Context profiles = new BuiltInQualityProfilesDefinition.Context();
        new AnalyzerAPIQualityProfile().define(profiles);
        // Found by language and name, so both must stay as the profile definition writes them.
        BuiltInQualityProfilesDefinition.BuiltInQualityProfile profile = profiles.profile("api", "Analyzer API Rules");
        assertTrue(profile.isDefault());
        // Every built-in rule must be active, compared as repository:key.
        assertEquals(Set.of("izapi:api-https-url", "izapi:api-path-trailing-slash", "izapi:api-swagger-2"),
                profile.rules().stream().map(r -> r.repoKey() + ":" + r.ruleKey()).collect(Collectors.toSet()));
    }

    @Test
    public void languageSuffixesFollowTheSetting() {
        // The space after the comma checks that the values are trimmed.
        MapSettings settings = new MapSettings().setProperty("analyzer.api.file.suffixes", ".yaml, .json");
        assertArrayEquals(new String[]{".yaml", ".json"}, new AnalyzerAPILanguage(settings.asConfig()).getFileSuffixes());
    }

    @Test
    public void webServiceAnswersTheRulesAndWhichAreFixable() throws Exception {
        WebService.Context context = new WebService.Context();
        new AnalyzerWebServices().define(context);
        StringWriter out = new StringWriter();
        Response response = mock(Response.class);
        // The mocked response writes its JSON into a StringWriter so the output can be inspected.
        when(response.newJsonWriter()).thenReturn(JsonWriter.of(out));
        // The handler reads only the response, so null stands in for the request.
        context.controller("api/izapi").action("rules").handler().handle(null, response);
        // The regexes reduce each rule object to key:fixable and strip the wrapper, so the
        // expected string also pins the XML order kept by the linked map.
        assertEquals("api-https-url:true api-path-trailing-slash:true api-swagger-2:false ",
                out.toString().replaceAll("\\{\"key\":\"([^\"]+)\"[^}]*\"fixable\":(\\w+)},?", "$1:$2 ").replaceAll("\\{\"rules\":\\[|]}", ""));
    }

    @Test
    public void measureComputerSumsOperationsAndFilesAndKeepsTheLastVersionOnTheProject() {
        APIMeasureComputer computer = new APIMeasureComputer();
        // The definition's declared output metrics must be exactly these three.
        MeasureComputerDefinition definition = computer.define(new TestMeasureComputerDefinitionContext());
        assertEquals(Set.of("api_operations", "api_version", "api_files"), definition.getOutputMetrics());
        // A project with no settings; child measures are supplied directly, so no scan runs.
        TestMeasureComputerContext context = new TestMeasureComputerContext(new TestComponent("p", Component.Type.PROJECT, null), new TestSettings(), definition);
        // Operations 2 and 3 should sum to 5, and files 1 and 2 to 3.
        context.addChildrenMeasures("api_operations", 2, 3);
        context.addChildrenMeasures("api_version", "3.0.1", "2.0", "");
        context.addChildrenMeasures("api_files", 1, 2);
        computer.compute(context);
        assertEquals(5, context.getMeasure("api_operations").getIntValue());
        // The empty third value is not kept; "2.0", the last non-empty one, is.
        assertEquals("2.0", context.getMeasure("api_version").getStringValue());
        assertEquals(3, context.getMeasure("api_files").getIntValue());
    }
}

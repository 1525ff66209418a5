/*
 * Scans an API project during analysis and turns the findings into issues and measures. execute
 * checks that the base directory is an API project, reads settings from local properties and the
 * server, and validates the license. It then loads rules and metrics, optionally auto-fixes
 * issues, runs IZApisScanner and maps its results back to the platform's input files by absolute
 * path. Scanner settings, project settings and metrics live in static maps shared by all instances
 * and exposed through the static getters. Values from one run therefore stay until they are
 * overwritten.
 */
package com.obmevan.analyzer.api.plugin.rules;

import com.obmevan.analyzer.api.plugin.measures.APIMetrics;
import com.obmevan.analyzer.api.plugin.utils.LicenseUtils;
import com.obmevan.analyzer.api.plugin.utils.MetricsUtil;
import com.obmevan.analyzer.api.plugin.utils.RulesUtil;
import com.obmevan.analyzer.core.dto.Analysis;
import com.obmevan.analyzer.core.dto.FixAllRequest;
import com.obmevan.analyzer.core.dto.FixRequest;
import com.obmevan.analyzer.core.dto.LicenseResponse;
import com.obmevan.analyzer.core.dto.Rule;
import com.obmevan.analyzer.core.dto.ScanRequest;
import com.obmevan.analyzer.core.dto.ScanResult;
import com.obmevan.analyzer.core.dto.SonarRequest;
import com.obmevan.analyzer.core.rules.MetricsLoader;
import com.obmevan.analyzer.core.rules.RulesLoader;
import com.obmevan.analyzer.core.rules.SonarServerUtil;
import com.obmevan.analyzer.core.scanner.IZScanner;
import com.obmevan.analyzer.core.scanner.api.ApiConstants;
import com.obmevan.analyzer.core.scanner.api.IZApisScanner;
import com.obmevan.analyzer.core.scanner.api.fix.ApiRuleFix;
import com.obmevan.analyzer.core.utils.AnalyzerException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.sonar.api.batch.fs.FilePredicate;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.api.config.Configuration;
import org.sonar.api.measures.Metric;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class AnalyzerAPIIssuesLoaderSensor implements Sensor {

    protected final Configuration config;
    protected final FileSystem fileSystem;

    public static final Logger LOG = Loggers.get(AnalyzerAPIIssuesLoaderSensor.class.getName());
    /**
     * Never cleared, so a key set in an earlier execute stays if it is absent later.
     */
    private static final Map<String, String> SCANNER_SETTINGS = new HashMap<>();
    /**
     * Entries from analyzer.api.project.settings, passed to the scanner and to auto-fix requests.
     */
    private static final Map<String, String> PROJECT_SETTINGS = new HashMap<>();
    /**
     * Filled by init from the loaded API metrics and read through getSonarMetrics.
     */
    private static final Map<String, Metric> SONAR_METRICS = new HashMap<>();
    /**
     * File suffixes with their leading dot, such as ".yaml"; empty until loadScannerSettings reads
     * them from the server.
     */
    private List<String> configuredExtensions = new ArrayList<>();

    public AnalyzerAPIIssuesLoaderSensor(Configuration config, FileSystem fileSystem) {
        this.config = config;
        this.fileSystem = fileSystem;
    }

    @Override
    public void describe(SensorDescriptor descriptor) {
        descriptor.name("IZ Analyzer API Scanner");
        // Restricts the sensor to projects that contain files of the "api" language.
        descriptor.onlyOnLanguage("api");
    }

    @Override
    public void execute(SensorContext context) {
        String projectRootDir = context.fileSystem().baseDir().getAbsolutePath();
        // Checked before any settings are read, so a project that is not an API project needs no
        // server request or license.
        if (!isProjectValid(projectRootDir)) {
            LOG.info("Not an API project");
            return;
        }
        // Throws if sonar.host.url or sonar.projectKey is missing, which fails the sensor; the
        // auto-fix and scan steps below read the settings it stores.
        loadScannerSettings(context);

        LicenseResponse licenseResponse = LicenseUtils.validateLicense();
        if (!licenseResponse.isLicenseValid()) {
            LOG.error("------------------------------------------------");
            LOG.error("Invalid License. Please apply a valid license to scan API projects");
            LOG.error("------------------------------------------------");
            return;
        }
        // When this returns true the sensor stops here without scanning.
        boolean abort = LicenseUtils.validateProjects(licenseResponse);
        if (abort) {
            return;
        }
        LicenseUtils.printLicenseUsage(licenseResponse);
        LOG.info("Project base directory :: " + projectRootDir);
        // Runs on every execute and throws APIAnalyzerException if the bundled rules or metrics
        // cannot be loaded, which fails the sensor.
        init();

        // Auto-fix runs only when the setting is exactly "true" (so "TRUE" does not enable it) and
        // the license lists the api_auto_fix module; it happens before the analysis below.
        if (SCANNER_SETTINGS.containsKey("analyzer.api.auto.fix.all")
                && SCANNER_SETTINGS.get("analyzer.api.auto.fix.all").equals("true")) {
            if (!licenseResponse.getModules().contains("api_auto_fix")) {
                LOG.error("License not applicable to auto fix API issues");
            } else {
                LOG.info("Auto fix all API issues has been enabled. This operation might take a while!!!");
                LOG.info("------------------- AUTO FIX LOGS START ------------------------");
                fixAllIssues(context, projectRootDir);
                LOG.info("------------------- AUTO FIX LOGS END ------------------------");
            }
        }
        // A scanner failure is rethrown unchecked, so the sensor stops before any issues or
        // metrics are saved.
        Analysis analysis = executeAnalysis(context, projectRootDir);

        FilePredicate filePredicate = context.fileSystem().predicates().all();
        Map<String, InputFile> sonarInputFiles = new HashMap<>();
        // Every indexed file is visited and keyed by absolute path to match the scan result keys;
        // only files with a configured extension get a line measure.
        for (InputFile inputFile : context.fileSystem().inputFiles(filePredicate)) {
            LOG.debug(inputFile.filename());
            File file = Paths.get(inputFile.uri()).toFile();
            sonarInputFiles.put(file.getAbsolutePath(), inputFile);
            setLineNumberMetrics(context, inputFile);
        }
        for (String filePath : analysis.getScanResults().keySet()) {
            try {
                // Results for paths the platform does not index are skipped; an error on one file
                // is logged and the loop moves to the next.
                if (sonarInputFiles.get(filePath) != null) {
                    createIssues(context, sonarInputFiles.get(filePath), analysis.getScanResults().get(filePath));
                }
            } catch (Exception e) {
                LOG.error("Error creating issues on file " + filePath + ", continuing with next file", e);
            }
        }
        try {
            // Metric errors are only logged, so the issues saved above are kept.
            MetricsUtil.setMetrics(context, analysis, sonarInputFiles);
        } catch (Exception e) {
            LOG.error("Error setting API metrics", e);
        }

    }

    private Analysis executeAnalysis(SensorContext context, String projectRootDir) {
        try {
            return getAnalysisResults(projectRootDir, context);
        } catch (Exception e) {
            LOG.error("Error analysing the project", e);
            // Wraps the checked AnalyzerException so that it can leave execute.
            throw new APIAnalyzerException("Error analysing the project", e);
        }
    }

    /**
     * Builds one FixAllRequest from the auto-fix settings and hands it to ApiRuleFix. Preview is
     * turned on only for the exact value "true". getActiveRules throws when the profile has no
     * active rules, so auto-fix then fails the sensor before any analysis.
     */
    private void fixAllIssues(SensorContext context, String projectRootDir) {
        FixRequest fixRequest = new FixRequest();
        fixRequest.setLogLocation(SCANNER_SETTINGS.get("analyzer.api.auto.fix.log.location"));
        fixRequest.setProjectRootDirectory(projectRootDir);
        fixRequest.setProjectSettings(PROJECT_SETTINGS);
        if (SCANNER_SETTINGS.get("analyzer.api.auto.fix.preview") != null
                && SCANNER_SETTINGS.get("analyzer.api.auto.fix.preview").equals("true")) {
            fixRequest.setPreview(true);
        }
        ScanRequest scanRequest = new ScanRequest();
        scanRequest.setProjectSettings(PROJECT_SETTINGS);
        FixAllRequest fixAllRequest = new FixAllRequest();
        fixAllRequest.setScanRequest(scanRequest);
        fixAllRequest.setFixRequest(fixRequest);
        fixAllRequest.setRules(getActiveRules(context));
        fixAllRequest.setRuleSeverities(SCANNER_SETTINGS.get("analyzer.api.auto.fix.rule.severities"));
        fixAllRequest.setRuleTypes(SCANNER_SETTINGS.get("analyzer.api.auto.fix.rule.types"));
        fixAllRequest.setRuleTags(SCANNER_SETTINGS.get("analyzer.api.auto.fix.rule.tags"));
        // Setting maxIssuesToFix will limit the number of issues fixed automatically
        if (SCANNER_SETTINGS.get("analyzer.api.auto.fix.max.issues") != null) {
            // The value must be a plain integer such as "50"; anything else makes Integer.valueOf
            // throw NumberFormatException, which is not caught here.
            fixAllRequest.setMaxIssuesToFix(Integer.valueOf(SCANNER_SETTINGS.get("analyzer.api.auto.fix.max.issues")));
        }
        new ApiRuleFix().fixAll(fixAllRequest);
    }

    /**
     * create issues from scan results
     *
     * @param context         Sensor Context
     * @param inputFile       input file
     * @param scanResults     scan results
     */
    private void createIssues(SensorContext context, InputFile inputFile, List<ScanResult> scanResults) {
        // Each result has its own try, so one failing result is logged and the rest are still
        // saved.
        for (ScanResult scanResult : scanResults) {
            try {
                Rule rule = scanResult.getRule();
                NewIssue newIssue = context.newIssue()
                        .forRule(RuleKey.of("izapi", rule.getRuleKey()))
                        .gap(2.0);

                NewIssueLocation primaryLocation = newIssue.newLocation()
                        .on(inputFile)
                        .at(inputFile.selectLine(scanResult.getLineNumber() == null ? 1 : scanResult.getLineNumber()));
                newIssue.at(primaryLocation);
                newIssue.save();
            } catch (Exception e) {
                LOG.error("Error setting issues on file " + inputFile, e);
            }
        }
    }

    /**
     * execute the scanner to get issues and other metrics
     *
     * @param projectRootDir Project root directory
     * @param context        Sensor Context
     * @return Analysis results (issues and other values for metrics)
     */
    private Analysis getAnalysisResults(String projectRootDir, SensorContext context) throws AnalyzerException {
        // Active rules are fetched first, so an empty profile throws before the scanner is built;
        // the request carries PROJECT_SETTINGS and marks its source as "scanner".
        List<Rule> rules = getActiveRules(context);
        ScanRequest scanRequest = new ScanRequest(PROJECT_SETTINGS);
        scanRequest.setSource("scanner");
        IZScanner izScanner = new IZApisScanner(rules, scanRequest);
        return izScanner.scanProject(new File(projectRootDir));
    }

    /**
     * @param context Sensor context
     * @return A list of all active API rules for the sonar project
     */
    private List<Rule> getActiveRules(SensorContext context) {
        List<Rule> rules = RulesUtil.getActiveRulesForQualityProfile(context);
        LOG.info("Total " + rules.size() + " rules available for APIs");
        // An empty list counts as a configuration error and stops the caller with
        // APIAnalyzerException.
        if (rules.isEmpty()) {
            throw new APIAnalyzerException("No active rules found in the Quality Profile for API");
        }
        return rules;
    }

    /**
     * @param projectRoot Directory to search in for API projects
     * @return true if valid project else false
     */
    private boolean isProjectValid(String projectRoot) {
        // Passes null rules because only project metadata is read here.
        IZScanner izScanner = new IZApisScanner(null, new ScanRequest());
        Analysis analysis = izScanner.getMetaData(new File(projectRoot));
        return analysis.isValidProject();
    }

    /**
     * set line number / LF metric for files with a configured extension
     *
     * @param context   Sensor Context
     * @param inputFile input file
     */
    private void setLineNumberMetrics(SensorContext context, InputFile inputFile) {
        File file = Paths.get(inputFile.uri()).toFile();
        // "/p/api/pets.yaml" gives "yaml", checked as ".yaml"; a file without an extension gives
        // "" and so is checked as ".".
        String extension = FilenameUtils.getExtension(file.getAbsolutePath());
        if (configuredExtensions.contains("." + extension)) {
            // The saved value is the file's total line count from inputFile.lines().
            context.<Integer>newMeasure().forMetric(APIMetrics.NO_OF_LINES_WITH_LF).on(inputFile).withValue(inputFile.lines()).save();
        }
    }

    /**
     * get all the analyzer settings from sonar level. These can either be Sonar Server Settings or local properties
     * passed to the scanner
     *
     * @param context Sensor Context
     */
    private void loadScannerSettings(SensorContext context) {
        Optional<String> host = context.config().get("sonar.host.url");
        Optional<String> project = context.config().get("sonar.projectKey");

        // Both are required: the host is the server queried for plugin settings, and the project
        // key is copied into the settings.
        if (host.isPresent() && project.isPresent()) {
            setScannerProperties(context, "sonar.host.url");
            setScannerProperties(context, "sonar.projectKey");
            setScannerProperties(context, "sonar.organization");
            setScannerProperties(context, "analyzer.api.auto.fix.all");
            setScannerProperties(context, "analyzer.api.auto.fix.preview");
            setScannerProperties(context, "analyzer.api.auto.fix.max.issues");
            setScannerProperties(context, "analyzer.api.auto.fix.rule.types");
            setScannerProperties(context, "analyzer.api.auto.fix.rule.severities");
            setScannerProperties(context, "analyzer.api.auto.fix.rule.tags");
            Optional<String> token = context.config().get("sonar.login");
            if (token.isPresent()) {
                // Stored with a colon appended, so token "abc" becomes "abc:", and that form is
                // what SonarRequest receives; without sonar.login it receives null.
                SCANNER_SETTINGS.put("sonar.login", token.get() + ":");
            }
            SonarRequest sonarRequest = new SonarRequest(host.get(), SCANNER_SETTINGS.get("sonar.login"));
            // Only these five keys are requested from the server, and its answer may overwrite
            // values already in SCANNER_SETTINGS.
            sonarRequest.keys = "analyzer.api.license.server.host,analyzer.api.license.platform.type,analyzer.api.license.business.group,analyzer.api.license.email.id,analyzer.api.file.suffixes";
            Map<String, String> settings = SonarServerUtil.getPluginSettings(sonarRequest);
            SCANNER_SETTINGS.putAll(settings);
            LOG.info("API analyzer settings read from the server: " + settings);
            Optional<String> fixLogLocation = context.config().get("analyzer.api.auto.fix.log.location");
            if (fixLogLocation.isPresent()) {
                SCANNER_SETTINGS.put("analyzer.api.auto.fix.log.location", fixLogLocation.get());
            } else {
                String projectRootDir = context.fileSystem().baseDir().getAbsolutePath();
                String logPath = new File(projectRootDir, "target/autofix_log.csv").getAbsolutePath();
                SCANNER_SETTINGS.put("analyzer.api.auto.fix.log.location", logPath);
            }
            String extensions = settings.get("analyzer.api.file.suffixes");
            // analyzer.api.file.suffixes is split on commas and trimmed, so ".yaml, .json" gives
            // ".json". The server must return the key, since split is called on it unchecked.
            configuredExtensions = Arrays.stream(extensions.split(",")).map(String::trim).collect(Collectors.toList());
            // Runs last, so PROJECT_SETTINGS is filled before init and the scans.
            loadProjectSettings(context);
        } else {
            throw new APIAnalyzerException("No value supplied for analysis parameters sonar.host.url or sonar.projectKey");
        }
    }

    /**
     * set property from sonar context
     *
     * @param context sensor context
     * @param key     property key
     */
    private void setScannerProperties(SensorContext context, String key) {
        // Absent keys are left untouched, so a value kept in the static map from an earlier run
        // remains.
        Optional<String> value = context.config().get(key);
        if (value.isPresent()) {
            SCANNER_SETTINGS.put(key, value.get());
        }
    }

    /**
     * load project specific settings
     *
     * @param context Sensor Context
     */
    private Map<String, String> loadProjectSettings(SensorContext context) {
        // Each entry has the form key=value and is split at the first '=', so "a=b=c" gives key
        // "a" and value "b=c"; an entry with no '=' makes substring throw
        // StringIndexOutOfBoundsException.
        String[] settings = context.config().getStringArray("analyzer.api.project.settings");
        for (String setting : settings) {
            String key = setting.substring(0, setting.indexOf('='));
            PROJECT_SETTINGS.put(key, setting.substring(setting.indexOf('=') + 1));
            // In case user mentions a key that is already available at admin level, the admin level property will be overridden
            if (context.config().get(key).isPresent()) {
                PROJECT_SETTINGS.put(key, context.config().get(key).get());
            }
        }
        return PROJECT_SETTINGS;
    }

    /**
     * Loads all the rules and metrics defined in the resources
     */
    private void init() {
        try {
            // The same resource the quality profile reads; rules and metrics are loaded into the
            // ApiConstants maps.
            InputStream builtInRulesXml = AnalyzerAPIIssuesLoaderSensor.class.getResourceAsStream("/rules/analyzer-api-rules.xml");
            RulesLoader.loadBuiltInRules(ApiConstants.API_BUILT_IN_RULES, builtInRulesXml);
            InputStream builtInMetricsXml = AnalyzerAPIIssuesLoaderSensor.class.getResourceAsStream("/metric/analyzer-api-metrics.xml");
            MetricsLoader.loadMetrics(ApiConstants.API_METRICS, builtInMetricsXml);
            // putAll replaces entries with the same key, so repeated runs do not add duplicates.
            SONAR_METRICS.putAll(MetricsUtil.getMetricsMap(ApiConstants.API_METRICS));
        } catch (Exception e) {
            throw new APIAnalyzerException("Error initializing API scanner", e);
        }
    }

    /**
     * @return get all the settings used by the scanner
     */
    public static Map<String, String> getScannerSettings() {
        // Returns the live static map, not a copy, so a caller's changes are seen by later scans.
        return SCANNER_SETTINGS;
    }

    /**
     * Also the live static map; empty until init has run.
     */
    public static Map<String, Metric> getSonarMetrics() {
        return SONAR_METRICS;
    }
}

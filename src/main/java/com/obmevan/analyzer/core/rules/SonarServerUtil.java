/*
 * Talks to a server's JSON web API over HttpURLConnection. send opens the URL, adds Basic auth
 * when a login is given, POSTs a body when one is given, and parses the reply as a JSON object.
 * getPluginSettings builds on send to read setting values.
 */
package com.obmevan.analyzer.core.rules;

import com.obmevan.analyzer.core.dto.SonarRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SonarServerUtil {

    private SonarServerUtil() {
    }

    /**
     * @return the settings of the request's keys that the server has, multi-values joined with ","
     */
    public static Map<String, String> getPluginSettings(SonarRequest request) {
        Map<String, String> settings = new HashMap<>();
        // The result holds only the settings the server lists, so a requested key it omits is
        // absent from the map.
        for (JsonElement element : send(request.getHost() + "/api/settings/values?keys=" + request.keys, request.getLogin(), null)
                .getAsJsonArray("settings")) {
            JsonObject setting = element.getAsJsonObject();
            List<String> values = new ArrayList<>();
            // A multi-valued setting arrives as a values array, so [".yaml", ".json"] becomes
            // ".yaml,.json"; a setting with neither field maps to an empty string.
            if (setting.has("values")) {
                setting.getAsJsonArray("values").forEach(value -> values.add(value.getAsString()));
            } else if (setting.has("value")) {
                values.add(setting.get("value").getAsString());
            }
            settings.put(setting.get("key").getAsString(), String.join(",", values));
        }
        return settings;
    }

    /**
     * GETs the URL, or POSTs the body, for a JSON answer; a login goes as HTTP Basic, as it is.
     */
    public static JsonObject send(String url, String login, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (login != null) {
                // The login is Base64-encoded as given, using the platform's default charset;
                // Basic auth expects the user:password form.
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
            }
            if (body != null) {
                // setDoOutput makes HttpURLConnection send a POST instead of a GET.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Reading the input stream sends the request. An HTTP error status throws IOException
            // here, which becomes UncheckedIOException, and a reply that is not a JSON object
            // makes getAsJsonObject throw.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

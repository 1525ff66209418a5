/*
 * Builds Rule objects from two sources: the bundled rules XML, read by a small DOM reader that
 * turns each element's children into a name-to-text map, and a server quality profile, queried
 * through its rules search API. XML rules carry a pattern and fix, while server rules carry
 * neither and no description. Scanning therefore pairs server rules with built-ins by key.
 */
package com.obmevan.analyzer.core.rules;

import com.obmevan.analyzer.core.dto.Rule;
import com.obmevan.analyzer.core.dto.RuleSyncRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RulesLoader {

    private RulesLoader() {
    }

    public static void loadBuiltInRules(Map<String, Rule> rules, InputStream xml) {
        for (Map<String, String> r : readElements(xml, "rule")) {
            // Every rule element needs a tags child, or split is called on null; "a,b" becomes [a,
            // b] untrimmed, and an empty tags child gives one empty tag.
            rules.put(r.get("key"), new Rule(r.get("key"), r.get("name"), r.get("description"), r.get("severity"),
                    r.get("type"), Arrays.asList(r.get("tags").split(",")), r.get("pattern"), r.get("fix")));
        }
    }

    /**
     * @return the active rules of the server's quality profile, keys without "izapi:"
     */
    public static List<Rule> getRulesFromServer(RuleSyncRequest request) {
        // Requests only activated rules and a single page of 500, so a profile with more active
        // rules is cut off.
        JsonObject json = SonarServerUtil.send(request.getHost() + "/api/rules/search?qprofile=" + request.getQpKey() + "&activation=true&ps=500",
                request.getLogin(), null);
        List<Rule> rules = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("rules")) {
            JsonObject r = element.getAsJsonObject();
            List<String> tags = new ArrayList<>();
            // System tags come first, then user tags; a tag in both lists appears twice.
            for (String field : new String[]{"sysTags", "tags"}) {
                if (r.has(field)) {
                    r.getAsJsonArray(field).forEach(tag -> tags.add(tag.getAsString()));
                }
            }
            // Strips the repository prefix only at the start, so "izapi:api-https-url" becomes
            // "api-https-url", matching the built-in map keys.
            rules.add(new Rule(r.get("key").getAsString().replaceFirst("^izapi:", ""), r.get("name").getAsString(), null,
                    r.get("severity").getAsString(), r.get("type").getAsString(), tags, null, null));
        }
        return rules;
    }

    /**
     * @return the child elements' texts by name, of each element of that name
     */
    static List<Map<String, String>> readElements(InputStream xml, String name) {
        try {
            // getElementsByTagName finds matching elements at any depth, in document order.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName(name);
            List<Map<String, String>> elements = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Map<String, String> values = new HashMap<>();
                for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        // Only direct child elements count; the text is trimmed, and a repeated
                        // child name keeps the last value.
                        values.put(child.getNodeName(), child.getTextContent().trim());
                    }
                }
                elements.add(values);
            }
            return elements;
        } catch (Exception e) {
            // Parse and I/O failures become unchecked, with the element kind named in the message.
            throw new IllegalArgumentException("Cannot read the " + name + " definitions", e);
        }
    }
}

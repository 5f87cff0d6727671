/* Stand-in for the ThingWorx platform (host): a plain replacement of the class the project calls, not the real SDK. */
package com.thingworx.resources.localization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Localization tokens: "???" for a token the table has no entry for. */
public class RuntimeLocalizationFunctions {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private RuntimeLocalizationFunctions() {
    }

    public static String getEffectiveToken(String token) {
        return TOKENS.getOrDefault(token, "???");
    }

    /** The host's part: adds a token's text. */
    public static void addToken(String token, String text) {
        TOKENS.put(token, text);
    }
}

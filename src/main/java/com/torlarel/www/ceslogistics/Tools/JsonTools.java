package com.torlarel.www.ceslogistics.Tools;

public class JsonTools {
    /**
     * Removes one byte order mark from the start of a reply; callers call it twice for two.
     */
    public static String noBOM(String json) {
        if (json.startsWith("\ufeff")) {
            return json.substring(1);
        }
        return json;
    }
}

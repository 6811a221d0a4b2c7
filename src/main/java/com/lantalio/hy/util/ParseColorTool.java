/*
 * Expands a short hex colour by doubling each character; for example "#a1f" becomes "#aa11ff".
 */
package com.lantalio.hy.util;

/**
 * Turns a page's colour text into text Color.parseColor takes: "#RGB" becomes "#RRGGBB", other
 * text is returned as given.
 */
public class ParseColorTool {
    public static String parseColor(String color) {
        // Only text of exactly length 4 that starts with '#' is expanded, so "#abcd" and "abc"
        // pass through unchanged. A null colour throws here.
        if (color.length() == 4 && color.charAt(0) == '#') {
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i < 4; i++) {
                sb.append(color.charAt(i)).append(color.charAt(i));
            }
            return sb.toString();
        }
        return color;
    }
}

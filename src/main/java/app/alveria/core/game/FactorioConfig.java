/*
 * Text helpers for an INI-style config. EFFECTS lists setting keys, and setIni returns a copy
 * of the content with one key set inside a named section, creating the section or key when it is
 * missing. A section is found by its exact header line and ends at the next line that begins with
 * '['.
 */
package app.alveria.core.game;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

public abstract class FactorioConfig {
    public static final List<String> EFFECTS = CollectionsKt.listOf("show-smoke", "show-clouds", "show-fog", "show-space-dust", "show-decoratives", "show-particles", "show-item-shadows", "show-inserter-shadows", "additional-terrain-effects", "high-quality-terrain", "elevated-rail-shadows");

    /**
     * Key and header are regex-quoted, so characters such as '.' or '[' in them match literally; a
     * key line matches only as "key=", with no space before '='.
     */
    public static String setIni(String content, String headerRaw, String key, String valueRaw) {
        key.getClass();
        valueRaw.getClass();
        String pair = key + "=" + valueRaw;
        String quotedKey = Pattern.quote(key);
        quotedKey.getClass();
        Pattern pattern = Pattern.compile("(?m)^" + quotedKey + "=.*$");
        pattern.getClass();
        String quotedHeader = Pattern.quote(headerRaw);
        quotedHeader.getClass();
        Pattern sectionPattern = Pattern.compile("(?m)^\\[" + quotedHeader + "\\]$");
        sectionPattern.getClass();
        Matcher header = sectionPattern.matcher(content);
        header.getClass();
        if (!header.find()) {
            // Section is missing: append it after stripping trailing newlines.
            int end = content.length();
            while (end > 0 && content.charAt(end - 1) == '\n') {
                end--;
            }
            String trimEnd = content.substring(0, end);
            // Content "a" followed by newlines becomes "a", a blank line, "[h]" and "k=v", ending
            // in one newline.
            return trimEnd + "\n\n[" + headerRaw + "]\n" + pair + "\n";
        }

        Pattern nextHeaderPattern = Pattern.compile("(?m)^\\[");
        nextHeaderPattern.getClass();
        // The section starts right after the closing ']' of the header, before its line break.
        int startIdx = header.end();
        int endIdx;
        Matcher nextMatcher = nextHeaderPattern.matcher(content);
        nextMatcher.getClass();
        if (nextMatcher.find(startIdx)) {
            endIdx = nextMatcher.start();
        } else {
            // With no later header, the section runs to the end of the content.
            endIdx = content.length();
        }
        String section = content.substring(startIdx, endIdx);
        String updated;
        if (pattern.matcher(section).find()) {
            String replacement = Matcher.quoteReplacement(pair);
            replacement.getClass();
            // Every matching line in the section is replaced, so duplicates all take the same
            // value, and quoteReplacement keeps '$' and '\' in the value literal. For
            // "[a]\nx=1\n[b]\n" with key x and value 2, the section "\nx=1\n" becomes "\nx=2\n".
            updated = pattern.matcher(section).replaceAll(replacement);
            updated.getClass();
        } else {
            updated = "\n" + pair + section;
        }
        return content.substring(0, startIdx) + updated + content.substring(endIdx);
    }
}

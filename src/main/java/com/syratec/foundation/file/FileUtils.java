/*
 * Cleans a file name by replacing characters reserved on common file systems with underscores and
 * trimming separators from the ends, falling back to a caller-given default name.
 */
package com.syratec.foundation.file;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class FileUtils {

    public static final Pattern RESERVED_FS_CHARACTERS = Pattern.compile("[/\\\\?%*:|\"<>~]");

    private FileUtils() {
    }

    public static String normalizeFileName(String filename, String defaultAttachmentFileName) {
        if (filename == null) {
            return null;
        }
        String result = RESERVED_FS_CHARACTERS.matcher(filename).replaceAll("_");
        String resultWithDots = StringUtils.strip(result, "_");
        // A name that is only an extension keeps it after the default, e.g. "*.pdf" becomes
        // "_.pdf", strips to ".pdf" and returns "attachment.pdf" for the default "attachment".
        if (resultWithDots.startsWith(".") && StringUtils.countMatches(resultWithDots, ".") == 1) {
            StringBuilder sb = new StringBuilder(defaultAttachmentFileName);
            sb.append(resultWithDots);
            return sb.toString();
        }
        // Otherwise dots and underscores are both trimmed from the ends, so "..a.b.." becomes
        // "a.b"; a name made only of these characters ends up empty and the default is used.
        result = StringUtils.strip(resultWithDots, "._");
        if (result.isEmpty()) {
            result = defaultAttachmentFileName;
        }
        return result;
    }
}

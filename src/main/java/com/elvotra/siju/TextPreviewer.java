package com.elvotra.siju;

/**
 * Builds the one-line preview shown under the subject in the mail list: quoted lines ("&gt; ..."),
 * quote lead-ins and the signature are left out, and runs of white space become one space.
 */
public class TextPreviewer {

    private static final int MAX_PREVIEW_LENGTH = 512;

    public String getPreview(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder preview = new StringBuilder();
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The signature delimiter ends the text that is previewed.
            if (line.equals("-- ") || line.equals("--")) {
                break;
            }
            String trimmed = line.trim();
            if (trimmed.startsWith(">")) {
                continue;
            }
            // A lead-in line of a quote that follows directly ("On ... wrote:").
            if (trimmed.endsWith(":") && i + 1 < lines.length && lines[i + 1].trim().startsWith(">")) {
                continue;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            if (preview.length() > 0) {
                preview.append(' ');
            }
            preview.append(trimmed);
            if (preview.length() >= MAX_PREVIEW_LENGTH) {
                break;
            }
        }
        String result = preview.toString().replaceAll("\\s+", " ").trim();
        return result.length() > MAX_PREVIEW_LENGTH ? result.substring(0, MAX_PREVIEW_LENGTH) : result;
    }
}

package com.elvotra.siju;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Converts between plain text and HTML for the mail reader and the compose screen.
 */
public class HtmlEscaper {

    private static final String HTML_HEAD = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
            + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>"
            + "<style type=\"text/css\">pre{white-space:pre-wrap;word-wrap:break-word;}"
            + "blockquote{margin:0 0 0 0.8ex;border-left:1px solid #ccc;padding-left:1ex;}</style></head><body>";
    private static final String HTML_TAIL = "</body></html>";

    /**
     * Wraps HTML content in a full document (UTF-8, viewport, quote style) for a WebView. Content
     * that already is a document is returned unchanged.
     */
    public static String toHtml(CharSequence content) {
        String html = content == null ? "" : content.toString();
        if (html.regionMatches(true, 0, "<html", 0, 5) || html.toLowerCase().contains("<html")) {
            return html;
        }
        return HTML_HEAD + html + HTML_TAIL;
    }

    /**
     * Plain text to an HTML fragment: the HTML special characters are escaped and every line
     * break (CRLF, CR or LF) becomes a &lt;br&gt;.
     */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\r':
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                        i++;
                    }
                    out.append("<br>");
                    break;
                case '\n':
                    out.append("<br>");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Plain text to a full HTML document.
     */
    public static String textToHtml(String text) {
        return toHtml(escape(text));
    }

    /**
     * HTML to plain text: block elements and &lt;br&gt; become line breaks, everything else is
     * reduced to its text.
     */
    public static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        Document document = Jsoup.parse(html);
        StringBuilder out = new StringBuilder(html.length());
        appendText(document.body() != null ? document.body() : document, out);
        return out.toString().replaceAll("[ \\t\\x0B\\f]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }

    private static void appendText(Node node, StringBuilder out) {
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                out.append(((TextNode) child).text());
            } else if (child instanceof Element) {
                Element element = (Element) child;
                String tag = element.tagName();
                if (tag.equals("br")) {
                    out.append('\n');
                    continue;
                }
                if (tag.equals("script") || tag.equals("style") || tag.equals("head")) {
                    continue;
                }
                boolean block = element.isBlock();
                if (block && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
                appendText(element, out);
                if (block && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
            }
        }
    }
}

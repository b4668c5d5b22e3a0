/*
 * Stand-in for CWAC AndDown (com.commonsware.cwac.anddown, a native markdown library), written for
 * this app's calls only: it hands the work on to org.commonmark.
 */
package com.commonsware.cwac.anddown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Turns markdown into HTML.
 */
public class AndDown {

    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public String markdownToHtml(String raw) {
        return renderer.render(parser.parse(raw));
    }
}

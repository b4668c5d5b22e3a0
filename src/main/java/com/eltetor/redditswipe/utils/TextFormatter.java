package com.eltetor.redditswipe.utils;

import android.text.Html;
import android.util.Patterns;

import com.commonsware.cwac.anddown.AndDown;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatter {
    private static final Pattern leadingUrlPattern = Pattern.compile("(^" + Patterns.WEB_URL.pattern() + ")");
    // URLs that start a word or follow an opening parenthesis or a colon, so none inside an href
    // attribute
    private static final Pattern inlineUrlPattern = Pattern.compile("((?<![^\\s(:])" +
                                                                            Patterns.WEB_URL.pattern() +
                                                                            ")");

    private AndDown markdown;
    private static TextFormatter instance;

    private TextFormatter() {
        markdown = new AndDown();
    }

    public static TextFormatter getInstance() {
        if (instance == null) {
            instance = new TextFormatter();
        }

        return instance;
    }

    public static CharSequence trimWhitespace(CharSequence source) {
        int length = source.length();
        int start = 0;
        int end = length;

        while (start < length && Character.isWhitespace(source.charAt(start))) {
            start++;
        }

        while (end > start && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }

        return source.subSequence(start, end);
    }

    private String linkifyLeadingUrl(final String source) {
        final Matcher leadingUrlMatcher = leadingUrlPattern.matcher(source);
        return leadingUrlMatcher.replaceAll("<a href=\"$1\">$1</a>");
    }

    private String linkifyInlineUrls(final String source) {
        final Matcher linkifyInlineUrlsMatcher = inlineUrlPattern.matcher(source);
        return linkifyInlineUrlsMatcher.replaceAll("<a href=\"$1\">$1</a>");
    }

    public CharSequence markdownWithLinks(final String text) {
        String hypermedia = linkifyLeadingUrl(text);
        return TextFormatter.trimWhitespace(Html.fromHtml(linkifyInlineUrls(markdown.markdownToHtml(hypermedia))));
    }

    public CharSequence markdownToText(final String text) {
        return trimWhitespace(Html.fromHtml(markdown.markdownToHtml(text)));
    }

    public CharSequence formatText(final String htmlText) {
        return markdownWithLinks(htmlText);
    }
}

/*
 * Splits text into tokens around delimiter characters by wrapping StringTokenizer. split delegates
 * to tokenize without delimiter tokens, so runs of delimiters collapse and no empty tokens appear.
 * tokenize with returnDelims set instead turns each delimiter that starts the text or directly
 * follows another delimiter into an empty token.
 */
package com.zenrodor.java.ui.util.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class that is similar to Java's default <code>StringTokenizer</code>, with non-ignorable empty tokens.
 */
class StringSplitter {

    /**
     * Hidden utility class constructor.
     */
    private StringSplitter() {

    }

    /**
     * Splits a string on white space.
     *
     * @param string
     *            string to split
     * @return split string as array
     */
    static String[] split(String string) {
        // A null delimiter set makes tokenize fall back to space, tab, newline and carriage
        // return.
        return split(string, null);
    }

    /**
     * Splits a string using the given <code>delimiters</code>.
     *
     * @param string
     *            string to split
     * @param delimiters
     *            delimiters to split on
     * @return split string as array
     */
    static String[] split(String string, String delimiters) {
        // With returnDelims false every token is kept as it is and empties never appear, so "a,,b"
        // split on "," gives ["a", "b"].
        return tokenize(string, delimiters, false);
    }

    /**
     * Tokenizes a string like a <code>StringTokenizer</code>, but optionally keeps the empty tokens between
     * adjacent delimiters instead of returning the delimiters.
     *
     * @param string
     *            string to split
     * @param delimiters
     *            delimiters to split on, white space if <code>null</code>
     * @param returnDelims
     *            if true, empty tokens between adjacent delimiters are kept
     * @return split string as array
     */
    static String[] tokenize(String string, String delimiters, boolean returnDelims) {
        // fall back to white space delimiters
        if (delimiters == null) {
            delimiters = " \t\n\r";
        }

        // create a normal tokenizer
        final List<String> tokenList = new ArrayList<>();
        final StringTokenizer tokenizer = new StringTokenizer(string, delimiters, returnDelims);

        // add all found tokens
        for (boolean lastDelimiter = true; tokenizer.hasMoreTokens();) {
            String token = tokenizer.nextToken();

            // A one-character token counts as a delimiter only if it is in the delimiter set. A
            // trailing delimiter after a real token is dropped, so "a," gives ["a"].
            if (returnDelims && token.length() == 1 && delimiters.indexOf(token.charAt(0)) != -1) {
                if (!lastDelimiter) {
                    lastDelimiter = true;
                    continue;
                }
                // a delimiter following a delimiter encloses an empty token
                token = "";
            } else {
                lastDelimiter = false;
            }

            tokenList.add(token);
        }

        // create array from found tokens
        final String[] result = new String[tokenList.size()];
        tokenList.toArray(result);

        return result;
    }
}

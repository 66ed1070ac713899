/*
 * Rebuilds a SQL string, replacing each bindable '?' with the binding at its 1-based position, or
 * keeping '?' when that position has no entry. process() walks the characters once and asks
 * updateAndCheck whether each one is a real placeholder. That method keeps quote and comment state
 * in instance fields, updated character by character, so a '?' inside a literal or comment is
 * copied through and does not use up a binding number.
 */
package com.valbevan.fusionreactor.jdbc;

import java.util.Map;

/**
 * State machine that does the fiddly-work of processing a SQL statement and replaces <code>?</code> with the actual prepared statement bindings
 */
public final class PreparedStatementBinderStateMachine {
    private final String statement;
    private final Map<Integer, Object> bindings;

    public PreparedStatementBinderStateMachine(String statement, Map<Integer, Object> bindings) {
        this.statement = statement;
        this.bindings = bindings;
    }

    public final String process() {
        StringBuffer sb = new StringBuffer();
        // Starts at 1 like JDBC parameter numbers; only counted placeholders advance it, so
        // "SELECT '?', ?" with {1=5} becomes "SELECT '?', 5".
        int idx = 1;
        for (int i = 0; i < statement.length(); i++) {
            char ch = statement.charAt(i);
            //object binding
            if (updateAndCheck(ch)) {
                if (!bindings.containsKey(idx)) {
                    sb.append('?');
                } else {
                    // Appended unquoted through String.valueOf, so a key that is present with a
                    // null value yields the text "null".
                    sb.append(bindings.get(idx));
                }
                idx++;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    /**
     * A space at the start means the first character cannot pair with a preceding '-', '/' or '*'.
     */
    char lastchar = ' ';
    boolean firstPass = true;
    boolean S_ESCAPING = false;
    boolean S_QUOTING = false;
    boolean S_SINGLE_LINE_COMMENT = false;
    int S_MULTI_LINE_COMMENT_LEVEL = 0;
    boolean S_LAST_CHARACTER_CLOSED_MULTILINE = false;

    private void reset() {
        S_ESCAPING = false;
        S_QUOTING = false;
        S_SINGLE_LINE_COMMENT = false;
        S_MULTI_LINE_COMMENT_LEVEL = 0;
        S_LAST_CHARACTER_CLOSED_MULTILINE = false;

    }

    /**
     * State-based logic to check correctly if the prepared-statement <code>?</code> token was found
     *
     * @param ch - the character to perform logic for
     * @return true if this <em>should</em> be a prepared-statement binding
     */
    private boolean updateAndCheck(char ch) {

        switch (ch) {
            case '\n': {
                // A newline ends a "--" comment.
                if (S_ESCAPING || S_SINGLE_LINE_COMMENT) {
                    S_ESCAPING = false;
                    S_SINGLE_LINE_COMMENT = false;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
            }
            break;
            case '\'': {
                // Toggled only outside comments; a doubled quote toggles twice, so 'it''s' ends
                // unquoted.
                if (!S_SINGLE_LINE_COMMENT && S_MULTI_LINE_COMMENT_LEVEL == 0) {
                    S_QUOTING = !S_QUOTING;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
            }
            break;
            case '*': {
                if (lastchar == '/' && !S_QUOTING && !S_SINGLE_LINE_COMMENT && !S_LAST_CHARACTER_CLOSED_MULTILINE) {
                    S_MULTI_LINE_COMMENT_LEVEL++;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
            }
            break;
            case '-': {
                //"--" starts a single line comment
                if (lastchar == '-' && !S_QUOTING && S_MULTI_LINE_COMMENT_LEVEL == 0) {
                    S_SINGLE_LINE_COMMENT = true;
                }
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
            }
            break;
            case '/': {
                if (lastchar == '*' && !S_QUOTING && !S_SINGLE_LINE_COMMENT) {
                    S_MULTI_LINE_COMMENT_LEVEL = Math.max(S_MULTI_LINE_COMMENT_LEVEL - 1, 0);
                    S_LAST_CHARACTER_CLOSED_MULTILINE = true;
                } else {
                    S_LAST_CHARACTER_CLOSED_MULTILINE = false;
                }
            }
            break;
            default: {
                S_LAST_CHARACTER_CLOSED_MULTILINE = false;
            }
        }

        lastchar = ch;
        firstPass = false;
        // A '?' counts only outside quotes and both kinds of comment.
        return ch == '?' && !S_SINGLE_LINE_COMMENT && !S_ESCAPING && !S_QUOTING && S_MULTI_LINE_COMMENT_LEVEL <= 0;
    }

}

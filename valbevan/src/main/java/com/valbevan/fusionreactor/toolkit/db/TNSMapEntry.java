package com.valbevan.fusionreactor.toolkit.db;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of an Oracle TNS description such as {@code (ADDRESS=(HOST=h)(PORT=1521))}: a key with
 * either a value or child nodes.
 */
public class TNSMapEntry {
    final String key;
    final String value;
    final List<TNSMapEntry> children = new ArrayList<TNSMapEntry>();

    TNSMapEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Parses the {@code (KEY=VALUE)} or {@code (KEY=(...)(...))} entries of text as children of this
     * node.
     */
    void parseChildren(String text) {
        String rest = text.trim();
        // Stops at the first text not starting with '(', ignoring anything after it.
        while (rest.startsWith("(")) {
            ReadForwardResult entry = ConnectionStringParser.readTillClosing(rest, '(', ')');
            if (entry.getRead() == null) {
                // Oracle parsing lets this propagate, and ConnectionStringParser turns it into a
                // null result.
                throw new IllegalArgumentException("Unbalanced TNS description: " + text);
            }
            String inner = entry.getRead().substring(1, entry.getRead().length() - 1);
            int eq = inner.indexOf('=');
            String key = (eq < 0 ? inner : inner.substring(0, eq)).trim();
            String value = eq < 0 ? "" : inner.substring(eq + 1).trim();
            // A value starting with '(' makes a branch node with a null value and parsed children;
            // any other value makes a leaf.
            TNSMapEntry child = new TNSMapEntry(key, value.startsWith("(") ? null : value);
            if (child.value == null) {
                child.parseChildren(value);
            }
            children.add(child);
            rest = entry.getRemain().trim();
        }
    }
}

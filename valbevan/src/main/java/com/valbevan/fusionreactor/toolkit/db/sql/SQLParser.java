package com.valbevan.fusionreactor.toolkit.db.sql;

import com.valbevan.fusionreactor.toolkit.db.ParseResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Light SQL inspection: the leading command keyword and the table the statement works on. Not a
 * full parser; anything unrecognised is "other".
 */
public class SQLParser {
    public static final String OTHER = "other";

    /**
     * Keys are lower case; the leading word is lowered with Locale.ROOT before lookup, so "SELECT"
     * and "Select" both match.
     */
    private static final Set<String> COMMANDS = new HashSet<String>(Arrays.asList(
            "select", "insert", "update", "delete", "merge", "create", "drop", "alter", "truncate", "call", "exec", "execute"));

    /** Leading blanks, batch brackets, "(", JDBC escape braces, "?=" and comments before the keyword. */
    private static final Pattern PREFIX = Pattern.compile("^(?:\\s|\\[\\[|\\(|\\{|\\?\\s*=|--[^\\n]*(?:\\n|$)|/\\*.*?\\*/)*", Pattern.DOTALL);
    private static final Pattern WORD = Pattern.compile("^[A-Za-z]+");
    /**
     * One table name: word characters, '$' and '.' for schema parts, or double-quoted, back-quoted
     * or bracketed parts, repeated, e.g. [dbo]."T".
     */
    private static final String NAME = "((?:[\\w$.]|\"[^\"]*\"|`[^`]*`|\\[[^\\]]*\\])+)";
    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+" + NAME, Pattern.CASE_INSENSITIVE);
    private static final Pattern INTO = Pattern.compile("\\binto\\s+" + NAME, Pattern.CASE_INSENSITIVE);
    /**
     * Anchored with ^ because it runs on the text after stripPrefix, where the command keyword
     * comes first.
     */
    private static final Pattern UPDATE = Pattern.compile("^update\\s+" + NAME, Pattern.CASE_INSENSITIVE);
    /**
     * Skips IF EXISTS and IF NOT EXISTS, so "drop table if exists t" gives t.
     */
    private static final Pattern TABLE = Pattern.compile("\\btable\\s+(?:if\\s+(?:not\\s+)?exists\\s+)?" + NAME, Pattern.CASE_INSENSITIVE);

    /**
     * @param connectionInfo the connection's parsed URL; may be null
     */
    public static SQLParseResult parseSql(String sql, ParseResult connectionInfo) {
        // A null sql yields OTHER, which returns below before stripPrefix, so null never reaches
        // the matcher.
        String command = detectSqlCommand(sql);
        Pattern table;
        switch (command) {
            case "select":
            case "delete":
                table = FROM;
                break;
            case "insert":
            case "merge":
                table = INTO;
                break;
            case "update":
                table = UPDATE;
                break;
            case "create":
            case "drop":
            case "alter":
            case "truncate":
                table = TABLE;
                break;
            default:
                return new SQLParseResult(command, null);
        }
        Matcher m = table.matcher(stripPrefix(sql));
        // Only the first match counts; quote and bracket characters are removed, so `db`.`t`
        // becomes db.t.
        return new SQLParseResult(command, m.find() ? m.group(1).replaceAll("[\"`\\[\\]]", "") : null);
    }

    /**
     * The statement's first keyword in lower case when it is a known command, else "other".
     */
    public static String detectSqlCommand(String sql) {
        if (sql == null) {
            return OTHER;
        }
        Matcher m = WORD.matcher(stripPrefix(sql));
        String word = m.find() ? m.group().toLowerCase(Locale.ROOT) : OTHER;
        return COMMANDS.contains(word) ? word : OTHER;
    }

    private static String stripPrefix(String sql) {
        Matcher m = PREFIX.matcher(sql);
        // The pattern can match empty, so lookingAt succeeds even with no prefix, and the
        // statement is returned whole.
        return m.lookingAt() ? sql.substring(m.end()) : sql;
    }
}

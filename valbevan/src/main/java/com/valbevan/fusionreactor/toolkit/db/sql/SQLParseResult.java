package com.valbevan.fusionreactor.toolkit.db.sql;

/**
 * What a statement does: its command in lower case ("select", ..., or "other") and the first table
 * it names, if any.
 */
public class SQLParseResult {
    private final String command;
    /**
     * Null when the command is not one whose table is looked for, or no table name followed its
     * keyword.
     */
    private final String tableName;

    public SQLParseResult(String command, String tableName) {
        this.command = command;
        this.tableName = tableName;
    }

    public String getCommand() {
        return command;
    }

    public String getTableName() {
        return tableName;
    }
}

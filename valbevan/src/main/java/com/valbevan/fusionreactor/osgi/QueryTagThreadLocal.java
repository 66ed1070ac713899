package com.valbevan.fusionreactor.osgi;

/**
 * The ColdFusion query tag that is about to run on this thread: its data source and query name.
 * The next tracked JDBC execution on the thread takes it and clears it.
 */
public class QueryTagThreadLocal {
    public static final ThreadLocal<QueryTagThreadLocal> QUERY_TAG_DATA = new ThreadLocal<QueryTagThreadLocal>();

    private final String dsn;
    private final String name;

    public QueryTagThreadLocal(String dsn, String name) {
        this.dsn = dsn;
        this.name = name;
    }

    public String getDsn() {
        return dsn;
    }

    public String getName() {
        return name;
    }
}

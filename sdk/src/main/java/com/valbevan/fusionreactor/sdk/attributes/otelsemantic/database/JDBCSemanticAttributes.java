/*
 * Builds OpenTelemetry database attributes for a JDBC transaction, which must be a
 * JDBCMetricHolder or the cast throws ClassCastException. The upper-cased SQL command, the
 * database name and the table name drive setSpanName as well as the operation, namespace and
 * collection attributes. While the AttributesUtils semantic-attribute flag is clear, host, port
 * and the printable statement are added. When the flag is set, only the secure description is sent
 * as query text.
 */
package com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.jdbc.JDBCMetricHolder;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.DbAttributes;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.ServerAttributes;

import java.util.Locale;

public class JDBCSemanticAttributes {

	public static Attributes getJDBCSemanticAttributes(BaseTransaction txn, Span span) {
		AttributesBuilder attrsBuilder = Attributes.builder();

		JDBCMetricHolder jdbcTxn = (JDBCMetricHolder) txn;

		String databaseName = jdbcTxn.getDatabaseSourceName();
		if (databaseName == null || databaseName.isEmpty()) {
			databaseName = AttributesUtils.getTxnInternalPropString(jdbcTxn, "__txn_db");
		}
		// Locale.ROOT keeps the upper-casing independent of the default locale, so "select"
		// becomes "SELECT" even under a Turkish locale. getSqlCommand must not return null here.
		String dbCommand = jdbcTxn.getSqlCommand().toUpperCase(Locale.ROOT);

		setSpanName(span, dbCommand, databaseName, jdbcTxn.getTableName());
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			attrsBuilder.put(ServerAttributes.SERVER_ADDRESS,
					AttributesUtils.getTxnInternalPropString(jdbcTxn, "__txn_host_name"));
			Object port = jdbcTxn.getInternalProperty("__txn_host_port");
			if (port != null) {
				// The cast unboxes the value, so the stored port must be an Integer; any other
				// type throws ClassCastException.
				attrsBuilder.put(ServerAttributes.SERVER_PORT, (int) port);
			}
			attrsBuilder.put(DbAttributes.DB_QUERY_TEXT, jdbcTxn.getPrintableStatement());
		}
		else {
			attrsBuilder.put(DbAttributes.DB_QUERY_TEXT, jdbcTxn.getSecureDescription());
		}
		String txnProtocol = AttributesUtils.getTxnInternalPropString(txn, "__txn_protocol");
		attrsBuilder.put(DbAttributes.DB_SYSTEM_NAME, txnProtocol == null ? "other_sql" : txnProtocol);
		if (databaseName != null && !databaseName.isEmpty()) {
			attrsBuilder.put(DbAttributes.DB_NAMESPACE, databaseName);
		}
		attrsBuilder.put(DbAttributes.DB_OPERATION_NAME, dbCommand);
		if (jdbcTxn.getTableName() != null && !jdbcTxn.getTableName().isEmpty()) {
			attrsBuilder.put(DbAttributes.DB_COLLECTION_NAME, jdbcTxn.getTableName());
		}
		Object txnCfQueryName = jdbcTxn.getInternalProperty("__txn_cf_query_name");
		// The datasource property is read together with the query name, and its toString call
		// requires it to be non-null whenever a query name is present.
		if (txnCfQueryName != null) {
			attrsBuilder.put(AttributeConstants.CF_QUERY_NAME_KEY, txnCfQueryName.toString());
			attrsBuilder.put(AttributeConstants.CF_DATASOURCE_KEY, jdbcTxn.getInternalProperty("__txn_cf_dsn").toString());
		}
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}
		return attrsBuilder.build();
	}

	/**
	 * Command SELECT on database shop and table orders gives "SELECT shop.orders". With no table
	 * the name is "SELECT shop", with no command it is "shop", and with no database name the span
	 * name is left unchanged.
	 */
	private static void setSpanName(Span span, String dbOperation, String dbName, String dbTableName) {
		if (dbName == null || dbName.isEmpty()) {
			return;
		}
		if (dbOperation == null || dbOperation.isEmpty()) {
			span.updateName(dbName);
		} else {
			if (dbTableName == null || dbTableName.isEmpty()) {
				span.updateName(dbOperation + " " + dbName);
			} else {
				span.updateName(dbOperation + " " + dbName + "." + dbTableName);
			}
		}
	}
}

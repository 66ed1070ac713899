/*
 * Builds the OpenTelemetry database attributes for a Cassandra transaction and, as a side effect,
 * renames the given span. The keyspace and pivot internal properties become the namespace and
 * collection, and the sub-flavour becomes the operation. setSpanName combines those three values
 * into the span name before the attribute set is built. Host, port, query text and coordinator
 * datacenter come from the transaction's public properties and are added only while the
 * AttributesUtils semantic-attribute flag is clear.
 */
package com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.DbAttributes;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.ServerAttributes;
import io.opentelemetry.semconv.incubating.CassandraIncubatingAttributes;

public class CassandraSemanticAttributes {

	public static Attributes getCassandraSemanticAttributes(BaseTransaction txn, Span span) {
		AttributesBuilder attrsBuilder = Attributes.builder();

		String dbName = AttributesUtils.getTxnInternalPropString(txn, "__txn_keyspace");
		String dbTableName = AttributesUtils.getTxnInternalPropString(txn, "__txn_pivot");
		setSpanName(span, txn.getSubFlavour(), dbName, dbTableName);
		attrsBuilder.put(DbAttributes.DB_SYSTEM_NAME, "cassandra");
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, AttributesUtils.getTxnPropString(txn, "host"));
			// The port is stored as a string: a null or empty value adds no port, and a
			// non-numeric one makes parseInt throw NumberFormatException out of this method.
			String portString = AttributesUtils.getTxnPropString(txn, "port");
			if (portString != null && !portString.isEmpty()) {
				attrsBuilder.put(ServerAttributes.SERVER_PORT, Integer.parseInt(portString));
			}
			attrsBuilder.put(DbAttributes.DB_QUERY_TEXT, txn.getDescription());
			attrsBuilder.put(CassandraIncubatingAttributes.CASSANDRA_COORDINATOR_DC,
					AttributesUtils.getTxnPropString(txn, "dc"));
		}
		attrsBuilder.put(DbAttributes.DB_NAMESPACE, dbName);
		attrsBuilder.put(DbAttributes.DB_OPERATION_NAME, txn.getSubFlavour());
		attrsBuilder.put(DbAttributes.DB_COLLECTION_NAME, dbTableName);
		// error.type holds the fully qualified class name of the trapped exception, for example
		// java.util.concurrent.TimeoutException.
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}
		return attrsBuilder.build();
	}

	/**
	 * The span name is left unchanged when there is no keyspace; otherwise operation SELECT,
	 * keyspace ks and table users give "SELECT ks.users", no table gives "SELECT ks", and no
	 * operation gives just "ks".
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

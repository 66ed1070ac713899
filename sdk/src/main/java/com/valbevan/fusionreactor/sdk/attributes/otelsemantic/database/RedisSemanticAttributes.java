/*
 * Builds OpenTelemetry attributes for a Redis transaction and always renames the span to the
 * transaction's sub-flavour, which also becomes the operation name. The data source, port and
 * description are added as server address, port and query text only while the AttributesUtils
 * semantic-attribute flag is clear.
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

public class RedisSemanticAttributes {

	public static Attributes getRedisSemanticAttributes(BaseTransaction txn, Span span) {
		AttributesBuilder attrsBuilder = Attributes.builder();

		span.updateName(txn.getSubFlavour());
		attrsBuilder.put(DbAttributes.DB_SYSTEM_NAME, "redis");
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, AttributesUtils.getTxnInternalPropString(txn,
					"__txn_data_source"));
			Object port = txn.getPropertyUnsafe("port");
			if (port != null) {
				// The cast unboxes the value, so the port property must hold an Integer when
				// present.
				attrsBuilder.put(ServerAttributes.SERVER_PORT, (int) port);
			}
			attrsBuilder.put(DbAttributes.DB_QUERY_TEXT, txn.getDescription());
		}
		attrsBuilder.put(DbAttributes.DB_OPERATION_NAME, txn.getSubFlavour());
		Object dbIndex = txn.getInternalProperty("__txn_db");
		if (dbIndex != null) {
			// The database index must be stored as a Long. It is written as a decimal string, so
			// index 3 becomes namespace "3".
			attrsBuilder.put(DbAttributes.DB_NAMESPACE, String.valueOf((long) dbIndex));
		}
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}
		return attrsBuilder.build();
	}

}

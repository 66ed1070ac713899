/*
 * Builds OpenTelemetry database attributes for an Elasticsearch transaction and renames the given
 * span after its operation. When the first direct child transaction is an HttpClient call, that
 * child's sub-flavour and path supply the query text, the operation and the span name; otherwise
 * the transaction's own sub-flavour is used. The pivot becomes the index attribute. The
 * data-source property is split into server address and port only while the AttributesUtils
 * semantic-attribute flag is clear.
 */
package com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.DbAttributes;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.ServerAttributes;

public class ElasticSearchSemanticAttributes {

	private static final AttributeKey<String> ELASTICSEARCH_INDEX_KEY = AttributeKey.stringKey("db" +
			".elasticsearch.index");

	public static Attributes getElasticsearchSemanticAttributes(BaseTransaction txn, Span span) {
		AttributesBuilder attrsBuilder = Attributes.builder();

		attrsBuilder.put(DbAttributes.DB_SYSTEM_NAME, "elasticsearch");
		String txnPivot = AttributesUtils.getTxnInternalPropString(txn, "__txn_pivot");
		// A pivot of exactly "[]" is treated like an empty one and adds no index attribute.
		if (txnPivot != null && !txnPivot.isEmpty() && !txnPivot.equals("[]")) {
			attrsBuilder.put(ELASTICSEARCH_INDEX_KEY, txnPivot);
		}
		BaseTransaction childTxn = null;
		if (txn.getDirectChildren().size() > 0) {
			childTxn = txn.getDirectChildren().get(0);
		}
		// Only the first child is examined, so an HttpClient call in any later position falls
		// through to the transaction's own sub-flavour.
		if (childTxn != null && childTxn.getFlavor().equals("HttpClient")) {
			attrsBuilder.put(DbAttributes.DB_QUERY_TEXT,
					childTxn.getSubFlavour() + " " + childTxn.getInternalProperty("path"));
			span.updateName(childTxn.getSubFlavour());
			attrsBuilder.put(DbAttributes.DB_OPERATION_NAME, childTxn.getSubFlavour());
		}
		else {
			span.updateName(txn.getSubFlavour());
			attrsBuilder.put(DbAttributes.DB_OPERATION_NAME, txn.getSubFlavour());
		}
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			String dataSource = AttributesUtils.getTxnInternalPropString(txn, "__txn_data_source");
			if (dataSource != null) {
				// The last segment is the port, everything before it is the host
				String[] hostnameAndPort = dataSource.split(":");
				// String.split drops trailing empty strings, so "es1:9200" gives port 9200 and
				// host "es1", and "a:b:9200" gives port 9200 and host "a:b". Both "es1" and "es1:"
				// give host "es1" and no port. A non-numeric last segment makes parseInt throw.
				if (hostnameAndPort.length > 1) {
					attrsBuilder.put(ServerAttributes.SERVER_PORT,
							Integer.parseInt(hostnameAndPort[hostnameAndPort.length - 1]));
				}
				if (hostnameAndPort.length > 2) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < hostnameAndPort.length - 1; i++) {
						if (i > 0) {
							sb.append(':');
						}
						sb.append(hostnameAndPort[i]);
					}
					attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, sb.toString());

				}
				else if (hostnameAndPort.length > 0 && !hostnameAndPort[0].isEmpty()) {
					attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, hostnameAndPort[0]);
				}
			}
		}
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}
		return attrsBuilder.build();
	}
}

/*
 * Derives OpenTelemetry database attributes and span names for three kinds of MongoDB transaction:
 * connection-level calls, commands, and a generic transaction that is only renamed. For a
 * connection call, the method looks to a related main transaction to borrow the database, the
 * collection and, if needed, the operation name. Both attribute-building methods pass these values
 * through setMongoSpanName and then build a set with system name "mongodb". Server address, peer
 * address and port are added only while the AttributesUtils semantic-attribute flag is clear.
 */
package com.valbevan.fusionreactor.sdk.attributes.otelsemantic.database;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.sdk.attributes.AttributesUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.semconv.DbAttributes;
import io.opentelemetry.semconv.ErrorAttributes;
import io.opentelemetry.semconv.NetworkAttributes;
import io.opentelemetry.semconv.ServerAttributes;

public class MongoDBSemanticAttributes {

	public static Attributes getMongoDBConnectionSemanticAttributes(BaseTransaction txn, Span span) {
		AttributesBuilder attrsBuilder = Attributes.builder();
		String dbOperation = AttributesUtils.getTxnInternalPropString(txn, "mongo_operation");
		String dbTableName = null;
		String dbName = null;
		BaseTransaction parent = txn.getParent();
		if (parent != null) {
			// The parent's leading link takes precedence, and the grandparent is used as the
			// source of database and collection names only when that link is null.
			BaseTransaction mainMongoTxn = parent.getLeadingLink() != null ? parent.getLeadingLink() : parent.getParent();
			if (mainMongoTxn != null) {
				dbTableName = AttributesUtils.getTxnInternalPropString(mainMongoTxn, "__txn_coll_name");
				dbName = AttributesUtils.getTxnInternalPropString(mainMongoTxn, "__txn_db");
			}
			if (dbOperation == null) {
				// An operation recorded on the transaction itself wins. Otherwise a QueryBatch
				// parent means a follow-up batch fetch named "getMore", and any other parent
				// borrows the main transaction's sub-flavour.
				if (parent.getFlavor().equals("QueryBatch")) {
					dbOperation = "getMore";
				}
				else if (mainMongoTxn != null) {
					dbOperation = mainMongoTxn.getSubFlavour();
				}
			}
		}
		setMongoSpanName(span, dbOperation, dbName, dbTableName);
		attrsBuilder.put(DbAttributes.DB_SYSTEM_NAME, "mongodb");
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			attrsBuilder.put(NetworkAttributes.NETWORK_PEER_ADDRESS, (String) txn.getPropertyUnsafe("host_address"));
			attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, (String) txn.getPropertyUnsafe("host"));
			Object port = txn.getPropertyUnsafe("port");
			// Only an Integer port is added; a port stored as any other type is skipped.
			if (port instanceof Integer) {
				attrsBuilder.put(ServerAttributes.SERVER_PORT, (Integer) port);
			}
			attrsBuilder.put(DbAttributes.DB_QUERY_TEXT, AttributesUtils.getTxnInternalPropString(txn, "mongo_statement"));
		}
		attrsBuilder.put(DbAttributes.DB_NAMESPACE, dbName);
		attrsBuilder.put(DbAttributes.DB_OPERATION_NAME, dbOperation);
		attrsBuilder.put(DbAttributes.DB_COLLECTION_NAME, dbTableName);
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}
		return attrsBuilder.build();
	}

	/**
	 * Renames the span to "flavour - sub-flavour", for example "Flavor - find", when a sub-flavour
	 * exists, and contributes no attributes.
	 */
	public static Attributes getMongoDBSemanticAttributes(BaseTransaction txn, Span span) {
		if (txn.getSubFlavour() != null) {
			span.updateName(txn.getFlavor() + " - " + txn.getSubFlavour());
		}
		return Attributes.empty();
	}


	public static Attributes getMongoDBCommandSemanticAttributes(BaseTransaction txn, Span span) {
		AttributesBuilder attrsBuilder = Attributes.builder();
		String dbOperation = txn.getSubFlavour();
		String dbName = AttributesUtils.getTxnPropString(txn, "db");
		String dbTableName = AttributesUtils.getTxnInternalPropString(txn, "__txn_coll_name");
		setMongoSpanName(span, dbOperation, dbName, dbTableName);
		if (!AttributesUtils.OBFUSCATE_SEMANTIC_ATTRIBUTES) {
			attrsBuilder.put(ServerAttributes.SERVER_ADDRESS, (String) txn.getPropertyUnsafe("host_name"));
			Object port = txn.getPropertyUnsafe("port");
			if (port instanceof Integer) {
				attrsBuilder.put(ServerAttributes.SERVER_PORT, (Integer) port);
			}
			attrsBuilder.put(NetworkAttributes.NETWORK_PEER_ADDRESS, AttributesUtils.getTxnPropString(txn, "host_address"));
		}
		// Unlike the connection method, this sends the command description as query text whatever
		// the AttributesUtils flag says.
		attrsBuilder.put(DbAttributes.DB_QUERY_TEXT, txn.getDescription());
		attrsBuilder.put(DbAttributes.DB_NAMESPACE, dbName);
		attrsBuilder.put(DbAttributes.DB_OPERATION_NAME, dbOperation);
		attrsBuilder.put(DbAttributes.DB_COLLECTION_NAME, dbTableName);
		if (txn.getTrappedThrowable() != null) {
			attrsBuilder.put(ErrorAttributes.ERROR_TYPE, txn.getTrappedThrowable().getClass().getName());
		}
		return attrsBuilder.build();
	}

	/**
	 * Operation "find" with database "shop" and collection "orders" gives "find shop.orders". A
	 * collection already holding a dot, such as "shop.orders", gives the same name without
	 * repeating the database. A database alone gives "find shop", a collection alone gives "find
	 * orders", and neither gives just "find". Without an operation the span name is left
	 * unchanged.
	 */
	private static void setMongoSpanName(Span span, String dbOperation, String dbName, String dbTableName) {
		if (dbOperation == null || dbOperation.isEmpty()) {
			return;
		}
		StringBuilder spanName = new StringBuilder(dbOperation);
		if (dbName != null || dbTableName != null){
			spanName.append(' ');
		}
		// Skip the database name when the collection name is already qualified
		if (dbName != null && (dbTableName == null || dbTableName.indexOf('.') == -1)){
			spanName.append(dbName);
			if (dbTableName != null) {
				spanName.append('.');
			}
		}
		if (dbTableName != null) {
			spanName.append(dbTableName);
		}
		span.updateName(spanName.toString());
	}
}

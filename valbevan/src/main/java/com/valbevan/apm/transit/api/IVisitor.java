package com.valbevan.apm.transit.api;

/**
 * Visits the nodes of a walk, such as the children of a transaction.
 *
 * @param <T>
 *            what is visited
 * @param <R>
 *            what the visitor collects
 */
public interface IVisitor<T, R> {

	/**
	 * @return false to stop the walk below the visited node
	 */
	boolean visit(T visited);
}

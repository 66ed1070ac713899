package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

public interface ITransactionRenderer
{
	/**
	 * Get a list entry representation of a render page. This page can be
	 * used to obtain the parent and detailed page of the data.
	 */
	ITransactionListEntry asList(BaseTransaction txn, Map transitDetailedOptions);

	/**
	 * Get the pages for the transaction.
	 */
	List<ITransactionPage> asPages(BaseTransaction txn, Map transitDetailedOptions);

	/**
	 * adminUserAccessOnly controls which columns are returned.
	 */
	IColumns getRowColumns(boolean adminUserAccessOnly);
	IColumns getDetailedRowColumns(boolean adminUserAccessOnly, boolean showDetails);

	interface ITransactionPage
	{
		Object getPage();
	}

	interface ITransactionListEntry
	{
		Object getRow();

		Object getDetailedRow();
	}

	interface IColumns
	{
		/**
		 * The headers and widths arrays are expected to be parallel, one width per header.
		 */
		String[] getHeaders();
		double[] getWidths();
	}
}

package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewData;

/**
 * Rows of the instance list, each call sorted and filtered by the given InstanceViewConfig
 * criteria.
 */
public interface InstanceViewData extends ViewData {

	/**
	 * Returns the heap totals row.
	 */
	public DataObject getTotals();
	
	/**
	 * Returns all the rows in the view.
	 */
	public DataObject[] getRows(int criteria);
	
    /**
     * Returns the subset of rows that match this filter.
     */
    public DataObject[] getRows(int criteria, String rowFilter);
}

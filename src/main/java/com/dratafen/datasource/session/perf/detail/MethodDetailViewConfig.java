package com.dratafen.datasource.session.perf.detail;

import com.dratafen.datasource.session.perf.PerfData;
import com.dratafen.datasource.session.view.ViewConfig;
import com.dratafen.datasource.util.Categories;

/**
 * Configures a method detail view: for a selected method, the calling-context tree above the
 * method occurrences (cct parents) and below the method occurrences (cct children).
 * 
 * @see ViewConfig
 * 
 */
@Deprecated
public interface MethodDetailViewConfig extends ViewConfig
{
	/**
	 * Returns the categories set on the current view config.
	 * 
	 * @return Categories
	 */
	public Categories getCategories();

	/**
	 * Method for specifying the number of top nodes to show from both the parent tree, and the
	 * children tree, each sorted by its own criteria.
	 * 
	 * @param parentNumTopNodes int
	 * @param parentCriteria Criteria (see PerfData)
	 * @param childNumTopNodes int
	 * @param childCriteria Criteria (see PerfData)
	 */
	public void setNumTopGraphNodes(int parentNumTopNodes, PerfData.Criteria parentCriteria, int childNumTopNodes, PerfData.Criteria childCriteria);

}

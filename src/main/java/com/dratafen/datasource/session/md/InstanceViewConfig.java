package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.view.ViewConfig;
import com.dratafen.datasource.util.ClassMethodMatcher;

/**
 * View config for the instance list. getCriteria returns one of the CRITERIA_ constants below,
 * which pair an instance count with a byte total for heap, use case and dead data.
 */
public interface InstanceViewConfig extends ViewConfig {

	/** List objects by heap instances */
	public static final int CRITERIA_HEAP_COUNT = 1;
	
	/** List objects by bytes occupied in the heap */
	public static final int CRITERIA_HEAP_MEM = 2;
	
	/** List objects by useCase instances */
	public static final int CRITERIA_USECASE_COUNT = 3;
	
	/** List objects by bytes ocuupied in use cases */
	public static final int CRITERIA_USECASE_MEM = 4;
	
	/** List objects by object instances that became garbage in the use case */
	public static final int CRITERIA_DEAD_COUNT = 5;

	/** List objects by bytes occupied that became garbage in the use case */
	public static final int CRITERIA_DEAD_MEM = 6;

	/**
	 * Returns the criteria used to sort & filter the instances list.
	 */
	public int getCriteria();

	
	/**
	 * Returns the class method matcher used to filter instances.
	 */
	public ClassMethodMatcher getMatcher();
	
}

package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.Groupable;

/**
 * One row of the instance list. It holds three count and byte pairs: live in the use case, dead in
 * the use case, and present in the heap. These match the CRITERIA_ pairs in InstanceViewConfig,
 * and each has a has...Data flag.
 */
public interface InstanceViewDataObject extends DataObject, Groupable {

	/**
	 * True if the data object has source information.
	 */
	public boolean hasSource();
	
	/**
	 * Returns the source of this data object.
	 */
	public String getSource();

	
	/**
	 * True if the instance has any use case data
	 */
	public boolean hasUseCaseData();
	
	/**
	 * True if the instance has any dead data
	 */
	public boolean hasDeadData();
	
	/**
	 * True if the instance has any heap data
	 */
	public boolean hasHeapData();
	
	
	/**
	 * Returns the number of instances that were picked up
	 * during the useCase period and remained alive.
	 */
	public long getLiveCount();
	
	/**
	 * Returns the number of bytes of instance objects
	 * that were picked up during the useCase period and remained alive.
	 */
	public long getLiveBytes();
	

	/**
	 * Returns the number of instances that became totally unreachable
	 * during the use case.
	 */
	public long getDeadCount();

	/**
	 * Return the number of bytes of instance objects
	 * that became totally unreachable during the use case.
	 */
	public long getDeadBytes();
	
	
	/**
	 * Returns the number of instances that existed in the heap.
	 */
	public long getHeapCount();
	
	/**
	 * Returns the number of bytes of instances that existed in the heap.
	 */
	public long getHeapBytes();
	
	/**
	 * Returns the criteria used to sort & filter data object instances
	 */
	public int getCriteria();
	
	    
    /**
     * Returns the matcher to use when this instance is expanded.
     */
    public ClassMethodMatcher getMatcher();
    
}

package com.dratafen.datasource.session.md;

import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.ClassMethodMatcher;

/**
 * An in memory runtime session for mem share.
 * 
 */
public interface MDRuntimeSession {

	/**
	 * Building runs resetClassData, then addClassInfo and addClassData for each class, then
	 * finishedClassData. Both add methods identify the class by a classId.
	 */
	public ClassMethodMatcher getDefaultMatcher();
	
	/**
	 * Returns the default instance view config.
	 */
	public InstanceViewConfig getInstanceViewConfig(ClassMethodMatcher matcher, int criteria, Categories categories);
	
	/**
	 * Returns a copy of the view config with the specified criteria applied.
	 */
	public InstanceViewConfig getInstanceViewConfig(InstanceViewConfig viewConfig);
	
	/**
	 * Returns a view builder that can create the InstanceViewConfig that is based on view config. 
	 */
	public InstanceViewBuilder getInstanceViewBuilder(InstanceViewConfig viewConfig);
	

    //
    // Session Building Methods
    //
	

	/**
	 * Called before adding class data
	 */
	public void resetClassData();
	
	/**
	 * A class found in the session.
	 */
	public void addClassInfo(long classId, String name, String superClassName);
	
	/**
	 * Heap data for a particular class 
	 */
	public void addClassData(long classId, 
			long useLive, long useLiveBytes, 
			long useKill, long useKillBytes,
			long heapLive, long heapLiveBytes);
	
	
	/**
	 * Called after adding class data
	 */
	public void finishedClassData();
}

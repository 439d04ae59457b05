package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.sections.md.ClassInfo;
import com.dratafen.datasource.sections.md.ConstructorCallInfo_1;
import com.dratafen.datasource.sections.md.SimpleClassInfo_1;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongArrayList;
import gnu.trove.TLongHashSet;
import gnu.trove.TLongLongHashMap;
import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;
import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectLongHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClassInspector {
	
	static final String ENGINE_CLASS_NAME = "com.dratafen.engine.bci.Default";
	
    static final String UNKNOWN_CLASS_NAME = "<Unknown Class>";
    static final String UNKNOWN_METHOD_NAME = "<Unknown Method>";
    static final String UNKNOWN_CLASS_FILTER_NAME = "<Unknown.Class>";
    static final String UNKNOWN_METHOD_SIG = "()V";
    static final String UNKNOWN_FIELD_NAME = "<field name not found>";
    static final String UNKNOWN_FIELD_SIG = "--";
    private static final String INIT_METHOD_NAME = "<init>";
    
    static final String BOOLEAN_ARRAY_NAME = "boolean [ ]";
    static final String BYTE_ARRAY_NAME = "byte [ ]";
    static final String CHAR_ARRAY_NAME = "char [ ]";
    static final String SHORT_ARRAY_NAME = "short [ ]";
    static final String INT_ARRAY_NAME = "int [ ]";
    static final String LONG_ARRAY_NAME = "long [ ]";
    static final String FLOAT_ARRAY_NAME = "float [ ]";
    static final String DOUBLE_ARRAY_NAME = "double [ ]";
    static final String OBJECT_ARRAY_NAME = "object [ ]";
    static final String PRIM_ARRAY_NAME = "primitive [ ]";

    
    static final String UNKNOWN_ROOT_NAME = "<root> Other";
    static final String JNI_GLOBAL_ROOT_NAME = "<root> JNI Global";
    static final String JNI_LOCAL_ROOT_NAME = "<root> JNI Local";
    static final String JAVA_FRAME_ROOT_NAME = "<root> Java Frame";
    static final String NATIVE_STACK_ROOT_NAME = "<root> Native Stack";
    static final String STICKY_CLASS_ROOT_NAME = "<root> Sticky Class";
    static final String THREAD_BLOCK_ROOT_NAME = "<root> Thread Block";
    static final String MONITOR_USED_ROOT_NAME = "<root> Monitor Used";
    static final String CLASS_DUMP_NAME = "<Statics>";
    static final String CLASS_DUMP_FILTER_NAME = "<Statics.Filter>";

    
    // Mapping of array class names reported by the engine to the
    // internal class type.
    private static TObjectIntHashMap sEngineNameToTypeMap = new TObjectIntHashMap();
    static {
    	// Keys must stay in step with sTypeToDisplayNameMap, and no type code may be 0, because 0
    	// is how a missing name reads back.
    	sEngineNameToTypeMap.put("boolean[]", 36);
    	sEngineNameToTypeMap.put("byte[]", 37);
    	sEngineNameToTypeMap.put("char[]", 38);
    	sEngineNameToTypeMap.put("short[]", 39);
    	sEngineNameToTypeMap.put("int[]", 40);
    	sEngineNameToTypeMap.put("long[]", 41);
    	sEngineNameToTypeMap.put("float[]", 48);
    	sEngineNameToTypeMap.put("double[]", 49);
    	sEngineNameToTypeMap.put("Total Object[]", 34);
    	sEngineNameToTypeMap.put("primitive []", 35);
    }
    
    // Mapping of the display names of array classes to the internal class type.
    private static TObjectIntHashMap sDisplayNameToTypeMap = new TObjectIntHashMap();
    static {
    	sDisplayNameToTypeMap.put(BOOLEAN_ARRAY_NAME, 36);
        sDisplayNameToTypeMap.put(BYTE_ARRAY_NAME, 37);
        sDisplayNameToTypeMap.put(CHAR_ARRAY_NAME, 38);
        sDisplayNameToTypeMap.put(SHORT_ARRAY_NAME, 39);
        sDisplayNameToTypeMap.put(INT_ARRAY_NAME, 40);
        sDisplayNameToTypeMap.put(LONG_ARRAY_NAME, 41);
        sDisplayNameToTypeMap.put(FLOAT_ARRAY_NAME, 48);
        sDisplayNameToTypeMap.put(DOUBLE_ARRAY_NAME, 49);
        sDisplayNameToTypeMap.put(OBJECT_ARRAY_NAME, 34);
        sDisplayNameToTypeMap.put(PRIM_ARRAY_NAME, 35);
    }
    
    // Mapping of internal class types to their display name
    static private TIntObjectHashMap sTypeToDisplayNameMap = new TIntObjectHashMap(Hashing.intHashingStrategy());
    static {
    	sTypeToDisplayNameMap.put(36, BOOLEAN_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(37, BYTE_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(38, CHAR_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(39, SHORT_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(40, INT_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(41, LONG_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(48, FLOAT_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(49, DOUBLE_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(34, OBJECT_ARRAY_NAME);
    	sTypeToDisplayNameMap.put(35, PRIM_ARRAY_NAME);
    	
    	sTypeToDisplayNameMap.put(255, UNKNOWN_ROOT_NAME);
    	sTypeToDisplayNameMap.put(1, JNI_GLOBAL_ROOT_NAME);
    	sTypeToDisplayNameMap.put(2, JNI_LOCAL_ROOT_NAME);
    	sTypeToDisplayNameMap.put(3, JAVA_FRAME_ROOT_NAME);
    	sTypeToDisplayNameMap.put(4, NATIVE_STACK_ROOT_NAME);
    	sTypeToDisplayNameMap.put(5, STICKY_CLASS_ROOT_NAME);
    	sTypeToDisplayNameMap.put(6, THREAD_BLOCK_ROOT_NAME);
    	sTypeToDisplayNameMap.put(7, MONITOR_USED_ROOT_NAME);
    }
    
    
	private TLongHashSet        mRoots;
	private TObjectLongHashMap  mPkgMap;
	private TLongObjectHashMap  mPkgNames;
	private TLongObjectHashMap  mClassMap;
	private TLongObjectHashMap  mMethodMap;
	private TLongObjectHashMap  mFieldMap;
	
	private boolean				mSupportsFieldNames;
	private boolean				mSupportsMethodNames;
	private boolean             mSupportsConstructorInfo;
	private ClassMatcher mClassMatcher;
	
	private TLongLongHashMap    mArrayIDMap;
	
	private long[]              mTypeToIDMapper;
	
	private ClassRecord         mUnknownClass;
	private long				mUnknownClassID;
	private long				mUnknownMethodID;
	private long				mUnknownFieldID;
	private long                mObjectInitID;
	private long                mDrataFenEngineClassID;
	private long                mJavaLangClassID;
	private ClassInspector()
	{
		mRoots        = new TLongHashSet(Hashing.longHashingStrategy());
		mPkgMap       = new TObjectLongHashMap();
		mPkgNames     = new TLongObjectHashMap(Hashing.longHashingStrategy());
		mClassMap     = new TLongObjectHashMap(Hashing.longHashingStrategy());
		mMethodMap    = new TLongObjectHashMap(Hashing.longHashingStrategy());
		mFieldMap     = new TLongObjectHashMap(Hashing.longHashingStrategy());
		mClassMatcher = new ClassMatcher();
		mArrayIDMap   = new TLongLongHashMap(Hashing.longHashingStrategy());
		mTypeToIDMapper = new long[256];
		
		buildUnknownClass();
	}
	
	public ClassInspector(SimpleClassInfo_1 sci)
	{
		this();
		
		//Simple class info has no method or field info
		mSupportsFieldNames = false;
		mSupportsMethodNames = false;
		
		buildArrayClasses();
		addTypedClass(32, CLASS_DUMP_NAME, CLASS_DUMP_FILTER_NAME);
		
		sci.toFirstRecord();
		while(sci.hasNextRecord()) {
		    sci.nextRecord();
		    long dratafenID = sci.getClassID();
		    String className = sci.getClassName();
		    if(className.startsWith("[")) { //$NON-NLS-1$
		        if(className.endsWith(";")) { //$NON-NLS-1$
		        	// Example: "[[Ljava.lang.String;" counts 2 brackets, keeps "java.lang.String"
		        	// between the 'L' and the ';', and becomes "java.lang.String [ ] [ ]".
		        	int cardinality = 0;
		        	while(className.charAt(cardinality++) == '[');
		        	cardinality--;
		        	StringBuffer buffer = new StringBuffer();
		        	buffer.append(className.substring(cardinality + 1, className.length() - 1));
		        	for(int i = 0; i < cardinality; i++)
		        		buffer.append(" [ ]"); //$NON-NLS-1$
		        	className = buffer.toString();		        	
		        }
		        //Arrays without a trailing ';', such as primitive arrays
		        else if(className.matches("^\\[+L?\\S+$")) { //$NON-NLS-1$
		        	// Example: "[[I" counts 2 brackets, keeps "I" and becomes "I [ ] [ ]".
		        	int cardinality = 0;
		        	while(className.charAt(cardinality++) == '[');
		        	cardinality--;
		        	StringBuffer buffer = new StringBuffer();
		        	buffer.append(className.substring(cardinality, className.length()));
		        	for(int i = 0; i < cardinality; i++)
		        		buffer.append(" [ ]"); //$NON-NLS-1$
		        	className = buffer.toString();		        	
		        }
		        else
		            className = className.substring(1);
		    }
		    
		    while(className.startsWith("[")) { //$NON-NLS-1$
		    	className = className.substring(1) + "[ ]"; //$NON-NLS-1$
		    }
		    
		    int type = 33;
		    // Converted array names end in "]", so they get 34.
		    if(className.endsWith("]")) //$NON-NLS-1$
		    	type = 34;
		    if(className.equals("java.lang.Class")) //$NON-NLS-1$
		    	mJavaLangClassID = dratafenID;
    		
		    ClassRecord cr = new ClassRecord(className, getPackageID(dratafenID, className), type);
		    mClassMap.put(dratafenID, cr);
		    mClassMatcher.add(className, dratafenID);
		}
		
		buildRoots();
		buildArrayClasses();
	}
	
	public ClassInspector(ClassInfo classInfo) {
		this();
		mSupportsFieldNames = true;
		mSupportsMethodNames = true;
		classInfo.toFirstRecord();
		while(classInfo.hasNextRecord()) {
			classInfo.nextRecord();
			createMapping(classInfo);
		}
		
		buildRoots();
		buildArrayClasses();
	}
	
	public ClassInspector(ClassInfo classInfo, ConstructorCallInfo_1 ctorInfo) {
		this(classInfo);
		// With no constructor data the inspector behaves like the ClassInfo-only one and
		// hasConstructorInfo stays false.
		if (ctorInfo == null) {
			return;
		}
		mSupportsConstructorInfo = true;
		HashMap<String, TLongLongHashMap> nameLoaderMap = buildCtorMaps();
		ctorInfo.toFirstRecord();
		while (ctorInfo.hasNextRecord()) {
			ctorInfo.nextRecord();
			mergeCtorInfo(ctorInfo, nameLoaderMap);
		}

		// Make sure the <init> of java.lang.Object has a constructor
		// definition, even if it is empty.
		MethodRecord init = (MethodRecord)mMethodMap.get(mObjectInitID);
		// An empty array marks "known, makes no calls", as distinct from null, which means nothing
		// is known.
		if (init != null && init.mCtorInfo == null) {
			init.mCtorInfo = new ConstructorInfo[0];
		}
		
		// We no longer need any of the temporary constructor maps.
		TLongObjectIterator i = mClassMap.iterator();
		while (i.hasNext()) {
			i.advance();
			ClassRecord clazz = (ClassRecord)i.value();
			clazz.mCtorMap = null;
		}
	}
	
	/**
	 * Classes that cannot be resolved are skipped, so their constructors keep null constructor
	 * info.
	 */
	private void mergeCtorInfo(ConstructorCallInfo_1 ctorInfo, HashMap<String, TLongLongHashMap> nameLoaderMap) {
		String name = ctorInfo.getClassName();
		long loaderID = ctorInfo.getClassLoaderID();
		ClassRecord clazz = findByNameLoader(name, loaderID, ctorInfo, nameLoaderMap);
		if (clazz == null) {
			return;
		}
		ConstructorCallInfo_1.ConstructorRecord[] ctors = ctorInfo.getConstructorRecords();
		for (int i = 0; i < ctors.length; i++) {
			String sig = ctors[i].getSignature();
			ConstructorCallInfo_1.ConstructorCallRecord[] calls = ctors[i].getCalls();

			// Trove returns 0 for a signature that is not in the map, and only the assert guards
			// against it.
			long ctorID = clazz.mCtorMap.get(sig);
			assert(ctorID != 0);
			
			ConstructorInfo[] info = new ConstructorInfo[calls.length];
			for (int j = 0; j < calls.length; j++) {
				String calledName = calls[j].getClassName();
				String calledSig = calls[j].getSignature();
				byte flags = calls[j].getFlags();
				// The called class is looked up under the caller's loader ID, not under a loader
				// of its own.
				ClassRecord calledClass = findByNameLoader(calledName, loaderID, ctorInfo, nameLoaderMap);
				// Calls whose class cannot be resolved point at the unknown method and unknown
				// class.
				long calledCtorID = mUnknownMethodID;
				long calledClassID = mUnknownClassID;
				if (calledClass != null) {
					calledCtorID = calledClass.mCtorMap.get(calledSig);
					assert(calledCtorID != 0);
					MethodRecord calledCtor = (MethodRecord)mMethodMap.get(calledCtorID);
					assert(calledCtor != null);
					if (calledCtor != null) {
						calledClassID = calledCtor.mDrataFenClassID;
					}
				}
				info[j] = new ConstructorInfo(calledClassID, calledCtorID, flags);
			}
			MethodRecord ctor = (MethodRecord)mMethodMap.get(ctorID);
			assert(ctor != null);
			ctor.mCtorInfo = info;
		}
	}
	
	/**
	 * An exact loader match wins. Otherwise a name with a single record is used only when the
	 * requested or recorded loader ID is 0, so 0 acts as a wildcard. A name with several records
	 * and no exact match gives null.
	 */
	private ClassRecord findByNameLoader(String name, long loaderID, ConstructorCallInfo_1 ctorInfo, HashMap<String, TLongLongHashMap> nameLoaderMap) {
		ClassRecord clazz = null;
		TLongLongHashMap loaders = nameLoaderMap.get(name);
		if (loaders != null) {
			if (loaders.contains(loaderID)) {
				clazz = (ClassRecord)mClassMap.get(loaders.get(loaderID));
			} else if (loaders.size() == 1) {
				clazz = (ClassRecord)mClassMap.get(loaders.getValues()[0]);
				if (clazz != null && loaderID != 0 && clazz.mLoaderID != 0) {
					clazz = null;
				}
			}
		}
		return clazz;
	}
	
	// Builds a mapping from class name to a hashmap from classloader to class
	// dratafen id and a constructor signature map from signature to method id
	// for the class.
	private HashMap<String, TLongLongHashMap> buildCtorMaps() {
		// The capacity is one and a half times the class count, e.g. 2000 classes give 3000.
		HashMap<String, TLongLongHashMap> nameLoaderMap = new HashMap<String, TLongLongHashMap>(mClassMap.size() * 3 / 2);
		TLongObjectIterator i = mClassMap.iterator();
		while (i.hasNext()) {
			i.advance();
			ClassRecord clazz = (ClassRecord)i.value();
			// Keys are the stored display names, which are padded for arrays, so names in the
			// constructor info only match in that form.
			String name = clazz.mClassName;
			TLongLongHashMap loaders = nameLoaderMap.get(name);
			if (loaders == null) {
				loaders = new TLongLongHashMap();
				nameLoaderMap.put(name, loaders);
			}
			// Synthetic classes are included with loader 0. When two records share a name and a
			// loader, the one iterated later wins.
			loaders.put(clazz.mLoaderID, i.key());
			
			// Build map of constructors for each class (by signature).
			TObjectLongHashMap ctors = new TObjectLongHashMap(clazz.mMethods.size());
			for (int mi = 0; mi < clazz.mMethods.size(); mi++) {
				long methodID = clazz.mMethods.get(mi);
				MethodRecord method = (MethodRecord)mMethodMap.get(methodID);
				if (method.mName.equals(INIT_METHOD_NAME)) {
					ctors.put(method.mSig, methodID);
				}
			}
			clazz.mCtorMap = ctors;
		}
		return nameLoaderMap;
	}
	
	public boolean hasMethodInfo() {
	    return mSupportsMethodNames;
	}
	
	public boolean hasFieldInfo() {
	    return mSupportsFieldNames;
	}
	
	public boolean hasConstructorInfo() {
		return mSupportsConstructorInfo;
	}

	/**
	 * Synthetic IDs start just above this seed, so the first one handed out is 0x0100000000000000.
	 * The private constructor spends the first three on the unknown class, method and field.
	 */
	private long mUnusedID = 0x00FFFFFFFFFFFFFFL;
	private long nextUnusedID()
	{
		// Synthetic IDs are handed out in sequence up to a fixed limit.
		long baseID = mUnusedID + 1;
		// The last ID ever returned is 0x0FFFFFFFFFFFFFFE. After that every request throws and
		// mUnusedID no longer moves.
		if(baseID < 0x0FFFFFFFFFFFFFFFL)
		   mUnusedID++;
		else
		    throw new RuntimeException("Insufficient ID space for classes."); //$NON-NLS-1$
		
		return mUnusedID;
	}
	
	private void buildUnknownClass()
	{
		mUnknownClassID = nextUnusedID();
		mUnknownMethodID = nextUnusedID();
		mUnknownFieldID = nextUnusedID();
		
		ClassRecord cr = new ClassRecord(UNKNOWN_CLASS_NAME, getPackageID(mUnknownClassID, UNKNOWN_CLASS_NAME), 32);
		MethodRecord mr = new MethodRecord(UNKNOWN_METHOD_NAME, UNKNOWN_METHOD_SIG, 0, 0, mUnknownClassID);
		FieldRecord fr = new FieldRecord(UNKNOWN_FIELD_NAME, UNKNOWN_FIELD_SIG);
		
		cr.addMethodID(mUnknownMethodID);
		cr.addInstanceFieldID(mUnknownFieldID);
		
		mClassMap.put(mUnknownClassID, cr);
		mMethodMap.put(mUnknownMethodID, mr);
		mFieldMap.put(mUnknownFieldID, fr);
		mClassMatcher.add(UNKNOWN_CLASS_FILTER_NAME, mUnknownClassID);
		
		mUnknownClass = cr;
	}
	
	private void buildRoots()
	{
		addTypedClass(255, UNKNOWN_ROOT_NAME);
		addTypedClass(1, JNI_GLOBAL_ROOT_NAME);
		addTypedClass(2, JNI_LOCAL_ROOT_NAME);
		addTypedClass(3, JAVA_FRAME_ROOT_NAME);
		addTypedClass(4, NATIVE_STACK_ROOT_NAME);
		addTypedClass(5, STICKY_CLASS_ROOT_NAME);
		addTypedClass(6, THREAD_BLOCK_ROOT_NAME);
		addTypedClass(7, MONITOR_USED_ROOT_NAME);
		addTypedClass(32, CLASS_DUMP_NAME, CLASS_DUMP_FILTER_NAME);
		// The statics class (32) is built with the roots but is not itself a root.
		mRoots.add(mTypeToIDMapper[255]);
		mRoots.add(mTypeToIDMapper[1]);
		mRoots.add(mTypeToIDMapper[2]);
		mRoots.add(mTypeToIDMapper[3]);
		mRoots.add(mTypeToIDMapper[4]);
		mRoots.add(mTypeToIDMapper[5]);
		mRoots.add(mTypeToIDMapper[6]);
		mRoots.add(mTypeToIDMapper[7]);
	}
	
	boolean isRoot(long id)
	{
		return mRoots.contains(id);
	}
			
	private void buildArrayClasses()
	{
		addTypedClass(36, BOOLEAN_ARRAY_NAME);
		addTypedClass(37, BYTE_ARRAY_NAME);
		addTypedClass(38, CHAR_ARRAY_NAME);
		addTypedClass(39, SHORT_ARRAY_NAME);
		addTypedClass(40, INT_ARRAY_NAME);
		addTypedClass(41, LONG_ARRAY_NAME);
		addTypedClass(48, FLOAT_ARRAY_NAME);
		addTypedClass(49, DOUBLE_ARRAY_NAME);
		addTypedClass(34, OBJECT_ARRAY_NAME);
		addTypedClass(35, PRIM_ARRAY_NAME);
	}
	
	private String padArrayName(String name) {
		return name.replace("[]", " [ ]"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	// Builds an "array" class for a primitive type
	void buildArrayClass(int type, long dratafenID)
	{
		String name = (String)sTypeToDisplayNameMap.get(type);
		addTypedClass(type, name, name, dratafenID);
	}
	
	// Build an "array" class with the given ID for the engine's array name.
	void buildArrayClass(long dratafenID, String name)
	{
		// Known engine array names get their typed class under the given ID;
		// any other name gets a new array class.
		int type = sEngineNameToTypeMap.get(name);
		// Trove returns 0 for an absent name and no type code here is 0, so 0 means the name is
		// not a known engine array name.
		if(type != 0) {
			name = (String)sTypeToDisplayNameMap.get(type);
			// This replaces the type's entry in mTypeToIDMapper with the engine's ID.
			addTypedClass(type, name, name, dratafenID);
		}
		else {
			// The display name is padded, while the matcher and the package lookup use the raw
			// name. "java.lang.String[]" becomes "java.lang.String [ ]" in package "java.lang".
			ClassRecord cr = new ClassRecord(padArrayName(name), getPackageID(dratafenID, name), 34);
			mClassMap.put(dratafenID, cr);
			mClassMatcher.add(name, dratafenID);
		}
	}
	
	// Build an "array" class for an array of objects from the class ID
	// of the object type.
	void buildArrayClassForBaseClass(long elementClassID)
	{
		ClassRecord cr = (ClassRecord)mClassMap.get(elementClassID);
		String name = cr.mClassName + " [ ]"; //$NON-NLS-1$
		// Calling this twice for one element class creates a second array class and repoints
		// mArrayIDMap at it.
		long arrayID = nextUnusedID();
		cr = new ClassRecord(name, getPackageID(arrayID, name), 34);
		
		mClassMap.put(arrayID, cr);
		mClassMatcher.add(name, arrayID);
		mArrayIDMap.put(elementClassID, arrayID);
	}
	
	long getObjectInitID() {
	    // The value stays 0 when java.lang.Object's no-arg <init> was never read, which is always
	    // the case for an inspector built from SimpleClassInfo.
	    if(mObjectInitID == 0) 
	        return mUnknownMethodID;
	    
	    return mObjectInitID;
	}
	
	boolean isDrataFenMethodID(long id) {
		// mDrataFenEngineClassID stays 0 when ENGINE_CLASS_NAME was never mapped.
		long clazz = getMethodClassID(id);
	    return clazz == mDrataFenEngineClassID;
	}
	
	long getArrayClassID(long elementClassID)
	{
		long arrayID = mArrayIDMap.get(elementClassID);
		// 0 means buildArrayClassForBaseClass was never called for this element class.
		if(arrayID == 0)
		  throw new RuntimeException("Expecting array class ID for element class: " + elementClassID); //$NON-NLS-1$
		
		return arrayID;
	}
	
	int getType(long dratafenID)
	{
		return ((ClassRecord)mClassMap.get(dratafenID)).mType;
	}
	
	long getUnknownClassID()
	{
		return mUnknownClassID;
	}
	
	long getUnknownMethodID()
	{
		return mUnknownMethodID;
	}
	
	String getNameForType(int type)
	{
		// type must be 0–255, and a type never added has ID 0.
		assert(mTypeToIDMapper[type] != 0);
		return getName(mTypeToIDMapper[type]);
	}
	
	long getClassIDForType(int type)
	{
		assert(mTypeToIDMapper[type] != 0);
		return mTypeToIDMapper[type];
	}
	
	private void addTypedClass(int typeValue, String className)
	{
	    addTypedClass(typeValue, className, className);
	}
	
	private void addTypedClass(int typeValue, String className, String filterName)
	{
		addTypedClass(typeValue, className, filterName, nextUnusedID());
	}
	private void addTypedClass(int typeValue, String className, String filterName, long classID)
	{
	    ClassRecord cr = new ClassRecord(className, getPackageID(classID, className), typeValue);
	    mClassMap.put(classID, cr);
	    mClassMatcher.add(filterName, classID);
	    // The table has 256 slots, so typeValue must be 0–255. A later call for the same type
	    // replaces the ID.
	    mTypeToIDMapper[typeValue] = classID;
	}
	
	int getInternalTypeForClass(long classID)
	{
		return ((ClassRecord)mClassMap.get(classID)).mType;
	}
	
	// Gets the external type for a class: object array, primitive array or object.
	int getExternalTypeForClass(long classID)
	{
		// The check compares IDs only. IDs aliased by guaranteeClassExists(long) pass it and fall
		// through to 33, because the unknown record has type 32.
		if(classID == mUnknownClassID)
		  throw new RuntimeException("Unknown classes should not be present in use case info."); //$NON-NLS-1$
		
		ClassRecord cr = (ClassRecord)mClassMap.get(classID);
		switch(cr.mType)
		{
		// The eight primitive array types collapse to 35, object arrays stay 34, and everything
		// else, roots and statics included, reports 33.
		case 35:
		    return 35;
		case 34:
			return 34;
		
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 48:
		case 49: 
			return 35;
		}
		
		return 33;
	}
	
	// Ensures that the instance field count for a class is correct. If not
	// pads with default field IDs.
	void guaranteeFieldCount(long classID, int fieldCount)
	{
		ClassRecord cr = (ClassRecord)mClassMap.get(classID);
		// Padding only adds entries. A class that already has more instance fields than fieldCount
		// is left unchanged.
		if(cr.mInstanceFields.size() != fieldCount)
		    cr.padInstanceFields(mUnknownFieldID, fieldCount);
	}
	
	// Ensure that an object class actually has an instance size. If we do not
	// have one, set it. java.lang.Class is skipped.
	void guaranteeInstanceSize(long classID, long instanceSize)
	{
		if(classID == mJavaLangClassID)
		  return;
		ClassRecord cr = (ClassRecord)mClassMap.get(classID);
		// Only plain object classes without a size are filled in. The unknown record has type 32,
		// so aliased IDs are never sized.
		if(cr.mInstanceSize == 0 && cr.mType == 33)
			cr.mInstanceSize = instanceSize;
	}

	// Ensures that a class with the given ID exists. If not the ID is
	// mapped to the unknown class.
	void guaranteeClassExists(long classID)
	{
		if(mClassMap.contains(classID))
		  return;
		// Every ID mapped here shares the single unknown record. guaranteeFieldCount on any of
		// them pads that shared record for all of them. They are not added to the matcher, so
		// matchClasses never returns them.
		mClassMap.put(classID, mUnknownClass);
	}
	
	// Ensures that a class with the given ID exists. If not a class is
	// created with the given name.
	void guaranteeClassExists(long classID, String name)
	{
		if(mClassMap.contains(classID))
		  return;
		
		// Unlike buildArrayClass, the type is always 33. The package comes from the raw name.
		ClassRecord cr = new ClassRecord(padArrayName(name), getPackageID(classID, name), 33);
		mClassMap.put(classID, cr);
		mClassMatcher.add(name, classID);
	}
	
	private long createMapping(ClassInfo classInfo)
	{
		long dratafenClassID = classInfo.getClassDrataFenID();
		
		// If we have already mapped this class skip to next class.
		if(mClassMap.containsKey(dratafenClassID))
		    return dratafenClassID;
		
		// Remember the class record offset so we can return to it after
		// mapping the interfaces and superclass.
		long classOffset = classInfo.getClassRecordOffset();
		
		String className = classInfo.getClassName();		
		String sourceFileName = classInfo.getSourceFileName();
		long loaderID = classInfo.getClassLoaderDrataFenID();
		long superOffset = classInfo.getSuperClassOffset();
		long instanceSize = classInfo.getClassInstanceSize();
		int interfaceCount = classInfo.getClassInterfaceCount();
		int methodCount = classInfo.getClassMethodCount();
		int staticFieldCount = classInfo.getClassStaticFieldCount();
		int instanceFieldCount = classInfo.getClassInstanceFieldCount();
		
		// A class without a superclass that is neither java.lang.Object nor
		// an array gets a faked parent.
		boolean fakingParent = false;
		if(superOffset == 0 && !className.equals("java.lang.Object") && className.indexOf("[") == -1) //$NON-NLS-1$ //$NON-NLS-2$
		{
		    fakingParent = true;
		}

		// Grab the offsets for the interfaces before mapping them, since
		// mapping moves the class info to other records.
		long[] interfaces = new long[interfaceCount];
		for(int i = 0; i < interfaces.length; i++)
		{
		    classInfo.nextInterface();
		    interfaces[i] = classInfo.getInterfaceOffset(); 
		}
		
		
		// Map the interfaces first
		for(int i = 0; i < interfaces.length; i++)
        {
            if(interfaces[i] != 0)
            {
            	classInfo.toClassRecord(interfaces[i]);
            	// From here interfaces[i] holds the interface's class ID rather than its offset,
            	// and the padding loop below reads it as an ID. Entries with offset 0 stay 0 and
            	// are skipped there.
            	interfaces[i] = createMapping(classInfo);
            }
        }
		
		// Now if we have not yet mapped the superclass, we need to map it.
		long superID = 0;
		// The superclass must be mapped before addSuperFields below reads its record.
		if(superOffset != 0)
		{
			classInfo.toClassRecord(superOffset);
			superID = createMapping(classInfo);
		}
		
		// A faked parent is the unknown class.
		if(fakingParent)
		{	
			// A faked parent makes superID the unknown class, which the super-field step skips, so
			// such a class carries only its own fields.
			superID = mUnknownClassID;
		}
		
		// If we are mapping java.lang.Object methods make sure we note this to later playback method calls into the constructor.
		boolean javaLangObject = false;
		if(className.equals("java.lang.Object")) //$NON-NLS-1$
		{
		    javaLangObject = true;
		}
		
		// java.lang.Throwable gets an extra padding field in the JVMTI field indexes.
		boolean javaLangThrowable = false;
		if(className.equals("java.lang.Throwable")) //$NON-NLS-1$
		{
		    javaLangThrowable = true;
		}
		
		// Remember java.lang.Class and give it no instance size.
		if(className.equals("java.lang.Class")) //$NON-NLS-1$
		{
		    mJavaLangClassID = dratafenClassID;
			// guaranteeInstanceSize also skips java.lang.Class, so its size stays 0.
			instanceSize = 0;
		}
		
		if(className.indexOf("[") != -1) { //$NON-NLS-1$
			instanceSize = 0;
		}
		
		// Create the class record and remember our DRATAFEN engine class.
		ClassRecord cr = new ClassRecord(padArrayName(className), getPackageID(dratafenClassID, className), loaderID, superID, sourceFileName, instanceSize, methodCount, staticFieldCount, instanceFieldCount, fakingParent);
		// The record is mapped before methods and fields are read, and a class reached again
		// through another subclass or interface returns early at the top. The matcher gets the raw
		// name while the record holds the padded one, e.g. "Foo[]" against "Foo [ ]".
		mClassMap.put(dratafenClassID, cr);
		mClassMatcher.add(className, dratafenClassID);
		if(className.equals(ENGINE_CLASS_NAME)) {
			mDrataFenEngineClassID = dratafenClassID;
		}
		
		// Return to this class's record.
		classInfo.toClassRecord(classOffset);
		
		
		// Map methods for class
		if(methodCount > 0)
		{
			for(int i = 0; i < methodCount; i++)
			{
				// Advance to method data and extract method name/signature and dratafen ID.
				classInfo.nextMethod();
				long dratafenMethodID = classInfo.getMethodDrataFenID();
	
				String methodName = classInfo.getMethodName();
				String methodSig = classInfo.getMethodSignature();
				
				if(javaLangObject)
				{
				    // "()V" arrives through UNKNOWN_METHOD_SIG. The two must stay equal or
				    // java.lang.Object's no-arg constructor is never found.
				    if(methodName.equals(INIT_METHOD_NAME) && methodSig.equals(UNKNOWN_METHOD_SIG)) {
				        mObjectInitID = dratafenMethodID;
				    }
				}
				
				MethodRecord mr = new MethodRecord(methodName, methodSig, classInfo.getMethodStartingLine(), classInfo.getMethodEndingLine(), dratafenClassID);
					
				cr.addMethodID(dratafenMethodID);
				mMethodMap.put(dratafenMethodID, mr);
			}
		}
		
		
		// Map fields for class,
		int fieldCount = staticFieldCount + instanceFieldCount;
		if(fieldCount > 0)
		{				
			for(int i = 0; i < fieldCount; i++)
			{
				// Advance to field data and extract signature and dratafen ID.
				classInfo.nextField();
				long dratafenFieldID = classInfo.getFieldDrataFenID();
				
				String fieldSig = classInfo.getFieldSignature();
				
				// Only reference fields are recorded; primitive fields only
				// pad the JVMTI indexes.
				if(fieldSig.startsWith("L") || fieldSig.startsWith("[")) { //$NON-NLS-1$ //$NON-NLS-2$
					FieldRecord fr = new FieldRecord(classInfo.getFieldName(), fieldSig);
					mFieldMap.put(dratafenFieldID, fr);
					
					if(classInfo.isFieldStatic())
						cr.addStaticFieldID(dratafenFieldID);
					else
						cr.addInstanceFieldID(dratafenFieldID);
				}
				else {
					// A 0 entry resolves to UNKNOWN_FIELD_NAME in getJvmtiIndexedFieldName.
					cr.padJvmtiFieldIndex();
				}
			}
		}
		
		// If there is a superclass we want to "pre-map" the fields for the superclass.
		if(superID != 0 && superID != mUnknownClassID)
		{
			ClassRecord superCR = (ClassRecord)mClassMap.get(superID);
			cr.addSuperFields(superCR.mInstanceFields, superCR.mJvmtiIndexedFields);
			
			// If the superclass was faking its parent we need to make sure we mark
			// this class as faking its parent as well.
			if(superCR.mFakedParent)
			    cr.fakeParent();
		}
		
		// Pad the JVMTI indexes by the JVMTI indexed fields of each interface.
		int paddingFields = 0;
		// The JVMTI list ends up as interface padding zeros, then the superclass list, then this
		// class's own fields in declaration order. Example: two interfaces with 1 and 2 indexed
		// fields, a superclass list of 3 and two own fields give 3 + 3 + 2 = 8 entries, with the
		// own fields at 6 and 7. This holds only because own fields are appended before the two
		// front inserts, so moving these steps changes every index.
		for(int i = 0; i < interfaces.length; i++)
		{
			if(interfaces[i] != 0)
			{
				ClassRecord iface = (ClassRecord)mClassMap.get(interfaces[i]);
				paddingFields += iface.mJvmtiIndexedFields.size();
			}
		}
		
		// java.lang.Throwable gets one additional padding field.
		if(javaLangThrowable) {
		    paddingFields += 1;
		}
		
		if(paddingFields > 0) {
			cr.padJvmtiFieldIndexes(paddingFields);
		}
		
		return dratafenClassID;
	}
	
	public boolean supportsFieldNames()
	{
		return mSupportsFieldNames;
	}
	
	public boolean supportsMethodNames()
	{
		return mSupportsMethodNames;
	}
	
	public boolean isKnownClass(long id)
	{
	    return mClassMap.contains(id);
	}
	
	public boolean isKnownMethod(long id)
	{
	    return mMethodMap.contains(id);
	}
	
	public boolean isKnownField(long id)
	{
	    return mFieldMap.contains(id);
	}
	
	/**
	 * Get the fully qualified name of a class identified by classID.
	 * @param dratafenClassID non-zero identifier.
	 * @return fully qualified class name.
	 */
	public String getClassName(long dratafenClassID)
	{
		return getName(dratafenClassID);
	}
	
	/**
	 * Get the fully-qualified name of a class identified by classID.
	 * @param dratafenClassID non-zero identifier.
	 * @return fully-qualified class name.
	 */
	public String getName(long dratafenClassID) {
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mClassName;
	}
	
	public String getPackageName(long pkgID) {
		return (String)mPkgNames.get(pkgID);
	}

	/**
	 * Get the fully-qualified package name of a class identified by classID.
	 * @param classID non-zero class ID.
	 * @return fully qualified package name.
	 */
	public String getPackage(long classID) {
		return getPackageName(getName(classID));
	}

	/**
	 * Get a package ID for the class with the given classID.
	 * @param classID non-zero class ID.
	 * @return non-zero package ID.
	 */
	public long getPackageID(long classID) {
		return ((ClassRecord)mClassMap.get(classID)).mPkgID;
	}
	
	/**
	 * Get the class ID for the superclass of a class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return non-zero superclass identifier or zero if no superclass exists.
	 */
	public long getSuperClassID(long dratafenClassID) {
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mSuperID;
	}
	
	/**
	 * Get the class source file name of a class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return source code file name.
	 */
	public String getClassSourceFile(long dratafenClassID) {
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mSourceFile;
	}
	
	/**
	 * Get the instance size of a class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return instance size or zero if unknown. 
	 */
	public long getInstanceSize(long dratafenClassID) {
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mInstanceSize;
	}
	
	/**
	 * Get the number of static fields for the class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return number of static fields.
	 */
	public int getStaticFieldCount(long dratafenClassID)
	{
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mStaticFields.size();
	}

	/**
	 * Get the number of instance fields for the class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return number of instance fields.
	 */
	public int getInstanceFieldCount(long dratafenClassID)
	{
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mInstanceFields.size();
	}
	
	/**
	 * Get the method IDs for methods present in the class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return array of method IDs.
	 */
	public long[] getMethodIDs(long dratafenClassID) {
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mMethods.toNativeArray();
	}
	
	/**
	 * Get the static field IDs for the class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return array of static field IDs.
	 */
	public long[] getStaticFieldIDs(long dratafenClassID)
	{
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mStaticFields.toNativeArray();
	}
	
	/**
	 * Get the instance field IDs for the class identified by classID.
	 * @param dratafenClassID non-zero class identifier.
	 * @return array of instance field IDs.
	 */
	public long[] getInstanceFieldIDs(long dratafenClassID)
	{
		return ((ClassRecord)mClassMap.get(dratafenClassID)).mInstanceFields.toNativeArray();
	}
	
	/**
	 * Get the method name for a method identified by the methodID.
	 * @param dratafenMethodID non-zero method identifier.
	 * @return non-zero length method name.
	 */
	public String getMethodName(long dratafenMethodID)
	{
		return ((MethodRecord)mMethodMap.get(dratafenMethodID)).mName;
	}
	
	/**
	 * Get the method signature for a method identified by the methodID.
	 * @param dratafenMethodID non-zero method identifier.
	 * @return non-zero length method signature.
	 */
	public String getMethodSignature(long dratafenMethodID)
	{
		return ((MethodRecord)mMethodMap.get(dratafenMethodID)).mSig;
	}
	
	/**
	 * Get the method start line for a method identified by the methodID.
	 * @param dratafenMethodID non-zero method identifier.
	 * @return start line number.
	 */
	public int getMethodStartLine(long dratafenMethodID)
	{
		return ((MethodRecord)mMethodMap.get(dratafenMethodID)).mStartLine;
	}
	
	/**
	 * Get the method end line for a method identified by the methodID.
	 * @param dratafenMethodID non-zero method identifier.
	 * @return end line number.
	 */
	public int getMethodEndLine(long dratafenMethodID)
	{
		return ((MethodRecord)mMethodMap.get(dratafenMethodID)).mEndLine;
	}
	
	/**
	 * Get the class ID for a method identified by the methodID.
	 * @param dratafenMethodID non-zero method identifier.
	 * @return non-zero class identifer.
	 */
	public long getMethodClassID(long dratafenMethodID)
	{
		return ((MethodRecord)mMethodMap.get(dratafenMethodID)).mDrataFenClassID;
	}
	
	/**
	 * Get the constructor call information for a method identified by methodID.
	 * @param dratafenMethodID non-zero method identifier.
	 * @return array of constructor calls, or null if none is known.
	 */
	public ConstructorInfo[] getMethodConstructorInfo(long dratafenMethodID)
	{
		return ((MethodRecord)mMethodMap.get(dratafenMethodID)).mCtorInfo;
	}
	
	/**
	 * Get the field name for a field identified by the fieldID.
	 * @param dratafenFieldID non-zero field identifier.
	 * @return non-zero length field name.
	 */
	public String getFieldName(long dratafenFieldID)
	{
		return ((FieldRecord)mFieldMap.get(dratafenFieldID)).mName;
	}
	
	/**
	 * Get the JVMTI field name for a field identified by index and class ID. The
     * JVMTI field indexes include the fields inherited from parent classes and
     * padding entries.
     * @param classID class identifier.
     * @param index index of field.
     * @return non-zero field name.
     */
    String getJvmtiIndexedFieldName(long classID, int index)
    {
        ClassRecord c = (ClassRecord)mClassMap.get(classID);
        
        // If the class has a faked parent it cannot properly support field referencing.
        if(c.mFakedParent)
            return UNKNOWN_FIELD_NAME;
        
        TLongArrayList fieldIDs = c.mJvmtiIndexedFields;
        
        if(index < 0 || index >= fieldIDs.size())
            return UNKNOWN_FIELD_NAME;
        
        long fieldID = fieldIDs.getQuick(index);
        if(fieldID == 0)
        {
            return UNKNOWN_FIELD_NAME;
        }
        else {
            return getFieldName(fieldID);
        }
    }
	
	/**
	 * Get the instance field name for a field at index for the class identified by classID.
     * @param classID non-zero class identifier.
     * @param index index of field.
     * @return non-zero field name.
	 */
	String getInstanceFieldName(long classID, int index)
	{
		TLongArrayList fieldIDs = ((ClassRecord)mClassMap.get(classID)).mInstanceFields;
		// Indexes past the end give the unknown field's name. The unknown class itself has exactly
		// one instance field.
		if(index < fieldIDs.size())
			return getFieldName(fieldIDs.getQuick(index));
		
		return getFieldName(mUnknownFieldID);
	}
	
	/**
	 * Get the static field name for a field at index for the class identified by classID.
 	 * @param classID non-zero class identifier.
	 * @param index index of field.
	 * @return non-zero field name.
	 */
	String getStaticFieldName(long classID, int index)
	{
		TLongArrayList fieldIDs = ((ClassRecord)mClassMap.get(classID)).mStaticFields;
		if(index < fieldIDs.size())
			return getFieldName(fieldIDs.getQuick(index));
		
		return getFieldName(mUnknownFieldID);
	}
	
	/**
	 * Get the field signature for a field identified by the fieldID.
	 * @param dratafenFieldID non-zero field identifier.
	 * @return non-zero length field signature.
	 */
	public String getFieldSignature(long dratafenFieldID)
	{
		return ((FieldRecord)mFieldMap.get(dratafenFieldID)).mSig;
	}
	
	String getFilterName(long dratafenClassID)
	{
	    if(dratafenClassID == mUnknownClassID)
	        return UNKNOWN_CLASS_FILTER_NAME;
	    
	    // The statics class and the unknown class report their filter names instead of their
	    // display names.
	    if(dratafenClassID == getClassIDForType(32))
	        return CLASS_DUMP_FILTER_NAME;
	    
	    return this.getName(dratafenClassID);
	}

	// Gets a list of dratafen class IDs for a list of regular expressions.
	// NOTE: This always applies the regex to the complete class name not just
	// the package part of it.
	long[] matchClasses(String[] regexp)
	{
		return mClassMatcher.getMatchingClasses(regexp);
	}
	
	// Gets a list of dratafen class IDs whose names the matcher accepts.
	long[] matchClasses(ClassMethodMatcher matcher)
	{
		return mClassMatcher.getMatchingClasses(matcher);
	}

	private static String getPackageName(String className) {
		int index = className.lastIndexOf('.');
		// Only a dot after the first character splits off a package. "java.util.Map" gives
		// "java.util", while "Map" and ".Map" both give the empty string.
		return (index > 0) ? className.substring(0, index) : ""; //$NON-NLS-1$
	}
	
	private long getPackageID(long classID, String className) {
		String packageName = getPackageName(className);
		long id = mPkgMap.get(packageName);
		// Trove returns 0 for a missing key, so 0 means the package has not been seen yet. The
		// first class seen in a package lends its own class ID as the package ID. The unknown
		// class is built first, so every dot-less name such as "<root> Other" or "boolean [ ]"
		// shares its ID for the empty package.
		if (id == 0) {
			id = classID;
			mPkgMap.put(packageName, id);
			mPkgNames.put(id, packageName);
		}
		return id;
	}
	
	// Internal class for matching class names.
	private static class ClassMatcher
	{
		ArrayList mClassNames;
		TLongArrayList mClassIDs;
		
		ClassMatcher() {
			mClassNames = new ArrayList();
			mClassIDs = new TLongArrayList();
		}
		
		private void add(String className, long classID) {
			mClassNames.add(className);
			mClassIDs.add(classID);
		}
		
		/**
		 * Each pattern must match the whole name. A class is added at most once per call, in the
		 * order classes were added, and a bad pattern throws before any matching starts.
		 */
		private long[] getMatchingClasses(String[] regexps)
		{
			Matcher[] matchers = new Matcher[regexps.length];
			for(int i = 0; i < matchers.length; i++)
			{
				matchers[i] = Pattern.compile(regexps[i]).matcher(""); //$NON-NLS-1$
			}
			
			TLongArrayList matched = new TLongArrayList();
			for(int i = 0; i < mClassNames.size(); i++)
			{
				String className = (String)mClassNames.get(i);
				for(int j = 0; j < matchers.length; j++)
				{
					// Stopping at the first matching pattern keeps one entry from being added
					// twice.
					if(matchers[j].reset(className).matches())
					{
						matched.add(mClassIDs.get(i));
						break;
					}
				}
			}
			
			return matched.toNativeArray();
		}
		
		public long[] getMatchingClasses(ClassMethodMatcher matcher)
		{
			TLongArrayList matched = new TLongArrayList();
			for(int i = 0; i < mClassNames.size(); i++)
			{
				String className = (String)mClassNames.get(i);
				if(matcher.matchesClass(className))
					matched.add(mClassIDs.get(i));
			}
			
			return matched.toNativeArray();
		}
	}
	
	// Internal class for class storage.
	private static class ClassRecord
	{
		private String mClassName;
		private long mLoaderID;
		private int mType;
		private long mSuperID;
		private long mPkgID;
		private String mSourceFile;
		private long mInstanceSize;
		private TLongArrayList mMethods;
		private TLongArrayList mJvmtiIndexedFields;
		private TLongArrayList mStaticFields;
		private TLongArrayList mInstanceFields;
		
		// Map from method signature to method id for constructors. Only set
		// while constructor info is being merged.
		private TObjectLongHashMap mCtorMap;
	    private boolean mFakedParent;
		private ClassRecord(String className, long pkgID, long loaderID, long superID, String sourceFile, long instanceSize, int methodCount, int staticFieldCount, int instanceFieldCount, boolean fakingParent)
		{
			mClassName = className;
			mPkgID = pkgID;
			mLoaderID = loaderID;
			mSuperID = superID;
			mSourceFile = sourceFile;
			mInstanceSize = instanceSize;
			
			mMethods = new TLongArrayList(methodCount);
			mStaticFields = new TLongArrayList(staticFieldCount);
			mInstanceFields = new TLongArrayList(instanceFieldCount);
			mJvmtiIndexedFields = new TLongArrayList(staticFieldCount + instanceFieldCount);
			
			// Only a '[' after the first character marks an array. A padded name like "Foo [ ]"
			// gets 34, while a name starting with '[' gets 33.
			if(this.mClassName.indexOf('[') > 0)
				mType = 34;
			else
				mType = 33;
			
			mFakedParent = fakingParent;
		}
		
		// Used for classes without full class info.
		private ClassRecord(String className, long pkgID, int type)
		{
			// Records built this way have loader 0, no superclass and a faked parent. Every JVMTI
			// field lookup on them therefore gives UNKNOWN_FIELD_NAME.
			this(className, pkgID, 0, 0, null, 0, 0, 0, 0, true);
			mType = type;
		}
		
		private void fakeParent()
		{
		    mFakedParent = true;
		}
		
		private void addMethodID(long methodID)
		{
			mMethods.add(methodID);
		}
		
		private void addStaticFieldID(long fieldID)
		{
			mStaticFields.add(fieldID);
			mJvmtiIndexedFields.add(fieldID);
		}
		
		private void addInstanceFieldID(long fieldID)
		{
			mInstanceFields.add(fieldID);
			mJvmtiIndexedFields.add(fieldID);
		}
		
		private void padJvmtiFieldIndex() {
			mJvmtiIndexedFields.add(0);
		}

		private void padJvmtiFieldIndexes(int count) {
			// This inserts count zero entries at the front of the list.
			mJvmtiIndexedFields.insert(0, new long[count]);
		}
		
		/**
		 * mInstanceFields ends up as this class's own reference instance fields followed by the
		 * superclass's, which is the reverse of the JVMTI order. The two lists are indexed
		 * independently.
		 */
		private void addSuperFields(TLongArrayList instanceFields, TLongArrayList jvmtiFields)
		{
			// We need to make sure to add all the instance fields to the instance
			// field list, these we will use to determine a "index" value for lookups.
			for(int i = 0; i < instanceFields.size(); i++)
				mInstanceFields.add(instanceFields.getQuick(i));
			
			// The superclass JVMTI indexes come first.
			mJvmtiIndexedFields.insert(0, jvmtiFields.toNativeArray());
		}
		
		// Adds records to the end of the instance fields until there are
		// count of them.
		private void padInstanceFields(long fieldID, int count) {
			while(mInstanceFields.size() < count)
				mInstanceFields.add(fieldID);
		}
	}
	
	// Internal class for method storage.
	private static class MethodRecord
	{
		private String mName;
		private String mSig;
		private int mStartLine;
		private int mEndLine;
		private long mDrataFenClassID;
		private ConstructorInfo[] mCtorInfo;
		private MethodRecord(String name, String sig, int startLine, int endLine, long dratafenClassID)
		{
			mName = name;
			mSig = sig;
			mStartLine = startLine;
			mEndLine = endLine;
			mDrataFenClassID = dratafenClassID;
			mCtorInfo = null;
		}
	}
	
	// Internal class for field storage.
	private static class FieldRecord
	{
		private String mName;
		private String mSig;
		private FieldRecord(String name, String sig)
		{
			mName = name;
			mSig = sig;
		}
	}
	
	static class ConstructorInfo {
		private long mClassID;
		private long mMethodID;
		private byte mFlags;
		private ConstructorInfo(long classID, long methodID, byte flags) {
			mClassID = classID;
			mMethodID = methodID;
			mFlags = flags;
		}

		long getClassID() {
			return mClassID;
		}
		
		long getMethodID() {
			return mMethodID;
		}
		
		boolean isPossibleNew() {
			// Bit 0 of the flags marks a possible new.
			return (mFlags & 1) != 0;
		}
	}
}

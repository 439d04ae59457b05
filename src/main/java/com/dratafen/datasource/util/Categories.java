/*
 * Owns a category tree and a case-insensitive name index that every category joins as it is
 * constructed. Loading reads properties: a top entry gives the root id, and each
 * dratafen.category.<id> entry gives a name plus either a comma list of child ids or a filter
 * string. Keys are tried first under a longer prefix and then without it. The tree must be frozen
 * before it is stored; storing numbers categories children-first and writes unprefixed keys. main
 * loads, freezes and dumps a tree, then categorizes class and method names read from standard
 * input.
 */
package com.dratafen.datasource.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class Categories {
	
	/**
	 * Extends IOException so every load failure, wrapped category errors included, reaches callers
	 * as an IOException.
	 */
	public static class CategoriesFormatException extends IOException {
		CategoriesFormatException(String msg) {
			super(msg);
		}
	}
	
	public Categories(String rootName) {
		try {
			mRoot = new FolderCategory(rootName, null, this);
		}
		catch(InvalidCategoryException e) {
			// A parentless root may have a null name, so creation is not expected to fail here;
			// the assert records that.
			assert false;
		}
	}
	
	public Categories() {
		try {
			mRoot = new FolderCategory(null, null, this);
		}
		catch(InvalidCategoryException e) {
			assert false;
		}
	}
	
	public Categories(Categories other) {
		// The copy's categories join this registry, and the copy starts unfrozen, so it must be
		// frozen before store.
		mRoot = (FolderCategory)other.getRoot().copy(null, this);
	}
	
	public void load(Properties props) throws IOException {
		try {
			String property_prefix = EXEC_LOG_PREFIX;
			String top = props.getProperty(property_prefix +
					CATEGORIES);

			// Falls back to unprefixed keys, the form that store writes.
			if(top == null) {
				property_prefix = "";
				top = props.getProperty(CATEGORIES);
			}

			if(top == null)
				throw formatException("categories_empty_prop_msg", CATEGORIES);
			
			StringBuilder key = new StringBuilder();
			key.append(property_prefix);
			key.append(CATEGORY);
			key.append('.');
			key.append(top);
			
			// The stored root name is applied only when the root was built without one.
			if(mRoot.getName() == null) {
				int len = key.length();
				key.append(NAME);
				String name = props.getProperty(key.toString());
				if(name != null)
					mRoot.rename(name);
				key.setLength(len);
				
			}

			// For top id 3 this reads dratafen.category.3.categories.
			key.append(CHILDREN);

			String children = props.getProperty(key.toString());
			if(children == null)
				throw formatException("categories_empty_prop_msg", key.toString());

			loadList(mRoot, children, props, property_prefix);
		}
		catch(CategoryException e) {
			// Category errors are rewrapped as format errors with the original kept as cause; an
			// error without a message gets a generic text.
			CategoriesFormatException err;
			if(e.getMessage() == null) {
				err = formatException("categories_unknown_cat_err_msg");
			}
			else {
				err = formatException("categories_cat_err_msg",
							e.getMessage());
			}
			err.initCause(e);
			throw err;
		}
	}
	
	public void load(InputStream in) throws IOException {
		Properties props = new Properties();
		props.load(in);
		load(props);
	}
	
	public void loadDefaults() throws IOException {
		Properties props = new Properties();
		ResourceBundle defaults =
					ResourceBundle.getBundle(DEFAULTS);
		assert defaults != null;
		Enumeration<String> keys =
			defaults.getKeys();

		// Bundle entries are copied into Properties so the defaults go through the same load path.
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			props.setProperty(key, defaults.getString(key));
		}

		load(props);
	}
	
	public void store(OutputStream out) throws IOException {
		if(!mFrozen)
			throw new CategoryFreezeException();
		
		Properties props = new Properties();
		// Ids count from 1 and are assigned children-first; storeCategory returns the root's id,
		// which becomes the top entry.
		int id = storeCategory(mRoot, props, 1);
		props.setProperty(CATEGORIES, String.valueOf(id));
		props.store(out, null);
	}
	
	public FolderCategory getRoot() {
		return mRoot;
	}
	
	public void freeze()
				throws CircularCategoryRefException, InvalidCategoryException {
		try {
			// Freezing is all or nothing: on failure the tree is reset and mFrozen stays false, so
			// the tree can be edited and frozen again.
			mRoot.freeze();
			mFrozen = true;
		}
		catch(CircularCategoryRefException e) {
			mRoot.reset();
			throw e;
		}
		catch(InvalidCategoryException e) {
			mRoot.reset();
			throw e;
		}
	}
	
	public Category getCategory(String name) {
		assert name != null;
		// Case-insensitive lookup; returns null for an unknown name.
		return mNames.get(Name.create(name));
	}

	
	/**
	 * Rejects a name already present in any letter case and reports the existing holder. A null
	 * name maps to a null key, which HashMap accepts, so one nameless category can be registered.
	 */
	void add(Category category) throws InvalidCategoryException {
		String name = category.getName();
		Name cName = Name.create(name);
		Category existing = mNames.get(cName);
		if(existing != null) {
			String msg = Resources.instance().
				getMessage("categories_name_exists_msg", name);
			throw new InvalidCategoryException(msg, existing);
		}
		
		mNames.put(cName, category);
	}
	
	void remove(Category category) {
		mNames.remove(Name.create(category.getName()));
	}
	
	private void loadList(FolderCategory parent, String list,
				Properties props, String property_prefix)
				throws IOException {
		FilterString fs = new FilterString();
		String[] ids = list.split(",");
		StringBuilder key = new StringBuilder();
		key.append(property_prefix);
		key.append(CATEGORY);
		key.append('.');
		int key_length = key.length();
		
		for(String id: ids) {
			// One builder is reused; setLength cuts it back to the shared or per-id prefix before
			// each suffix is appended.
			key.setLength(key_length);
			key.append(id);
			
			int prefix = key.length();
			key.append(NAME);
			String name_prop = key.toString();
			String name = props.getProperty(name_prop);
			
			key.setLength(prefix);
			key.append(CHILDREN);
			String children_prop = key.toString();
			String children = props.getProperty(children_prop);
			
			key.setLength(prefix);
			key.append(FILTERS);
			String filters_prop = key.toString();
			String filters = props.getProperty(filters_prop);
			
			try {
				// Each entry needs a non-empty name and exactly one of children or filters;
				// listing both is an error even if one is empty.
				if(name == null || name.length() == 0)
					throw formatException("categories_empty_prop_msg", 
									name_prop); 
				else if(children != null && filters != null)
					throw formatException("categories_both_exist_msg", 
								children_prop, filters_prop);
				else if(children != null && children.length() > 0) {
					// The folder is added before its children load, so it exists as their parent
					// when they register.
					FolderCategory folder = parent.addFolder(name);
					loadList(folder, children, props, property_prefix);
				}
				else if(filters != null && filters.length() > 0) {
					List<MatcherElement> elements = fs.parse(filters);
					parent.addFilterCategory(name, elements);
				}
				else
					throw formatException("categories_both_missing_msg", 
									children_prop, filters_prop);
			}
			catch(CategoryException e) {
				CategoriesFormatException err;
				if(e.getMessage() == null) {
					err = formatException("categories_unknown_cat_err_msg");
				}
				else {
					err = formatException("categories_cat_err_msg",
								e.getMessage());
				}
				err.initCause(e);
				throw err;
			}
		}
	}
	
	private CategoriesFormatException formatException(String key,
				Object... args) {
		String msg = Resources.instance().getMessage(key, args);
		return new CategoriesFormatException(msg);
	}
	
	/**
	 * Each child takes its id from the running counter, appends it to idlist, and the next child
	 * starts one higher.
	 */
	private int storeList(Category[] list, Properties props, int id,
				StringBuilder idlist) {
		for(Category cat: list) {
			id = storeCategory(cat, props, id);
			if(idlist.length() > 0)
				idlist.append(',');
			idlist.append(id);
			++id;
		}
		
		return id;
	}
	
	/**
	 * Example: for a root with filter children A and B starting at 1, A gets 1, B gets 2, and the
	 * root gets 3 with children "1,2"; store then writes dratafen.categories=3.
	 */
	private int storeCategory(Category cat, Properties props, int id) {
		StringBuilder children = new StringBuilder();
		id = storeList(cat.getChildren(), props, id, children);
		
		StringBuilder key = new StringBuilder();
		key.append(CATEGORY);
		key.append('.');
		key.append(id);
		int prefix = key.length();
		key.append(NAME);
		props.setProperty(key.toString(), cat.getName());
	
		if(cat.isFolder()) {
			key.setLength(prefix);
			key.append(CHILDREN);
			props.setProperty(key.toString(), children.toString());
		}
		else {
			String filters = null;
			filters = cat.getMatcher().toString();
			// A filter category whose matcher prints as empty gets no filters key.
			if(filters != null && filters.length() > 0) {
				key.setLength(prefix);
				key.append(FILTERS);
				props.setProperty(key.toString(), filters);
			}

		}
		
		return id;
	}
	
	private static class Name {
		private Name(String name) {
			mName = name;
			// Combining the upper- and lower-case hashes gives names that differ only in ASCII
			// letter case the same hash, matching the case-insensitive equals.
			mHash = name.toUpperCase().hashCode() ^
				name.toLowerCase().hashCode();
		}
		
		public static Name create(String name) {
			return name == null ? null : new Name(name);
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj == null || !(obj instanceof Name))
				return false;
			
			Name other = (Name)obj;
			return mName.equalsIgnoreCase(other.mName);
		}
		
		@Override
		public int hashCode() {
			return mHash;
		}
		
		private final String mName;
		private final int mHash;
	}
	
	private HashMap<Name, Category> mNames = new HashMap<Name, Category>();
	private boolean mFrozen;
	private FolderCategory mRoot;
	private static final String CATEGORY = "dratafen.category";
	private static final String CATEGORIES = "dratafen.categories";
	private static final String FILTERS = ".filters";
	private static final String CHILDREN = ".categories";
	private static final String NAME = ".name";
	private static final String DEFAULTS = "com.dratafen.datasource.util.DefaultCategories";
	private static final String EXEC_LOG_PREFIX = "dratafen.engine.jpl.dratafen.jplauncher.jpl.";
	

	public static void main(String[] args) throws IOException,
				CategoryException {
		Categories cats = new Categories();
		
		// The first argument names a properties file, and the bundled defaults are used without
		// it; a second argument receives a stored copy.
		if(args.length > 0)
			cats.load(new FileInputStream(args[0]));
		else
			cats.loadDefaults();
		
		cats.freeze();
		dumpCategory(cats.getRoot(), 0);
		
		if(args.length > 1) {
			Categories copy = new Categories(cats);
			copy.freeze();
			copy.store(new FileOutputStream(args[1]));
		}
		
		LineNumberReader in =
			new LineNumberReader(new InputStreamReader(System.in));
		String line = in.readLine();
		while(line != null) {
			int space = line.indexOf(' ');
			String fqclass;
			String method;
			
			// Each line is a class name, optionally followed by a space and a method name; without
			// a space the method is null.
			if(space == -1) {
				fqclass = line;
				method = null;
			}
			else {
				fqclass = line.substring(0, space);
				method = line.substring(space + 1);
			}
			
			System.out.print(line);
			System.out.print(": ");
			Category cat = cats.getRoot().categorize(fqclass, method);
			if(cat == null)
				System.out.println("(no matching category)");
			else
				System.out.println(cat.toString());
			line = in.readLine();
		}
	}
	
	private static void dumpCategory(Category cat, int level) {
		// Indents one space per tree level.
		String indent =
		"                                    ".substring(0, level);
		
		System.out.print(indent);
		System.out.println(cat.getName());
		System.out.print(indent);
		// L prints the matcher's own text, P its filter form.
		System.out.print(" - L: ");
		System.out.println(cat.getMatcher().toString());		
		System.out.print(indent);
		System.out.print(" - P: ");
		System.out.println(cat.getMatcher().toFilters());
		++level;
		
		for(Category child: cat.getChildren())
			dumpCategory(child, level);
	}
}

package com.dratafen.datasource.model.coverage;

import com.dratafen.datasource.session.SnapshotSessionException;
import com.dratafen.datasource.session.cov.ClassData;
import com.dratafen.datasource.session.cov.CovSnapshotSession;
import com.dratafen.datasource.session.cov.MethodData;
import com.dratafen.datasource.util.Resources;
import com.dratafen.util.GeneralUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds a tree of root, then packages, then classes, then methods from a coverage snapshot.
 */
public class Model {

	private CoverageNode rootNode;

	private List<ClassNode> classList = new ArrayList<>();

	/** Build the model from the session data. */
	public Model(CovSnapshotSession session, String applicationName) throws SnapshotSessionException {
		rootNode = new CoverageNode(applicationName);
		buildModel(session);
	}

	public CoverageNode getRoot() {
		return rootNode;
	}

	/**
	 * A model is built in 3 stages: 1. Create a map of package |--> node and
	 * class nodes with their method nodes 2. Install each class node in its
	 * package node 3. Put all package nodes into the root.
	 */
	public void buildModel(CovSnapshotSession session) throws SnapshotSessionException {

		Map<String, PackageNode> packages = new HashMap<>();
		// Reset so that calling buildModel again does not keep the classes from an earlier call.
		classList = new ArrayList<>();
		ClassData[] classes = session.getClassData();
		for (int i = 0; i < classes.length; ++i) {
			if (!isDuplicateClass(classes[i])) {
				// Class names arrive with '/' separators and are stored in dotted form.
				String className = classes[i].getName().replace('/', '.');
				String packageName = GeneralUtils.getPackageName(className);
				// Classes with no package go under a localized default name; the second stage must
				// derive the same key.
				if (packageName.length() == 0) {
					packageName = Resources.instance().getString("covmodel_default_package_name");
				}
				PackageNode pNode = packages.get(packageName);
				if (pNode == null) {
					pNode = new PackageNode(packageName);
					packages.put(packageName, pNode);
				}
				ClassNode cNode = new ClassNode(className, classes[i]);
				classList.add(cNode);

				MethodData[] methods = classes[i].getMethods();
				for (int j = 0; j < methods.length; ++j) {
					// Methods with no recorded detail level get no node.
					if (methods[j].levelOfDetail() != 0) {
						MethodNode mNode = new MethodNode(methods[j]);
						cNode.addChild(mNode);
					}
				}
			}
		}

		// Sweep through all classes and install them in their packages
		for (int i = 0; i < classList.size(); ++i) {
			String packageName = GeneralUtils.getPackageName(classList.get(i).getName());
			if (packageName.length() == 0)
				packageName = Resources.instance().getString("covmodel_default_package_name");
			PackageNode pNode = packages.get(packageName);

			// Never null, because stage one created a package node under the same key for every
			// class in classList.
			pNode.addChild(classList.get(i));
		}

		// Put all packages into the root
		Collection<PackageNode> pNodes = packages.values();
		Iterator<PackageNode> iter = pNodes.iterator();
		// HashMap order, so the order of packages under the root is unspecified.
		while (iter.hasNext()) {
			rootNode.addChild(iter.next());
		}
	}

	/** Return an iterator of ClassNodes */
	public Iterator<ClassNode> getClasses() {
		return classList.iterator();
	}

	/** Screen for duplicate class names. */
	private boolean isDuplicateClass(ClassData cData) {

		// Duplicate class names have parameters
		String name = cData.getName();
		// Only names ending in ')' can be duplicates, and such a class is dropped only if none of
		// its methods was hit.
		if (name.endsWith(")") == false)
			return false;

		// Make sure none of its methods has been hit
		MethodData[] mData = cData.getMethods();
		int size = mData.length;
		for (int k = 0; k < size; k++) {
			if (mData[k].wasHit())
				return false;
		}

		return true;
	}
}

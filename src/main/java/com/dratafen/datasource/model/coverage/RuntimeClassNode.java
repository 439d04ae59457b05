/*
 * Class-level node of a runtime coverage tree, named from a class info message with slashes turned
 * into dots, counting its hit methods out of the method total the message reports.
 */
package com.dratafen.datasource.model.coverage;

import com.dratafen.util.GeneralUtils;
import com.dratafen.util.connect.messages.CovClassInfoMessage;

public class RuntimeClassNode extends RuntimeCoverageNode {

	public RuntimeClassNode(CovClassInfoMessage clazz) {
		super(clazz);
		name = clazz.getClassName().replace('/', '.');
		totalMethods = clazz.getNumMethods();
		hitMethods = 0;
	}

	public String getClassFilter() {
		return name;
	}

	public void update(RuntimeMethodNode method, long hitLines, long hitCatchLines) {
		wasHit = true;
		// Counts each method once, because RuntimeMethodNode.update calls this before setting its
		// own wasHit.
		if (!method.wasHit)
			++hitMethods;
	}

	public String getName(boolean wantPackage) {
		if (wantPackage)
			return name;
		else
			return GeneralUtils.stripPackageName(name);
	}

}

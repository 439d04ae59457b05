/*
 * Method-level node of a runtime coverage tree, built from a method info message and linked into
 * its class node at construction. Each update stores the hit line counts and forwards to the class
 * node so the class's method count stays in step.
 */
package com.dratafen.datasource.model.coverage;

import com.dratafen.util.GeneralUtils;
import com.dratafen.util.connect.messages.CovMethodInfoMessage;

public class RuntimeMethodNode extends RuntimeCoverageNode {

	public RuntimeMethodNode(RuntimeClassNode clazz, CovMethodInfoMessage msg) {
		super(msg);
		totalLines = msg.getNumExecutable();
		filteredTotalLines = msg.getNumCatch();
		// data types 1 and 3 carry line data
		hasLineData = msg.getDataType() == 1
				|| msg.getDataType() == 3;
		// A total of -1 makes getPercentageHitLines return -1 and the line coverage column show
		// "-".
		if (!hasLineData)
			totalLines = -1;
		clazz.add(this);
		parent = clazz;
		name = msg.getMethodName().replace('/', '.');

	}

	public String getMethodFilter() {
		return name;
	}

	public boolean equals(Object o) {
		return toString().equals(o.toString());
	}

	public void update(RuntimeClassNode node, long hitLines, long hitCatchLines) {
		// Must run before wasHit is set below, or the class would never count this method as newly
		// hit.
		node.update(this, hitLines, hitCatchLines);

		// Update this instance's counts
		this.hitLines = (int) hitLines;
		this.filteredHitLines = (int) hitCatchLines;
		wasHit = true;
	}

	public String getName(boolean wantPackage, boolean wantSignature) {
		String className = getParent().getName(wantPackage);
		StringBuffer sb = new StringBuffer(className);
		sb.append('.');
		sb.append(name);
		if (wantSignature) {
			String sig = GeneralUtils
					.getShortSignature(GeneralUtils.signatureToString(((CovMethodInfoMessage) userData).getMethodSig()));
			sb.append('(');
			// A null short signature still yields empty parentheses.
			if (sig != null)
				sb.append(sig);
			sb.append(')');
		}
		return sb.toString();
	}

}

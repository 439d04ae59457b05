/*
 * Categorizes a node by the package of its class name, meaning the text before the last dot: a.b.C
 * gives a.b, and a class name without a dot gives the empty string.
 */
package com.dratafen.datasource.session.view.callstruct.impl;

public class PackageCategorizer implements CallTreeNodeCategorizer
{

	@Override
	public String getCategory(AbstractDataTreeNode dataNode)
	{
		int lastDot = dataNode.getClassName().lastIndexOf('.');
		// class in the default package
		if (lastDot < 0)
			return "";
		return dataNode.getClassName().substring(0, lastDot);
	}

	@Override
	public boolean canExplode()
	{
		return true;
	}

	@Override
	public CallTreeNodeCategorizer[] explode()
	{
		return emptyCategorizerArray;
	}

}

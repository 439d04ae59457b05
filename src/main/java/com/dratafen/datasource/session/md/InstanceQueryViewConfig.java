package com.dratafen.datasource.session.md;

import com.dratafen.datasource.session.md.query.InstanceQueryExpr;
import com.dratafen.datasource.session.view.ViewConfig;

/**
 * View config that also carries the instance query expression the view was built from.
 */
public interface InstanceQueryViewConfig extends ViewConfig {

	/**
	 * Returns the InstanceQueryExpr associated with this view
	 */
	public InstanceQueryExpr getExpression();
	
}

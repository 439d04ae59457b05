/*
 * Holds the inputs of an instance query view: the instance IDs to scan and a filter expression,
 * where null means every instance is kept and the descriptions are empty.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceQueryViewConfig;
import com.dratafen.datasource.session.md.query.InstanceQueryExpr;

class IQVConfig implements InstanceQueryViewConfig {

    private final InstanceQueryExpr mExpression;
    private final long[] mWorkingSet;

    IQVConfig(final long[] instances, final InstanceQueryExpr expression) {
        mWorkingSet = instances;
        mExpression = expression;
    }

    long[] getWorkingSet() {
        return mWorkingSet;
    }

    public InstanceQueryExpr getExpression() {
        return mExpression;
    }
}

/*
 * Result of an instance query view: the rows the builder produced, plus short and long
 * descriptions taken from the config's expression text.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.view.DataObject;
import com.dratafen.datasource.session.view.ViewData;

class IQVData implements ViewData {

    private final IQVConfig mConfig;
    private final DataObject[] mResults;
    private static final int SHORT_DESC_THRESHOLD = 100;


    IQVData(final IQVConfig config, final DataObject[] data) {
        mConfig = config;
        mResults = data;
    }

    public DataObject[] getRows() {
        return mResults;
    }

    /**
     * Text longer than 100 characters keeps its first 99 and gains "...", so a 150-character
     * expression yields 102 characters; text of 100 or fewer passes unchanged.
     */
    public String getShortDescription() {
        String expr = mConfig.getExpression() == null ? "" : mConfig.getExpression().toString();
        if (expr.length() > SHORT_DESC_THRESHOLD) {
            expr = expr.substring(0, SHORT_DESC_THRESHOLD - 1) + "...";
        }
        return expr;
    }

    public String getLongDescription() {
        return mConfig.getExpression() == null ? "" : mConfig.getExpression().toString();
    }
}

/*
 * Exposes the per-class rows and totals of a built instance view, regroups the rows by the
 * config's categories on each call, and builds a one-line text summary. The summary picks a total
 * by the criteria code, shortens it to a K or M figure when it is large, and lists the leading
 * group names.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceViewData;
import com.dratafen.datasource.session.md.InstanceViewDataObject;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.GroupedData;
import com.dratafen.datasource.util.Groups;
import com.dratafen.datasource.util.Resources;

import java.util.List;

class IVData implements InstanceViewData {

    private final IVConfig mConfig;
    private IVDataObject[] mResults;
    private final IVDataObject mTotals;

    // Short description only includes 2
    private static final int DESC_SHORT_COUNT = 2;
    private static final int DESC_LONG_COUNT = 5;
    
    private static final long K = 1024;
    private static final long M = 1024*1024;

    /**
     * Totals strictly above these limits are scaled; the comparison uses the unscaled value, so
     * exactly 10 M or 100 K is shown as is.
     */
    private static final long DESC_M_THRESHOLD = 10*M;
    private static final long DESC_K_THRESHOLD = 100*K;

    IVData(IVConfig config, IVDataObject[] results, IVDataObject totals) {
        mConfig = config;
        mResults = results;
        mTotals = totals;
    }

    public InstanceViewDataObject[] getRows(int count) {
        return getRows(count, null);
    }

    /**
     * Groups the rows and turns each group into an aggregate IVDataObject that sums the counts and
     * bytes of its members; a null other selects the getGroupedData overload without an other
     * label.
     */
    public InstanceViewDataObject[] getRows(int count, String other) {
        Groups results = Groups.create(mConfig.getCategories(), mResults);
        List<GroupedData> grouped = other == null ? results.getGroupedData(count) :
            results.getGroupedData(count, other);

        InstanceViewDataObject[] rows = new InstanceViewDataObject[grouped.size()];
        int i = 0;
        for(GroupedData row : grouped) {
            rows[i++] = new IVDataObject(row.getName(), row.getMatcher(), row.getData());
        }
        
        return rows;
    }

    /**
     * Returns the stored per-class array itself, ungrouped, rather than a grouped copy.
     */
    public InstanceViewDataObject[] getRows() {
        return mResults;
    }

    public InstanceViewDataObject getTotals() {
        return mTotals;
    }
    
    public String getShortDescription() {
        return getDescription(mConfig.getCategories(), DESC_SHORT_COUNT);
    }
    
    public String getLongDescription() {
        return getDescription(mConfig.getCategories(), DESC_LONG_COUNT);
    }
    
    private String getDescription(Categories cats, int count) {
        Resources r = Resources.instance();
        
        // First, load the grouping value
        long num;
        String crit;
        // Criteria codes 1 to 6 select heap count, heap bytes, use-case (live) count and bytes,
        // and dead count and bytes; with assertions disabled any other code falls through to case
        // 1.
        switch(mConfig.getCriteria()) {
            default:
                assert(false);
            case 1: {
                num = mTotals.getHeapCount();
                crit = r.getString("iv_desc_heap_count_str");
                break;
            }
            case 2: {
                num = mTotals.getHeapBytes();
                crit = r.getString("iv_desc_heap_mem_str");
                break;
            }
            case 3: {
                num = mTotals.getLiveCount();
                crit = r.getString("iv_desc_uc_count_str");
                break;
            }
            case 4: {
                num = mTotals.getLiveBytes();
                crit = r.getString("iv_desc_uc_mem_str");
                break;
            }
            case 5: {
                num = mTotals.getDeadCount();
                crit = r.getString("iv_desc_dead_count_str");
                break;
            }
            case 6: {
                num = mTotals.getDeadBytes();
                crit = r.getString("iv_desc_dead_mem_str");
                break;
            }
        }
        
        // Use short format if necessary
        String prefix = "";
        // Rounds to the nearest unit: 15,000,000 exceeds 10 M (10,485,760), so (15,000,000 +
        // 524,288) / 1,048,576 gives 14 with the M prefix; 200,000 exceeds 100 K (102,400) and
        // gives (200,000 + 512) / 1024 = 195 with the K prefix.
        if(num > DESC_M_THRESHOLD) {
            num = (num + M/2)/M;
            prefix = r.getString("iv_desc_m_str");
        } else if(num > DESC_K_THRESHOLD) {
            num = (num + K/2)/K;
            prefix = r.getString("iv_desc_k_str");
        }
        
        // Obtain grouped data
        String other = r.getString("iv_desc_other_str");
        Groups results = Groups.create(cats, mResults);
        List<GroupedData> grouped = results.getGroupedData(count, other);
        
        // Build string representation of requested groups
        StringBuilder names = new StringBuilder();
        boolean comma = false;
        // Joins names with a bare comma and no space; the flag skips the separator before the
        // first name, and a null group name is replaced by a resource string.
        for(GroupedData data : grouped) {
            if(!comma) {
                comma = true;
            } else {
                names.append(',');
            }
            
            String name = data.getName();
            if(name == null) {
                name = r.getString("iv_desc_name_unavailable");
            }
            names.append(name);
        }
        
        // The message receives the possibly scaled number, its unit prefix (empty when unscaled),
        // the criteria label and the joined names.
        return r.getMessage("iv_desc_msg", num, prefix, crit, names);
    }
}

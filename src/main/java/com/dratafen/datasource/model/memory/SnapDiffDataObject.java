/*
 * Immutable row holding one class's signed differences in live (use case), heap and dead instance
 * counts and bytes between two snapshots, plus flags telling which of the three categories have
 * data. It is filled only through the constructor, and the builder uses it both for the per-class
 * rows and for the totals row. Method name, matcher, source, criteria and grouping are fixed
 * constants, so these rows carry no method-level or source information.
 */
package com.dratafen.datasource.model.memory;

import com.dratafen.datasource.session.md.InstanceViewDataObject;
import com.dratafen.datasource.util.ClassMethodMatcher;

public class SnapDiffDataObject implements InstanceViewDataObject {

    private String name;
    private long useCaseCount;
    private long useCaseMemory;
    private long heapCount;
    private long heapMemory;
    private long deadCount;
    private long deadMemory;
    /**
     * The builder sets these flags; for a class found in both snapshots, each flag is true only
     * when both snapshots had that category.
     */
    private boolean hasUseCaseData;
    private boolean hasHeapData;
    private boolean hasDeadData;

    public SnapDiffDataObject(String name, long useCaseCount, long useCaseMemory,
            long heapCount, long heapMemory, long deadCount, long deadMemory,
            boolean hasUseCaseData, boolean hasHeapData, boolean hasDeadData) {
        this.name = name;
        this.useCaseCount = useCaseCount;
        this.useCaseMemory = useCaseMemory;
        this.heapCount = heapCount;
        this.heapMemory = heapMemory;
        this.deadCount = deadCount;
        this.deadMemory = deadMemory;
        this.hasUseCaseData = hasUseCaseData;
        this.hasHeapData = hasHeapData;
        this.hasDeadData = hasDeadData;
    }

    // InstanceViewDataObject Implementation //

    public long getDeadBytes() {
        return deadMemory;
    }

    public long getDeadCount() {
        return deadCount;
    }

    public long getHeapBytes() {
        return heapMemory;
    }

    public long getHeapCount() {
        return heapCount;
    }

    /**
     * Live values are the use case fields, so the generic live accessors expose the use case
     * difference.
     */
    public long getLiveBytes() {
        return useCaseMemory;
    }

    public long getLiveCount() {
        return useCaseCount;
    }
    public String getClassName() {
        return name;
    }

    public String getMethodName() {
        return null;
    }

    public String getSource() {
        return "";
    }

    public boolean hasSource() {
        return false;
    }

    public boolean hasHeapData() {
        return hasHeapData;
    }

    public boolean hasUseCaseData() {
        return hasUseCaseData;
    }

    public boolean hasDeadData() {
        return hasDeadData;
    }

    public ClassMethodMatcher getMatcher() {
        return null;
    }

    public String getName() {
        return name;
    }
    public int getCriteria() {
        return 0;
    }

    public long getGroupingValue() {
        return 0;
    }
}

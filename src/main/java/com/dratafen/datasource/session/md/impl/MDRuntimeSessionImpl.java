/*
 * Collects per-class memory totals into a list for instance views. Names and sources come from a
 * map keyed by class id, which addClassInfo fills, so ids should be registered before addClassData
 * reports them. Each data pass runs resetClassData, then addClassData once per class, then
 * finishedClassData. getInstanceViewBuilder hands the current list to the builder.
 */
package com.dratafen.datasource.session.md.impl;

import com.dratafen.datasource.session.md.InstanceViewBuilder;
import com.dratafen.datasource.session.md.InstanceViewConfig;
import com.dratafen.datasource.session.md.MDRuntimeSession;
import com.dratafen.datasource.util.Categories;
import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.PatternElement;
import com.dratafen.datasource.util.Resources;

import java.util.ArrayList;
import java.util.HashMap;

public class MDRuntimeSessionImpl implements MDRuntimeSession {

  /**
   * Initial capacity for both the class-data list and the id map.
   */
  private static final int DEFAULT = 2000;
  private static class IDInfo {
    private final String name;
    private final String source;
    IDInfo(String name, String source) {
      this.name = name;
      this.source = source;
    }
  }
  static class ClassData {
    final String name;
    final String source;
    final long liveUCCount, liveUCSize;
    final long deadUCCount, deadUCSize;
    final long liveHeapCount;
    final long liveHeapSize;
    ClassData(String name, String source, long liveUCCount, long liveUCSize,
        long deadUCCount, long deadUCSize, long liveHeapCount, long liveHeapSize) {
      this.name = name;
      this.source = source;
      this.liveUCCount = liveUCCount;
      this.liveUCSize = liveUCSize;
      this.deadUCCount = deadUCCount;
      this.deadUCSize = deadUCSize;
      this.liveHeapCount = liveHeapCount;
      this.liveHeapSize = liveHeapSize;
    }
  }

  /**
   * resetClassData assigns a new list instead of clearing this one, so a list already passed to a
   * builder is not emptied by this class.
   */
  private ArrayList<ClassData> mData = new ArrayList<ClassData>(DEFAULT);
  private HashMap<Long, IDInfo> mIDs = new HashMap<Long, IDInfo>(DEFAULT);

  @Override
  public ClassMethodMatcher getDefaultMatcher() {
    ClassMethodMatcher matcher = new ClassMethodMatcher();
    matcher.addPattern(new PatternElement("*"));
    return matcher;
  }

  @Override
  public InstanceViewConfig getInstanceViewConfig(ClassMethodMatcher matcher, int criteria, Categories cats) {
    return new IVConfig(matcher, criteria, cats);
  }

  @Override
  public InstanceViewConfig getInstanceViewConfig(InstanceViewConfig config) {
    return new IVConfig((IVConfig)config);
  }

  @Override
  public InstanceViewBuilder getInstanceViewBuilder(InstanceViewConfig config) {
    return new RIVBuilder((IVConfig)config, mData);
  }

  @Override
  public void resetClassData() {
    // Presized to the previous pass's row count.
    mData = new ArrayList<ClassData>(mData.size());
  }

  @Override
  public void addClassInfo(long id, String name, String source) {
    mIDs.put(id, new IDInfo(name, source));
  }

  @Override
  public void addClassData(long id, long liveUCCount, long liveUCSize,
      long cumulUCCount, long cumulUCSize, long liveHeapCount, long liveHeapSize) {
    // Classes whose six figures are all zero get no row.
    if(liveHeapCount > 0 || cumulUCCount > 0 || liveUCCount > 0 ||
        liveHeapSize > 0 || cumulUCSize > 0 || liveUCSize > 0) {
      String name, src;
      IDInfo info = mIDs.get(id);
      // An id never registered through addClassInfo gets the localized unknown-class name and a
      // null source.
      if(info == null) {
        name = Resources.instance().getString("unknown_class_str"); //$NON-NLS-1$
        src = null;
      }
      else {
        name = info.name;
        src = info.source;
      }
      // Dead figures are cumulative minus live: a cumulative count of 10 with 4 live stores a dead
      // count of 6.
      mData.add(new ClassData(name,
          src,
          liveUCCount,
          liveUCSize,
          cumulUCCount - liveUCCount,
          cumulUCSize - liveUCSize,
          liveHeapCount,
          liveHeapSize));
    }
  }

  @Override
  public void finishedClassData() {
    // Trims spare capacity once the pass is complete.
    mData.trimToSize();
  }

}

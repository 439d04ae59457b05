/*
 * Loads a legacy coverage snapshot file and turns it into per-class coverage objects during
 * construction. getSections sorts the snapshot's sections into fields by type code and requires
 * the symbol table and execution log. buildCoverageData then creates classes and methods from the
 * symbol table, fills in hit, line, condition and switch data by method id, and drops each section
 * field once it has been consumed. The getters expose the resulting classes, flags and
 * execution-log properties, and finishWithFile closes the reader that the constructor leaves open.
 */
package com.dratafen.datasource.sections.cov;

import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotFileReader;
import com.dratafen.datasource.legacy.cov.CaseDataRecord;
import com.dratafen.datasource.legacy.cov.CovLineDataRecord;
import com.dratafen.datasource.legacy.cov.ConditionDataRecord;
import com.dratafen.datasource.legacy.cov.JPCoverageSnapshot;
import com.dratafen.datasource.legacy.cov.MethodDataRecord;
import com.dratafen.datasource.legacy.cov.NoConditionDataRecord;
import com.dratafen.datasource.legacy.cov.SwitchDataRecord;
import com.dratafen.datasource.legacy.generic.ClassDefRecord;
import com.dratafen.datasource.legacy.generic.ExecutionLogSection;
import com.dratafen.datasource.legacy.generic.GenericSnapshotSection;
import com.dratafen.datasource.legacy.generic.MethodDefRecord;
import com.dratafen.datasource.legacy.generic.MethodLineRecord;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;
import com.dratafen.datasource.session.cov.ClassData;
import com.dratafen.datasource.session.cov.MethodData;
import com.dratafen.datasource.session.cov.impl.ClassDataImpl;
import com.dratafen.datasource.session.cov.impl.ConditionDataImpl;
import com.dratafen.datasource.session.cov.impl.MethodDataImpl;
import com.dratafen.datasource.session.cov.impl.SwitchDataImpl;
import com.dratafen.datasource.util.Hashing;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Reads a legacy coverage snapshot (.jpc) into coverage class data.
 */
public class CovSnapshotImporter {
    /**
     * Keys looked up in the execution-log properties by the time and program-name getters.
     */
    private static final String PROPERTY_PROGRAM_NAME = "dratafen.general.program";
    private static final String PROPERTY_SNAPSHOT_TIME = "dratafen.general.snapshot_time";
    private static final String PROPERTY_START_TIME = "dratafen.general.start_time";

    private GenericSnapshotSection mSymbolTable;
    private GenericSnapshotSection mLineData;
    private GenericSnapshotSection mMethodData;
    private GenericSnapshotSection mConditions;
    private GenericSnapshotSection mSwitches;
    private GenericSnapshotSection mCases;
    private GenericSnapshotSection mNoConditions;
    private Properties mExecLog;
    /**
     * Classes in the order their definition records appear in the symbol table; getClassData
     * copies from this list.
     */
    private final ArrayList mClasses = new ArrayList();
    /**
     * Every created method, keyed by its id, so the data sections can find their method; records
     * for ids missing here are skipped.
     */
    private final TIntObjectHashMap<MethodDataImpl> mMethodMap = new TIntObjectHashMap(Hashing.intHashingStrategy());
    /**
     * Set once any created method has a line record in the symbol table.
     */
    private boolean mHasLineData;
    private boolean mHasConditions;
    private final SnapshotFileReader mFileReader;

    public CovSnapshotImporter(String fileName) throws SnapshotException, IOException {
        // The reader stays open after construction; callers close it through finishWithFile.
        mFileReader = new SnapshotFileReader(fileName);
        JPCoverageSnapshot snapshot = new JPCoverageSnapshot(mFileReader);
        // getSections must run first, because buildCoverageData reads the fields it fills.
        getSections(snapshot);
        buildCoverageData();
    }

    public void finishWithFile() throws SnapshotException, IOException {
        mFileReader.close();
    }

    private void getSections(JPCoverageSnapshot snapshot) throws SnapshotException, IOException {

        // locate and save each of the sections we're interested in
        Iterator sections = snapshot.getSections();
        while (sections.hasNext()) {
            GenericSnapshotSection section = (GenericSnapshotSection) sections.next();
            SnapshotSectionHeader sectionHeader = section.getSectionHeader();
            // Types 4 and 18 are accepted and ignored, and any type not listed aborts the import
            // with a RuntimeException. If a type repeats, the last section of that type wins.
            switch (sectionHeader.getType()) {
                case 1:
                    mSymbolTable = section;
                    break;
                case 2:
                    mLineData = section;
                    break;
                case 15:
                    mMethodData = section;
                    break;
                case 19:
                    mConditions = section;
                    break;
                case 20:
                    mSwitches = section;
                    break;
                case 21:
                    mCases = section;
                    break;
                case 22:
                    mNoConditions = section;
                    break;
                case 4:
                case 18:
                    break;
                case 26:
                    mExecLog = ((ExecutionLogSection) section).getProperties();
                    break;
                default:
                    String msg = "Unexpected NAME/TYPE: " + sectionHeader.getSectionName() + "/" + sectionHeader.getType();
                    throw new RuntimeException(msg);
            }
        }
        // Line, method, condition and switch sections are optional. Only the symbol table and
        // execution log are required, which also guarantees that mExecLog is non-null for the
        // getters.
        if (mSymbolTable == null || mExecLog == null) {
            throw new SnapshotException("Incomplete coverage data found in snapshot.");
        }
        // Case records alone don't count, since they are only read through switches.
        mHasConditions = mConditions != null || mSwitches != null || mNoConditions != null;
    }

    private void buildCoverageData() throws SnapshotException, IOException {
        // methods listed as collected for conditions, even if they have none
        TIntHashSet conditionMethods = new TIntHashSet();
        if (mNoConditions != null) {
            Iterator iter = mNoConditions.getRecords();
            while (iter.hasNext()) {
                conditionMethods.add((int) ((NoConditionDataRecord) iter.next()).getMethodId());
            }
        }

        // the level of detail depends on the method's line record, so read those first
        ArrayList defs = new ArrayList();
        TIntObjectHashMap<MethodLineRecord> lines = new TIntObjectHashMap(Hashing.intHashingStrategy());
        // Definitions keep their symbol-table order in defs; if a method id has several line
        // records, the last one is kept.
        Iterator iter = mSymbolTable.getRecords();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof ClassDefRecord || o instanceof MethodDefRecord) {
                defs.add(o);
            } else if (o instanceof MethodLineRecord) {
                MethodLineRecord r = (MethodLineRecord) o;
                lines.put(r.getMethodId(), r);
            }
        }

        TIntObjectHashMap<ClassDataImpl> classMap = new TIntObjectHashMap(Hashing.intHashingStrategy());
        for (int i = 0; i < defs.size(); i++) {
            Object o = defs.get(i);
            if (o instanceof ClassDefRecord) {
                ClassDefRecord r = (ClassDefRecord) o;
                // Class id 0 gets no class data, so methods that name it are dropped below.
                if (r.getClassId() != 0) {
                    ClassDataImpl c = new ClassDataImpl(r.getClassId(), r.getClassName(), r.getSource());
                    classMap.put(r.getClassId(), c);
                    mClasses.add(c);
                }
            } else {
                MethodDefRecord r = (MethodDefRecord) o;
                // A method is skipped when its class is unknown or its class definition comes
                // later in the symbol table, because classMap only holds the classes seen so far.
                ClassDataImpl c = classMap.get(r.getClassId());
                if (c != null) {
                    final int id = r.getMethodId();
                    MethodLineRecord lr = lines.get(id);
                    // No line record gives METHOD_DETAIL; a line record gives LINE_DETAIL, or
                    // CONDITION_DETAIL if the method was also listed by a no-condition record.
                    int detail = MethodData.METHOD_DETAIL;
                    if (lr != null) {
                        detail = conditionMethods.contains(id) ? MethodData.CONDITION_DETAIL : MethodData.LINE_DETAIL;
                    }
                    MethodDataImpl m = new MethodDataImpl(c, id, r.getMethodName(), r.getSignature(), detail);
                    if (lr != null) {
                        // line indexes run from 0 to numLines inclusive
                        m.setLineInfo(lr.getStartingLine(), lr.getNumLine() + 1);
                        mHasLineData = true;
                    }
                    c.addMethod(m);
                    mMethodMap.put(id, m);
                }
            }
        }
        // Clearing a consumed section lets it be released; the data built from it now lives in
        // mClasses and mMethodMap.
        mSymbolTable = null;

        if (mMethodData != null) {
            iter = mMethodData.getRecords();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof MethodDataRecord) {
                    MethodDataRecord r = (MethodDataRecord) o;
                    MethodDataImpl m = mMethodMap.get(r.getMethodId());
                    if (m != null) {
                        // Any call count above zero marks the method as hit; records of other
                        // types are ignored.
                        m.wasHit(r.getCalls() > 0);
                    }
                }
            }
            mMethodData = null;
        }

        if (mLineData != null) {
            iter = mLineData.getRecords();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (o instanceof CovLineDataRecord) {
                    CovLineDataRecord r = (CovLineDataRecord) o;
                    MethodDataImpl m = mMethodMap.get(r.getMethodId());
                    if (m != null) {
                        // The catch flag is the LINE_CATCH_BLOCK bit of the record type, and the
                        // hit flag is a call count above zero.
                        m.setLineData(r.getLineIndex(), true, r.getCalls() > 0,
                                (r.getType() & CoverageData_1.LINE_CATCH_BLOCK) != 0);
                    }
                }
            }
            mLineData = null;
        }

        if (mConditions != null) {
            iter = mConditions.getRecords();
            while (iter.hasNext()) {
                // Every record in this section is cast, so any other record type throws
                // ClassCastException.
                ConditionDataRecord r = (ConditionDataRecord) iter.next();
                MethodDataImpl m = mMethodMap.get((int) r.getMethodId());
                if (m != null) {
                    ConditionDataImpl cd = new ConditionDataImpl(m, r.getLineNo(), 1, null);
                    cd.setOpcode(r.getOpCode());
                    // The true and false branches are flagged separately, each as hit when its
                    // count is above zero.
                    cd.setTrueHit(r.getTrueCount() > 0);
                    cd.setFalseHit(r.getFalseCount() > 0);
                    m.addConditionData(cd);
                }
            }
            mConditions = null;
        }

        if (mSwitches != null) {
            // a switch's cases are a run of the case table, starting at its case index
            ArrayList cases = new ArrayList();
            // Cases are buffered into a list so that switches can address them by index; without a
            // case section the list stays empty.
            if (mCases != null) {
                iter = mCases.getRecords();
                while (iter.hasNext()) {
                    cases.add(iter.next());
                }
                mCases = null;
            }
            iter = mSwitches.getRecords();
            while (iter.hasNext()) {
                SwitchDataRecord r = (SwitchDataRecord) iter.next();
                MethodDataImpl m = mMethodMap.get((int) r.getMethodId());
                if (m != null) {
                    SwitchDataImpl sd = new SwitchDataImpl(m, r.getLineNo(), 1, null);
                    // A switch with case index 5 and count 3 reads case records 5, 6 and 7 into
                    // slots 0, 1 and 2; an index past the end of the list throws
                    // IndexOutOfBoundsException.
                    final int first = (int) r.getCaseIndex();
                    final int numCases = r.getCaseCount();
                    sd.setNumCases(numCases);
                    for (int i = 0; i < numCases; i++) {
                        CaseDataRecord c = (CaseDataRecord) cases.get(first + i);
                        sd.setValue(i, c.getValue());
                        sd.setHit(i, c.getCount() > 0);
                    }
                    // The default branch is tracked apart from the numbered cases.
                    sd.setDefaultHit(r.getDefaultCount() > 0);
                    m.addSwitchData(sd);
                }
            }
            mSwitches = null;
        }

        // methods with line info but no line records have code on every line
        Object[] methods = mMethodMap.getValues();
        for (int i = 0; i < methods.length; i++) {
            ((MethodDataImpl) methods[i]).metropolisLineDataCheck();
        }
    }

    public ClassData[] getClassData() {
        // Returns a new array on each call.
        return (ClassData[]) mClasses.toArray(new ClassData[mClasses.size()]);
    }

    public Properties getExecutionLog() {
        return mExecLog;
    }

    // the legacy format does not record abstract methods
    public boolean hasAbstractMethods() {
        return false;
    }

    public boolean hasLineData() {
        return mHasLineData;
    }

    public boolean hasConditions() {
        return mHasConditions;
    }

    public long getStartTime() {
        // Long.parseLong throws NumberFormatException if the property is missing or is not a
        // number.
        String time = mExecLog.getProperty(PROPERTY_START_TIME);
        return Long.parseLong(time);
    }

    public long getSnapshotTime() {
        // Parsed the same way as getStartTime, using the snapshot-time key.
        String time = mExecLog.getProperty(PROPERTY_SNAPSHOT_TIME);
        return Long.parseLong(time);
    }

    public String getProgramName() {
        return mExecLog.getProperty(PROPERTY_PROGRAM_NAME);
    }
}

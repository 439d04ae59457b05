/*
 * Coverage snapshot that turns each section header into a coverage section class chosen by the
 * header's type. It covers line info, method data, condition, switch, case and no-condition
 * sections. Any other type is left to GenericSnapshot's default handling.
 */
package com.dratafen.datasource.legacy.cov;

import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.legacy.SnapshotReader;
import com.dratafen.datasource.legacy.SnapshotSection;
import com.dratafen.datasource.legacy.generic.GenericSnapshot;
import com.dratafen.datasource.legacy.generic.SnapshotSectionHeader;

import java.io.IOException;

public class JPCoverageSnapshot extends GenericSnapshot {

    public JPCoverageSnapshot(SnapshotReader reader) throws SnapshotException, IOException {
        super(reader);
    }

    protected SnapshotSection newSection(SnapshotSectionHeader sectionHeader){
        // Each case uses a section class's SECTION_TYPE constant, so these values must stay
        // distinct or the switch will not compile.
        switch (sectionHeader.getType()){
            case CovLineDataSection.SECTION_TYPE:
                return new CovLineDataSection(this, sectionHeader);
            case MethodDataSection.SECTION_TYPE:
                return new MethodDataSection(this, sectionHeader);
            case ConditionDataSection.SECTION_TYPE:
                return new ConditionDataSection(this, sectionHeader);
            case SwitchDataSection.SECTION_TYPE:
                return new SwitchDataSection(this, sectionHeader);
            case CaseDataSection.SECTION_TYPE:
                return new CaseDataSection(this, sectionHeader);
            case NoConditionDataSection.SECTION_TYPE:
                return new NoConditionDataSection(this, sectionHeader);
        }
        // Reached only when the type matches none of the cases above.
        return super.newSection(sectionHeader);
    }
}

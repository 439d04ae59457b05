/*
 * Opens a Profiler snapshot container, rejects containers whose header carries any other product
 * ID, and caches two product flags from the header. Section readers obtain their sections through
 * this factory. The constructor requests Strings_1 up front for non-empty containers because
 * record sections such as ThreadData_1 and TimerData_1 fetch it in their own constructors to
 * resolve names. build fills a new container from a ProfSnapshotImporter. buildAll and
 * buildSection generate the derived ScratchCCT_1 section from sections already present, and
 * removeGeneratedSections discards it again.
 */
package com.dratafen.datasource.sections.prof;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.Header;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.legacy.SnapshotException;
import com.dratafen.datasource.sections.AbstractSectionFactory;
import com.dratafen.datasource.sections.SectionException;
import com.dratafen.datasource.util.TaskUpdate;

import java.io.IOException;

/**
 * Manage access to a snapshot file. This builds sections from a snapshot file, and returns <code>Section</code> objects
 * that can provide a more convenient interface to snapshot data.
 */
public class SectionFactory extends AbstractSectionFactory
{
    /**
     * Mask in a snapshot header for producing object tracking data. Should check result with
     * <code>Header.checkProductFlag()</code>.
     */
    public static final long FLAG_OBJECT_TRACKING_ENABLED = 0x01;

    /**
     * Mask in a snapshot header for deadlock detection. Should check result with <code>Header.checkProductFlag()</code>.
     */
    public static final long FLAG_DEADLOCK_DETECTION_ENABLED = 0x02;

    /**
     * Process a snapshot container with sections. It is assumed that the container conforms to snapshot standards.
     */
    public SectionFactory(final Container container) throws SectionException
    {
        super(container);

        final Header header = container.getHeader();
        final int productID = header.getProductID();
        // Product ID 1 identifies a Profiler snapshot
        if (productID != 1)
        {
            throw new SectionException("File not recognized as a Profiler snapshot(" + productID + ").");
        }

        // Both flags are read once here and kept in final fields. The static
        // hasObjectTracking(Header) and hasDeadlockDetection(Header) overloads apply the same
        // masks to a header without building a factory.
        mObjectTracking = header.checkProductFlag(FLAG_OBJECT_TRACKING_ENABLED);
        mDeadlockDetection = header.checkProductFlag(FLAG_DEADLOCK_DETECTION_ENABLED);

        // Strings_1 is only demanded when emptyContainer reports false, so an empty container can
        // still be wrapped and then populated by build.
        if (!emptyContainer())
        {
            guaranteeSection(Strings_1.class);
        }
    }

    public void buildAll() throws SectionException
    {
        // Passes a null TaskUpdate to the overload below.
        buildAll(null);
    }

    /**
     * Build all possible generated sections from existing sections.
     */
    public void buildAll(TaskUpdate task) throws SectionException
    {
        // Generation is skipped when ScratchCCT_1 already exists, so repeated calls do not rebuild
        // it. Calling removeGeneratedSections first forces a fresh build.
        if (!hasSection(ScratchCCT_1.class))
        {
            buildScratchCCT();
        }
    }

    public void removeGeneratedSections() throws SectionException
    {
        removeSection(ScratchCCT_1.class);
    }

    /**
     * Only ScratchCCT_1 can be produced from other sections. Any other class is reported as
     * unbuildable, with its fully qualified name in the message.
     */
    protected void buildSection(final Class sectionClass) throws SectionException
    {
        if (sectionClass.equals(ScratchCCT_1.class))
        {
            buildScratchCCT();
        }
        else
        {
            throw new SectionException("Unbuildable section: " + sectionClass.getName());
        }
    }

    private void buildScratchCCT() throws SectionException
    {
        try
        {
            // The builder is given this factory as its source. Its size is computed first so the
            // container section can be allocated at that length before writeScratchCCT fills it.
            final ScratchCCTBuilder cctBuilder = new ScratchCCTBuilder(this);
            final long size = cctBuilder.getScratchCCTSize();
            final WritableSection section = newContainerSection(ScratchCCT_1.class, size);
            cctBuilder.writeScratchCCT(section);
        }
        catch (ContainerException c)
        {
            // Container failures during generation surface as SectionException, with the
            // ContainerException attached as the cause.
            throw new SectionException("Unable to process Profiler data in snapshot.", c);
        }
    }

    protected String getBasePackage()
    {
        // Uses the runtime class's package name, which for this class is the package holding
        // Strings_1, ThreadData_1 and TimerData_1.
        return getClass().getPackage().getName();
    }

    /**
     * Build all sections for a new snapshot.
     */
    public void build(final ProfSnapshotImporter importer) throws SectionException
    {
        try
        {
            // Every section follows the same four steps: ask the importer for its byte size,
            // allocate a container section of that size, let the importer write it, then commit
            // it. The order is fixed, and Strings_1 is written after ThreadData_1 and TimerData_1.
            long size = importer.getExecutionLogSize();
            WritableSection section = newContainerSection(ExecutionLog_1.class, size);
            importer.writeExecutionLog(section);
            commitContainerSection(section);

            size = importer.getTimerDataSize();
            section = newContainerSection(TimerData_1.class, size);
            importer.writeTimerData(section);
            commitContainerSection(section);

            size = importer.getThreadDataSize();
            section = newContainerSection(ThreadData_1.class, size);
            importer.writeThreadData(section);
            commitContainerSection(section);

            size = importer.getStringDataSize();
            section = newContainerSection(Strings_1.class, size);
            importer.writeStringData(section);
            commitContainerSection(section);

            size = importer.getProfilerDataSize();
            section = newContainerSection(ProfilerData_1.class, size);
            importer.writeProfilerData(section);
            commitContainerSection(section);

            size = importer.getCCTSize();
            section = newContainerSection(CallContextTree_1.class, size);
            importer.writeCCT(section);
            // The call context tree is wrapped, and its self times are converted while the section
            // is still uncommitted, so the committed section holds the converted values. By this
            // point the factory already holds the committed Strings_1 section.
            final CallContextTree_1 cct = new CallContextTree_1(section, this);
            cct.convertSelfTimes();
            commitContainerSection(section);
        }
        catch (SnapshotException e)
        {
            // Importer, I/O and container failures are each rethrown as SectionException wrapping
            // the original exception.
            throw new SectionException(e);
        }
        catch (IOException e)
        {
            throw new SectionException(e);
        }
        catch (ContainerException e)
        {
            throw new SectionException(e);
        }
    }

    public boolean hasObjectTracking()
    {
        return mObjectTracking;
    }

    public boolean hasDeadlockDetection()
    {
        return mDeadlockDetection;
    }

    /**
     * Applies the same mask as the constructor directly to a header, for callers that have not
     * built a factory.
     */
    public static boolean hasObjectTracking(Header header)
    {
        return header.checkProductFlag(FLAG_OBJECT_TRACKING_ENABLED);
    }

    public static boolean hasDeadlockDetection(Header header)
    {
        return header.checkProductFlag(FLAG_DEADLOCK_DETECTION_ENABLED);
    }

    private final boolean mObjectTracking;
    private final boolean mDeadlockDetection;
}

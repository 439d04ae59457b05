package com.dratafen.datasource.sections;

import com.dratafen.datasource.container.Container;
import com.dratafen.datasource.container.ContainerException;
import com.dratafen.datasource.container.ReadableSection;
import com.dratafen.datasource.container.SectionOutputStream;
import com.dratafen.datasource.container.WritableSection;
import com.dratafen.datasource.sections.md.JVMPIHeapDumpListener;
import com.dratafen.datasource.sections.md.JVMPIHeapDump_1;
import com.dratafen.datasource.util.TaskUpdate;

import gnu.trove.TLongArrayList;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * AbstractSectionFactory is an abstract implementation of a class to construct
 * and store sections. Within a given container, every section has a
 * two-dimensional identifier, consisting of a (section name, version) tuple. A
 * <code>SectionFactory</code> encapsulates a set of sections which are related
 * in some way. Generally, <code>SectionFactory</code>s are used for encapsulating
 * a set of sections which should maintain consistency. For example, profile data
 * for execution path data.
 * <code>SectionFactory</code>s are themselves versioned.
 *
 */
public abstract class AbstractSectionFactory {

    /**
     * This is the container every section is read from and written to. Section identity there is
     * the (name, version) pair derived from the class name.
     */
    private final Container mContainer;
    /**
     * The map is keyed by section class. Its weak references let unused sections be collected, and
     * entries whose referent was collected stay until getSection replaces them.
     */
    private final HashMap<Class,WeakReference> mCachedSections;

    /**
     * Creates a new instance of {@link AbstractSectionFactory}.  The
     * {@link SectionFactory} will store any objects it creates in the
     * given container.
     *
     * @param container the {@link Container} to store created sections.
     */
    protected AbstractSectionFactory(Container container) {
        mContainer = container;
        mCachedSections = new HashMap<Class,WeakReference>();
    }

    /**
     * The version is the text after the last underscore of the full class name, so "a.b.Foo_3"
     * gives 3. A non-numeric suffix throws NumberFormatException.
     */
    private static final int getVersion(Class sectionClass) {
        // Class name is like something_1
        int location = sectionClass.getName().lastIndexOf("_");
        if(location <= 0) throw new IllegalArgumentException("Invalid section class name: " + sectionClass.getName());
        String version = sectionClass.getName().substring(location + 1);
        return Integer.parseInt(version);
    }

    /**
     * The name is the text between the last '.' and the last '_', so "a.b.Foo_3" gives "Foo". The
     * class name must have an underscore after its last dot.
     */
    private static final String getName(Class sectionClass) {
        int start = sectionClass.getName().lastIndexOf(".");
        int end   = sectionClass.getName().lastIndexOf("_");
        return sectionClass.getName().substring(start + 1, end);
    }

    /**
     * This is the inverse of getName/getVersion: ("Foo", 3) becomes "<base package>.Foo_3".
     */
    private final String getNameForClass(String name, int version) {
        return getBasePackage() + "." + name + "_" + version;
    }

    /*package*/ final Class getClassForSection(String name, int version) throws SectionException {
        try {
            return Class.forName(getNameForClass(name, version));
        } catch(ClassNotFoundException e) {
            throw new SectionException("Unrecognized section request: " + getNameForClass(name, version), e);
        }
    }

    /**
     * Checks whether this section factory contains a cached version of the
     * given class.
     *
     * @param section the class of the section sought.
     * @return whether this container contains a cached version of the given
     *         class.
     */
    public final boolean hasSection(Class section) {
        // This asks the container, not the weak-reference cache.
        return mContainer.containsSection(getName(section), getVersion(section));
    }

    /**
     * Checks whether the current container is empty. This is generally used to
     * verify that a container can be saved to disk. Subclasses should call this
     * method to verify that a container is valid and an <code>IllegalStateException</code>
     * should be thrown on a false return.
     *
     * @return whether the current container is empty.
     */
    protected final boolean emptyContainer() {
        return mContainer.getNumSections() == 0;
    }

    /**
     * Ensures that the given class is cached in this container. If not, a
     * <code>SectionException</code> is thrown.
     *
     * @param section the class to guarantee presence of.
     * @throws SectionException if the given section is not cached.
     */
    protected final void guaranteeSection(Class section) throws SectionException {
        String name = getName(section);
        int version = getVersion(section);
        if(!mContainer.containsSection(name, version)) {
            throw new SectionException("Section not found (" + section.getName() + "): "
                                        + name + ", " + version);
        }
    }

    /**
     * Removes a section from this container.
     *
     * @param section the class to remove.
     * @throws SectionException if the section cannot be removed.
     */
    protected final void removeSection(Class section) throws SectionException {
        String name = getName(section);
        int version = getVersion(section);
        try {
            // Removing an absent section is a no-op. mCachedSections is left untouched, so
            // getSection can still return a cached instance while it stays strongly reachable.
            if(mContainer.containsSection(name, version)) {
                mContainer.removeSection(name, version);
            }
        } catch(ContainerException e) {
            throw new SectionException(e);
        }
    }

    /**
     * Gets the execution log. The execution log is unique to each
     * <code>SectionFactory</code>, but shared among all instances of it.
     * <code>ExecutionLog</code>s are guaranteed to be written as the object is
     * constructed -- an instance of it can be created via a series of
     * <code>SectionInputStream</code>s. They are generally characterized as
     * <code>key/value</code> pairs and are similar to a <code>Properties</code>
     * file in a Java file system.
     *
     * @return the execution log for this <code>SectionFactory</code> and
     *         container.
     * @throws SectionException if the execution log cannot be constructed.
     * @see java.util.Properties
     */
    public ExecutionLog getExecutionLog() throws SectionException {
        try {
            // A container without the log section yields an empty, read-only log rather than an
            // error.
            return ExecutionLog.get(mContainer);
        } catch(ContainerException e) {
            throw new SectionException(e);
        }
    }

    /**
     * Gets the console log. The console log will be unique to each
     * <code>SectionFactory</code> and returns the String representation of
     * the console used in producing this container.
     *
     * @return the string representation of the console log used to produce
     *          the container on a profile session.
     * @throws SectionException if the console log cannot be started.
     */
    public byte[] getConsoleSection() throws SectionException {
        ConsoleSection cs = ConsoleSection.getConsoleSection(mContainer, this);
        // An absent console section gives an empty array, never null.
        return (cs == null) ? new byte[0] : cs.getBytes();
    }

    /**
     * Sets the console log.
     *
     * @param content the byte representation of the console log to store with
     *  the container.
     * @throws SectionException if the section cannot be written to the
     *  container.
     */
    public void setConsoleSection(byte[] content) throws SectionException {
        try {
            // Any existing console section is replaced.
            ConsoleSection.setConsoleSection(mContainer, content);
        } catch(ContainerException c) {
            throw new SectionException(c);
        }
    }

    /**
     * Constructs all sections of this <code>SectionFactory</code>'s version.
     * In general, this is the only publicly accessible constructor method --
     * fields (sections) can be accessed by {@link getSection(Class)}. Even
     * this constructor does not set fields directly, rather it will cause an
     * error to be thrown if a section cannot be constructed.
     *
     * @throws SectionException if a section cannot be constructed.
     */
    public abstract void buildAll() throws SectionException;

    /**
     * Constructs all sections of this <code>SectionFactory</code>'s version.
     * In general, this is the only publicly accessible constructor method --
     * fields (sections) can be accessed by {@link getSection(Class)}. Even
     * this constructor does not set fields directly, rather it will cause an
     * error to be thrown if a section cannot be constructed.
     *
     * @param updater an object for updating with the number of sections starting
     *                construction, section starting construction, and number of
     *                records constructed during construction.
     * @throws SectionException if a section cannot be constructed.
     */
    public abstract void buildAll(TaskUpdate updater) throws SectionException;

    /**
     * Removes all sections which can be rebuilt (generated via recalculation).
     * The {@link #getSection(Class)} method can be expected to work on all
     * removed sections via reconstruction.
     *
     * @throws SectionException if a section cannot be removed.
     */
    public abstract void removeGeneratedSections() throws SectionException;

    /**
     * Constructs a new section of this SectionFactory, to be indentified by the
     * (name, version) tuple, and store it into the container for future access.
     * The section should be constructed in a synchronous manner, such that
     * future calls to methods of the type return sensible values.
     *
     * @param sectionClass the class of the section to construct.
     * @throws SectionException if the section cannot be constructed.
     */
    protected abstract void buildSection(Class sectionClass) throws SectionException;

    /**
     * Gets the base package under which all sections in this
     * <code>SectionFactory is housed. In general, there should almost certanly
     * be a package for sections, and then a package per version. However, this
     * is not guaranteed.
     *
     * @return the base package name of this <code>SectionFactory</code>
     * container.
     */
    protected abstract String getBasePackage();

    /**
     * Constructs a new <code>SectionOutputStream</code> which can be used for
     * storage of a given section of this <code>SectionFactory</code>.
     *
     * @param sectionClass the class of the section to store.
     * @throws ContainerException if the section cannot be created.
     * @return a newly constructed <code>SectionOutputStream</code>.
     */
    protected final SectionOutputStream newSectionOutputStream(Class sectionClass) throws ContainerException {
        String name = getName(sectionClass);
        int version = getVersion(sectionClass);
        return mContainer.getSectionOutputStream(name, version);
    }

    /**
     * Creates a new <code>WritableSection</code> which can be used to construct
     * a new instance of the given class. The <code>WritableSection</code> may
     * be written by the section's constructor and then stored in the container
     * via {@link #commitContainerSection(WritableSection)}. Prior to a call to
     * <code>commitContainerSection</code>, attempts to retrieve the section via
     * it's <code>getSection</code> method or <code>containsSection</code> will
     * fail.
     *
     * @param sectionClass the class of the new section.
     * @param size the size of the new section (in bytes).
     * @throws ContainerException if the new section cannot be constructed.
     * @return a new <code>WritableSection</code> which can be used for
     *         construction of the given section.
     */
    protected final WritableSection newContainerSection(Class sectionClass, long size) throws ContainerException {
        String name = getName(sectionClass);
        int version = getVersion(sectionClass);
        return mContainer.createSection(name, version, size);
    }

    /**
     * Commits a given writable section with the given length. If produce
     * depends on members of the container, it must be done after this call
     * returns. Produce can be set via a call to {@link #setProductFlag(long)}.
     *
     * @param section the section to commit.
     * @param length the length of the section contents.
     * @throws ContainerException if the given section cannot be stored.
     */
    protected final void commitContainerSection(WritableSection section, long length) throws ContainerException {
        mContainer.commitSection(section, length);
    }

    /**
     * Tells this <code>SectionFactory</code> instance that constructors must run
     * in order to guarantee proper operation of a section. For example, this
     * could be used to mark that durations must be produced prior to producing
     * a source calltree.
     *
     * @param flag a request to run constructors of a given section.
     * @throws ContainerException if the product of a constructor cannot be
     *                            resent.
     */
    protected final void setProductFlag(long flag) throws ContainerException {
        mContainer.setProductFlag(flag);
    }

    /**
     * Removes a requirement on a component producer. This generally requires
     * that the producer component is stable, i.e. can be truncated and rebuilt
     * at a later date without effecting the integrity of the container. This
     * <b>must not</b> be called from a helper object within a constructor --
     * only a class which extends <code>SectionFactory</code> may call this
     * method.
     *
     * @param flag the flag to remove from the requirements set.
     * @throws ContainerException if the flag can't be removed from the set of
     *                            constructor requirements.
     */
    protected final void clearProductFlag(long flag) throws ContainerException {
        mContainer.clearProductFlag(flag);
    }

    /**
     * Commits a given stream of bytes as a section. If produce depends on
     * members of the container, it must be done after this call returns. Produce
     * can be set via a call to {@link #setProductFlag(long)}.
     *
     * @param section the section to commit.
     * @throws ContainerException if the given section cannot be stored.
     */
    protected final void commitContainerSection(SectionOutputStream section) throws ContainerException {
        mContainer.commitSection(section);
    }

    /**
     * Commits a given writable section. If produce depends on members of the
     * container, it must be done after this call returns. Produce can be set
     * via a call to {@link #setProductFlag(long)}.
     *
     * @param section the section to commit.
     * @throws ContainerException if the given section cannot be stored.
     */
    protected final void commitContainerSection(WritableSection section) throws ContainerException {
        mContainer.commitSection(section);
    }

    /**
     * Gets an object of a given type. This type must be a valid section class.
     * Construction of the section will be performed via reflection -- each
     * section implementation <b>must</b> have a public constructor which takes
     * a {@link ReadableSection} and an {@link AbstractSectionFactory}. A given
     * instance will be generated upon the first call to this method, and
     * maintained with a {@link java.lang.ref.WeakReference}. This means that if
     * many objects hold a reference to a given section which is used repeatedly
     * via this method, the <code>SectionFactory</code> is guaranteed to return
     * the same object. This is not true once no strong references remain and
     * the section has been garbage collected -- precautions should be made to
     * store sections locally.
     *
     * @param sectionClass the class of the type requested.
     * @throws SectionException if a constructor for the class cannot be found or
     *                          if it cannot be constructed.
     * @return an object of the given type.
     */
    public final Object getSection(Class sectionClass) throws SectionException {
        String name = getName(sectionClass);
        int version = getVersion(sectionClass);

        // A cleared referent falls through, and the section is rebuilt from the container below.
        if(mCachedSections.containsKey(sectionClass)) {
            WeakReference ref = mCachedSections.get(sectionClass);
            Object section = ref.get();
            if(section != null) return section;
        }

        // The section is built only when the container lacks it. buildSection must store it under
        // the same (name, version), or the lookup below has nothing to read.
        if(!hasSection(sectionClass)) {
            buildSection(sectionClass);
        }

        try {
            // The section class needs a public constructor taking exactly (ReadableSection,
            // AbstractSectionFactory). Lookup failures and exceptions thrown by that constructor
            // are all wrapped in SectionException.
            Constructor ctor = sectionClass.getConstructor(
                    new Class[] {ReadableSection.class, AbstractSectionFactory.class});
            Object section = ctor.newInstance(new Object[] {mContainer.getSection(name, version), this});
            // A new weak reference replaces any stale entry for this class.
            mCachedSections.put(sectionClass, new WeakReference(section));
            return section;
        } catch(Exception e) {
            throw new SectionException("Unable to construct section: " + name, e);
        }
    }

    /**
     * Dumps a section in a human-readable manner to a given
     * <code>PrintStream</code>.  The output is different than
     * {@link #dumpSectionBytes(String, int, PrintStream)} in that it takes into
     * account some of the sections structure on top of how the section is
     * serialized bytewise.
     *
     * @param name the name of the section to dump.
     * @param version the version of the section to dump.
     * @param out the location to dump the section records to.
     * @throws ContainerException if a section cannot be dumped.
     */
    public void dumpSection(String name, int version, PrintStream out) throws ContainerException, SectionException, IOException {
        String sectionName = getNameForClass(name, version);
        try {
            // The heap dump is walked through a logging proxy instead of record by record. Every
            // listener callback is printed with its arguments.
            if(sectionName.equals(JVMPIHeapDump_1.class.getName())) {
                JVMPIHeapDump_1 hd = (JVMPIHeapDump_1) getSection(JVMPIHeapDump_1.class);
                InvocationHandler handler = new LogPassThrough(name, out);
                hd.walkDump((JVMPIHeapDumpListener) Proxy.newProxyInstance(
                    JVMPIHeapDumpListener.class.getClassLoader(),
                    new Class[] {JVMPIHeapDumpListener.class},
                    handler));
            } else {
                Object o = getSection(getClassForSection(name, version));
                // Record-based sections print their preamble and then each record. Any other
                // section falls back to a raw byte dump.
                if(o instanceof RecordBasedSection) {
                    RecordBasedSection r = (RecordBasedSection) o;
                    r.dumpPreamble(out);
                    r.toFirstRecord();
                    while(r.hasNextRecord()) {
                        r.nextRecord();
                        r.dumpRecord(out);
                    }
                } else {
                    dumpSectionBytes(name, version, out);
                }
            }
        } catch(Throwable t) {
            out.println("ERROR PROCESSING SECTION");
            t.printStackTrace(out);
            out.println();
            dumpSectionBytes(name, version, out);
        }
    }

    /**
     * Dumps all of the bytes of a section to a given output stream.
     *
     * @param name the name of the section to dump.
     * @param version the version of the section to dump.
     * @param out the location to dump the section bytes to.
     * @throws ContainerException if a section cannot be dumped.
     */
    public void dumpSectionBytes(String name, int version, PrintStream out) throws IOException, ContainerException {
        SectionByteDumper.make(mContainer, name, version).dump(4, out);
    }

    /**
     * Dumps all of the records of a section to a given <code>PrintStream</code>.
     * The given section must implement <code>RecordBasedSection</code> --
     * otherwise, an error will be thrown.
     *
     * @param name the name of the section to dump.
     * @param version the version of the section to dump.
     * @param out the location to dump the section records to.
     * @throws SectionException if a section cannot be dumped.
     */
    public void dumpSectionRecords(String name, int version, PrintStream out) throws SectionException {
        String pkg = getBasePackage();
        RecordBasedSection r;
        // Only a failed downcast is converted here. A SectionException from getSection propagates
        // unchanged.
        try {
            // Try to get section and downcast to RecordBasedSection
            // If it fails, display the rest of the message
            r = (RecordBasedSection) getSection(getClassForSection(name, version));
        } catch(ClassCastException e) {
            throw new RuntimeException("Not a record-based section (" + pkg + "): " + name + ", " + version, e);
        }

        r.dumpPreamble(out);
        r.toFirstRecord();
        while(r.hasNextRecord()) {
            r.nextRecord();
            r.dumpRecord(out);
        }
    }

    /**
     * Dumps a section in a human-readable manner to a given
     * <code>PrintStream</code> via special code in order to accurately describe
     * the special data types of the <code>readable</code>.  Normally, a
     * <code>ReadableSection</code> can only be described via the
     * <code>get/set</code> methods -- this method dives a bit deaper, into some
     * of the classes that interact with the <code>readable</code>.
     *
     * @param name the name of the section to dump.
     * @param version the version of the section to dump.
     * @param out the location to dump the section records to.
     * @throws SectionException if a section cannot be dumped.
     */
    public void dumpSectionByInterface(String name, int version, PrintStream out) throws SectionException {
        // Only the heap dump section is supported here.
        name = getNameForClass(name, version);
        if(name.equals(JVMPIHeapDump_1.class.getName())) {
            JVMPIHeapDump_1 hd = (JVMPIHeapDump_1) getSection(JVMPIHeapDump_1.class);
            InvocationHandler handler = new LogPassThrough(name, out);
            hd.walkDump((JVMPIHeapDumpListener) Proxy.newProxyInstance(
                JVMPIHeapDumpListener.class.getClassLoader(),
                new Class[] {JVMPIHeapDumpListener.class},
                handler));
        } else {
            throw new RuntimeException("Unsupported by interface dump: " + name);
        }
    }

    // Prints every call made on the proxied listener together with its arguments.
    private static class LogPassThrough implements InvocationHandler {

        private PrintStream mOut;
        private long mCallCount;
        private String mName;

        public LogPassThrough(String name, PrintStream out) {
            mOut = out;
            mName = name;
            mCallCount = 0;
        }

        /**
         * The value is printed as hexString(l), then "/", then its decimal form.
         */
        private String getString(long l) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SectionByteDumper.hexString(l));
            buffer.append("/");
            buffer.append(l);
            return buffer.toString();
        }

        private String getString(int i) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(SectionByteDumper.hexString(i));
            buffer.append("/");
            buffer.append(i);
            return buffer.toString();
        }

        // Only used for walking the heap dump
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            mOut.println("[" + (mCallCount++) + "]: " + mName + "." + method.getName() + "[" + args.length + "]");
            for(int i = 0; i < args.length; i++) {
                // TLongArrayList arguments print one element per line. Boxed int and long
                // arguments print in both hex and decimal, and anything else uses toString().
                if(args[i] instanceof TLongArrayList) {
                    TLongArrayList list = (TLongArrayList) args[i];
                    mOut.println("\targ[" + i + "]: TLongArrayList[" + list.size() + "] - ");
                    for(int j = 0; j < list.size(); j++) {
                        mOut.println("\t\t[" + j + "]: " + getString(list.get(j)));
                    }
                } else if(args[i] instanceof Integer) {
                    mOut.println("\targ[" + i + "]: " + getString(((Integer) args[i]).intValue()));
                } else if(args[i] instanceof Long) {
                    mOut.println("\targ[" + i + "]: " + getString(((Long) args[i]).longValue()));
                } else {
                    mOut.println("\targ[" + i + "]: " + args[i]);
                }
            }
            return null;
        }
    }
}

package com.dratafen.datasource.container;

/**
 * Interface that specifies how <code>Section</code>s can be accessed and manipulated.
 *
 */
public interface SectionAccess {
    /**
     * Returns the <code>Header</code> object.
     */
    public Header getHeader();

    /**
     * Adds a product flag (if it is not already present) to current product flags
     * present in file header.
     *
     * @param yesFlag flag to add.
     */
    public void setProductFlag(long yesFlag) throws ContainerException;

    /**
     * Removes a product flag (if it is present) from current product flags
     * present in file header.
     *
     * @param noFlag flag to remove.
     */
    public void clearProductFlag(long noFlag) throws ContainerException;

    /**
     * Returns an array of <code>SectionHeader</code>s.
     */
    public SectionHeader[] getSectionHeaders();

    /**
     * Determines whether the given section exists in the container.
     *
     * @param name the name of the section to look for.
     * @param type the type of section.
     */
    public boolean containsSection(String name, int type);

    /**
     * Gets the given <code>Section</code> as a <code>WritableSection</code>.
     *
     * @return the given <code>Section</code> as a <code>WritableSection</code>.
     */
    public WritableSection getSection(String name, int type);

    /**
     * Creates a <code>Section</code> to be written into.
     *
     * @param name name of the section.
     * @param type type of the section.
     * @return the given <code>Section</code> as a <code>WritableSection</code>
     */
    public WritableSection createSection(String name, int type) throws ContainerException;

    /**
     * Creates a <code>Section</code> to be written into of the specified size.
     *
     * @param name name of the section.
     * @param type type of the section.
     * @param size size of section to create in bytes.
     */
    public void createSection(String name, int type, long size) throws ContainerException;

    /**
     * Must be called when a <code>WritableSection</code> is finished being written to
     * and needs to be committed to the underlying output file.
     *
     * @param writableSection <code>WritableSection</code> to commit.
     * @throws ContainerException if any error occurs in the process of commiting.
     */
    public void commitSection(WritableSection writableSection) throws ContainerException;

    /**
     * Must be called when a <code>WritableSection</code> is finished being written to
     * and needs to be committed to the underlying output file.
     *
     * @param writableSection <code>WritableSection</code> to commit.
     * @param sectionSize     the amount of data actually written to the section - this may be
     *                        less than the total length buffered.
     * @throws ContainerException if any error occurs in the process of commiting.
     */
    public void commitSection(WritableSection writableSection, long sectionSize)
            throws ContainerException;

    /**
     * Removes the given <code>Section</code>.
     *
     * @param sectionName the name of the section to remove.
     * @param sectionType the type of the section to remove.
     */
    public void removeSection(String sectionName, int sectionType) throws ContainerException;
}

/*
 * Exposes a subgraph as a long node array and two two-dimensional long arrays.
 */
package com.dratafen.datasource.sections.md;

public interface SubGraphInterface {
    long[] getNodes();

    long[][] getRefs();

    long[][] getRfrs();
}

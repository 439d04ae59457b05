package com.dratafen.datasource.session.md.graph;

import com.dratafen.datasource.session.view.DataEdge;

/**
 * A directed edge of a memory graph, from a referrer to a referenced node.
 */
public interface Edge extends DataEdge {

    public Node from();

    public Node to();

    public String getDescription();

    public Detail[] getDetails();

    /**
     * One kind of reference (field, array element, root, ...) that makes up an edge.
     */
    public interface Detail {

        public EdgeType getType();

        public int getIndex();

        public String getDescription();

        public int getCount();
    }
}

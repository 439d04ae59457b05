/*
 * Marker interface with no methods; CallGraphEdge builds its edge contract on it.
 */
package com.dratafen.datasource.session.view;

public interface DataEdge {

}

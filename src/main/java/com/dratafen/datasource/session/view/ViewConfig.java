package com.dratafen.datasource.session.view;

/**
 * Defines the configuration parameters for a system generated 
 * view.
 */
public interface ViewConfig {

}

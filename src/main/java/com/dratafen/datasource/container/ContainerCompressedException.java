/*
 * Defines an unchecked exception with no members beyond those of RuntimeException.
 */
package com.dratafen.datasource.container;

/**
 * Because it is unchecked, methods that throw it need no throws clause.
 */
public class ContainerCompressedException extends RuntimeException {

}

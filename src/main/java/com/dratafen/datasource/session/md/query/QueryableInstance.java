package com.dratafen.datasource.session.md.query;

/**
 * An object instance that can be queried by an InstanceQueryExpr.
 *
 * @see  InstanceQueryExpr
 */
public interface QueryableInstance {

  /**
   * Return the name of the class described by this instance.
   */
  public String getClassName();

  /**
   * Return the number of references from this object.
   */
  public long getRefCount();

  /**
   * Return the number of referers to this object.
   */
  public long getRfrCount();

  /**
   * Return an iterable collection of the objects to which this object
   * refers.  The returned collection must not be modified.
   */
  public Iterable<QueryableInstance> getRefs();

  /**
   * Return an iterable collection of the objects which refer to this object.
   * The returned collection must not be modified.
   */
  public Iterable<QueryableInstance> getRfrs();

  /**
   * Return true to indicate that this object is itself an "interesting"
   * use case, rather than simply a lower-level instance.
   */
  public boolean isUseCase();
}

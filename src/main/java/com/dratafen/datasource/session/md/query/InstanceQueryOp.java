package com.dratafen.datasource.session.md.query;

/**
 * An instance query operator that may be applied directly against a
 * QueryableInstance.  Query operators may be composed and then applied as
 * predicates in a filtering expression.
 *
 * @see  QueryableInstance
 */
public interface InstanceQueryOp
{

  /**
   * Evaluate the condition of this operator on the given object.
   */
  public boolean evaluate(QueryableInstance obj);

}

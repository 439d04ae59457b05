package com.dratafen.datasource.session.md.query;

/**
 * A query expression that may contain two subcondition which are joined
 * by the '||' token.  The subconditions may be arbitrary expressions.
 */
public class InstanceQueryOrExpr implements InstanceQueryOp
{

  private final InstanceQueryOp mLHS;
  private final InstanceQueryOp mRHS;

  public InstanceQueryOrExpr(InstanceQueryOp lhs, InstanceQueryOp rhs)
  {
    mLHS = lhs;
    mRHS = rhs;
  }

  public boolean evaluate(QueryableInstance obj)
  {
    return mLHS.evaluate(obj) || mRHS.evaluate(obj);
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append(InstanceQueryExpr.Parser.LPAREN);
    buf.append(mLHS.toString());
    buf.append(' ');
    buf.append(InstanceQueryExpr.Parser.OR);
    buf.append(' ');
    buf.append(mRHS.toString());
    buf.append(InstanceQueryExpr.Parser.RPAREN);

    return buf.toString();
  }

}

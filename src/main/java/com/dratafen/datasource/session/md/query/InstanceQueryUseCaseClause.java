/*
 * Holds a use-case condition and its join operator as a clause. Its text, for example "||
 * isUseCase == false" for join OR and false, is parsed back into an InstanceQueryUseCase.
 */
package com.dratafen.datasource.session.md.query;

class InstanceQueryUseCaseClause extends InstanceQueryClause
{
  private final boolean mOp;

  InstanceQueryUseCaseClause(JoinOp join, boolean op)
  {
    super(join);
    mOp = op;
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append(joinString());
    buf.append(InstanceQueryExpr.Parser.USE_CASE);
    buf.append(' ');
    buf.append(InstanceQueryExpr.Parser.EQ);
    buf.append(' ');
    buf.append((mOp ? InstanceQueryExpr.Parser.TRUE :
                      InstanceQueryExpr.Parser.FALSE));

    return buf.toString();
  }

  boolean getOp()  { return mOp; }
}

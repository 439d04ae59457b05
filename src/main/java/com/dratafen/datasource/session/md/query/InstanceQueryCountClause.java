/*
 * Holds one count comparison and its join operator as a clause, and renders it as query text that
 * InstanceQueryClause.makeExpr joins with the other clauses and hands to the parser.
 */
package com.dratafen.datasource.session.md.query;

class InstanceQueryCountClause extends InstanceQueryClause
{

  private final InstanceQueryCountExpr.Type mType;
  private final InstanceQueryCountExpr.Op   mOp;
  private final long                        mCount;

  InstanceQueryCountClause(JoinOp join, InstanceQueryCountExpr.Type type,
                           InstanceQueryCountExpr.Op op, long count)
  {
    super(join);
    mType  = type;
    mOp    = op;
    mCount = count;
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    // With join AND, type REF_COUNT, op GE and count 5 this yields "&& refCount >= 5"; a null join
    // on the leftmost clause drops the prefix.
    buf.append(joinString());
    buf.append(mType.toToken());
    buf.append(' ');
    buf.append(mOp.toToken());
    buf.append(' ');
    buf.append(mCount);

    return buf.toString();
  }

  InstanceQueryCountExpr.Type getType()
  {
    return mType;
  }

  InstanceQueryCountExpr.Op getOp()
  {
    return mOp;
  }

  long getCount()
  {
    return mCount;
  }
}

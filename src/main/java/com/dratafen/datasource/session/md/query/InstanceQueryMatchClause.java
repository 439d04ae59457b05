/*
 * Holds one class-pattern match and its join operator as a clause. toString yields text that
 * InstanceQueryClause.makeExpr joins with the other clauses and parses, and the getters expose the
 * parts.
 */
package com.dratafen.datasource.session.md.query;

import com.dratafen.datasource.util.ClassMethodMatcher;

class InstanceQueryMatchClause extends InstanceQueryClause
{

  private final InstanceQueryMatchExpr.Type    mType;
  private final InstanceQueryMatchExpr.Op      mOp;
  private final ClassMethodMatcher mMatcher;

  InstanceQueryMatchClause(JoinOp join, InstanceQueryMatchExpr.Type type,
                           InstanceQueryMatchExpr.Op op,
                           ClassMethodMatcher matcher)
  {
    super(join);
    mType  = type;
    mOp    = op;
    mMatcher = matcher;
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append(joinString());
    buf.append(mType.toToken());
    buf.append(' ');
    buf.append(mOp.toToken());
    buf.append(' ');
    // The parser takes the pattern to be everything up to the next slash, so the matcher's text
    // must hold no slash to parse back as the same pattern.
    buf.append(InstanceQueryExpr.Parser.PAT_SEP);
    buf.append(mMatcher.toString());
    buf.append(InstanceQueryExpr.Parser.PAT_SEP);

    return buf.toString();
  }

  InstanceQueryMatchExpr.Type getType()
  {
    return mType;
  }

  InstanceQueryMatchExpr.Op getOp()
  {
    return mOp;
  }

  ClassMethodMatcher getMatcher()
  {
    return mMatcher;
  }

}

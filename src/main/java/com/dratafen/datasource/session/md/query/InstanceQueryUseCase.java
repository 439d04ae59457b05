package com.dratafen.datasource.session.md.query;

/**
 * A query expression that corresponds to a useCase condition. Useful for
 * filtering a complex query to only return objects that are use cases.
 * The default query will only return use case objects.
 */
public class InstanceQueryUseCase implements InstanceQueryOp
{
  private final boolean mUseCase;

  public InstanceQueryUseCase(boolean useCase)
  {
    mUseCase = useCase;
  }

  public boolean evaluate(QueryableInstance obj)
  {
    // With false, only instances that are not use cases match; false does not mean "either".
    return (mUseCase == obj.isUseCase());
  }

  /**
   * Always printed in the explicit "== true/false" form, even when the expression was parsed from
   * a bare "isUseCase".
   */
  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append(InstanceQueryExpr.Parser.LPAREN);
    buf.append(InstanceQueryExpr.Parser.USE_CASE);
    buf.append(' ');
    buf.append(InstanceQueryExpr.Parser.EQ);
    buf.append(' ');
    buf.append((mUseCase ? InstanceQueryExpr.Parser.TRUE :
                           InstanceQueryExpr.Parser.FALSE));
    buf.append(InstanceQueryExpr.Parser.RPAREN);

    return buf.toString();
  }

}

package com.dratafen.datasource.session.md.query;

import com.dratafen.datasource.util.ClassMethodMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A clause is one condition plus the operator that joins it to the clause before it. makeExpr
 * turns a sequence of clauses into text and parses that text.
 */
public class InstanceQueryClause
{

  // The join operator (null, AND, or OR)
  private JoinOp mJoinOp;

  public static enum JoinOp
  {
    /**
     * These tokens must equal Parser.AND and Parser.OR, since clause text is fed back to the
     * parser.
     */
    AND("&&"),
    OR("||");


    private final String mToken;

    /**
     * Construct an enumeration value with the given token.
     *
     * @param  token  An InstanceQueryExpr token for this operator.
     */
    JoinOp(String token)
    {
      mToken = token;
    }

    /**
     * Return the token used to denote this operator.
     */
    public String toToken()
    {
      return mToken;
    }
  }



  public static InstanceQueryClause create(
    JoinOp join, InstanceQueryMatchExpr.Type type,
    InstanceQueryMatchExpr.Op op, ClassMethodMatcher matcher)
  {
    return new InstanceQueryMatchClause(join, type, op, matcher);
  }

  public static InstanceQueryClause create(
    JoinOp join, InstanceQueryCountExpr.Type type,
    InstanceQueryCountExpr.Op op, long value)
  {
    return new InstanceQueryCountClause(join, type, op, value);
  }

  public static InstanceQueryClause create(JoinOp join, boolean useCase)
  {
    return new InstanceQueryUseCaseClause(join, useCase);
  }

  /**
   * Clauses are joined by single spaces without parentheses, so the parser's precedence applies:
   * [A, OR B, AND C] becomes A || (B && C). Only the first clause may have a null join op. A
   * leading op, or a missing op later on, makes parse throw. No clauses gives "", which fails with
   * a missing-expression error.
   */
  public static InstanceQueryExpr makeExpr(
    Iterable<InstanceQueryClause> clauses)
    throws InstanceQueryExpr.ParseException
  {
    StringBuilder    query  = new StringBuilder();
    String           space  = "";

    for (InstanceQueryClause clause : clauses) {
      query.append(space);
      query.append(clause.toString());
      space = " ";
    }

    return InstanceQueryExpr.parse(query.toString());

  }

  /**
   * The enumeration is drained into a list before parsing.
   */
  public static InstanceQueryExpr makeExpr(
    Enumeration<InstanceQueryClause> clauses)
    throws InstanceQueryExpr.ParseException
  {
    return makeExpr(Collections.list(clauses));
  }

  public static InstanceQueryExpr makeExpr(InstanceQueryClause[] clauses)
    throws InstanceQueryExpr.ParseException
  {
    return makeExpr(Arrays.asList(clauses));
  }


  public void setJoinOp(JoinOp op)
  {
    mJoinOp = op;
  }

  public JoinOp getJoinOp()
  {
    return mJoinOp;
  }

  //
  //---------------------------- PROTECTED INTERFACE --------------------
  //

  /**
   * Construct a clause with the given join operator.  A JoinOp may be
   * null, in which case this clause represents the leftmost clause in an
   * InstanceQueryExpr.
   */
  protected InstanceQueryClause(JoinOp join)
  {
    mJoinOp = join;
  }

  /**
   * Return a string representing our join operation.  This is a convenience
   * method when writing subclass toString() methods.
   */
  protected String joinString()
  {
    return (mJoinOp == null
                ? ""
                : mJoinOp.toToken() + " ");
  }

}

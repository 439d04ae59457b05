package com.dratafen.datasource.session.md.query;

import com.dratafen.datasource.util.ClassMethodMatcher;

/**
 * A query expression for evaluating a class or method string condition
 * over an object and its set of associated objects. Class and method
 * match expressions allow users to define a condition to check against
 * the class name of an instance or the class names of the objects
 * referenced by or referring to an object.
 */
public class InstanceQueryMatchExpr implements InstanceQueryOp
{

  /** The property to query on. */
  private final Type mType;

  /** The type of match to apply. */
  private final Op mMatch;

  /** The pattern to match on. */
  private final ClassMethodMatcher mMatcher;


  /**
   * Tokens must equal the Parser's CLASS, REF_CLASS and RFR_CLASS constants so that toString
   * output parses back.
   */
  public static enum Type
  {
    CLASS("objClass"),
    REF_CLASS("refClass"),
    RFR_CLASS("rfrClass");

    private final String mToken;

    Type(String token)
    {
      mToken = token;
    }

    public String toToken()
    {
      return mToken;
    }
  }

  /**
   * MATCHES carries true and NO_MATCH carries false. evaluate compares a match result against this
   * value instead of branching on the operator.
   */
  public static enum Op
  {
    MATCHES("~", true),
    NO_MATCH("!~", false);


    private final String mToken;

    private final boolean mValue;

    /**
     * Construct an enumeration value with the given token and boolean
     * value.  If the operator represents the positive match condition
     * (as opposed to the negative match condition), value should be
     * true, otherwise value should be false.
     */
    Op(String token, boolean value)
    {
      mToken = token;
      mValue = value;
    }

    /**
     * Return the token used to denote this operator.
     */
    public String toToken()
    {
      return mToken;
    }

    /**
     * Return a boolean representation of this operator.  If the value of
     * this operator is true, than a match condition will evaluate
     * to true (and a non-match condition to false).  If the value is
     * false, than a match condition will evaluate to false (and a non-match
     * condition to true).
     */
    boolean getValue()
    {
      return mValue;
    }
  }


  public InstanceQueryMatchExpr(Type type, Op match, ClassMethodMatcher matcher)
  {
    mType    = type;
    mMatch   = match;
    mMatcher = matcher;
  }

  public boolean evaluate(QueryableInstance obj)
  {
    Iterable<QueryableInstance> objs = null;

    switch (mType) {
    case CLASS:
      // objClass tests only the instance itself: "objClass !~ /p/" is true exactly when the class
      // does not match.
      return mMatcher.matchesClass(obj.getClassName()) == mMatch.getValue();
    case REF_CLASS:
      objs = obj.getRefs();
      break;
    case RFR_CLASS:
      objs = obj.getRfrs();
      break;
    default:
      assert false;
      return false;
    }

    // For refClass and rfrClass, the first related object that matches decides: MATCHES gives true
    // and NO_MATCH gives false. With no related objects, MATCHES is false and NO_MATCH is true.
    for (QueryableInstance o : objs) {
      mMatcher.matchesClass(o.getClassName());
      if (mMatcher.matchesClass(o.getClassName()))
        return mMatch.getValue();
    }

    // Did not include a class that matched the given pattern.  The inverse
    // of out match type is the answer.
    return !mMatch.getValue();
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append(InstanceQueryExpr.Parser.LPAREN);
    buf.append(mType.toToken());
    buf.append(' ');
    buf.append(mMatch.toToken());
    buf.append(' ');
    buf.append(InstanceQueryExpr.Parser.PAT_SEP);
    buf.append(mMatcher.toString());
    buf.append(InstanceQueryExpr.Parser.PAT_SEP);
    buf.append(InstanceQueryExpr.Parser.RPAREN);

    return buf.toString();
  }

}

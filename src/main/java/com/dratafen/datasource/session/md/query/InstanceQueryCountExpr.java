package com.dratafen.datasource.session.md.query;

/**
 * A query expression for evaluating a condition over the reference count or
 * referer count of an instance. Reference count conditions allow users to
 * query for objects that have more or less references or referrers than a
 * given value.
 */
public class InstanceQueryCountExpr implements InstanceQueryOp
{

  /** The property to query on. */
  private final Type mType;

  /** The type of comparison to apply. */
  private final Op mOp;

  /** The reference count to compare with. */
  private final long mValue;


  /**
   * Tokens must equal the Parser's REF_COUNT and RFR_COUNT constants so that toString output
   * parses back.
   */
  public static enum Type
  {
    REF_COUNT("refCount"),
    RFR_COUNT("rfrCount");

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

  public static enum Op
  {
    /**
     * Tokens must equal the Parser's comparison constants for the same reason.
     */
    LT("<"),
    LE("<="),
    EQ("=="),
    GE(">="),
    GT(">"),
    NE("!=");

    private final String mToken;

    Op(String token)
    {
      mToken = token;
    }

    public String toToken()
    {
      return mToken;
    }
  }


  public InstanceQueryCountExpr(Type type, Op op, long value)
  {
    mType  = type;
    mOp    = op;
    mValue = value;
  }

  public boolean evaluate(QueryableInstance obj)
  {
    Iterable<QueryableInstance> objs = null;
    long count;

    switch (mType) {
    case REF_COUNT:
      count = obj.getRefCount();
      break;
    case RFR_COUNT:
      count = obj.getRfrCount();
      break;
    // Unreachable while Type has only these two constants.
    default:
      assert false;
      return false;
    }

    // The instance's count is on the left and the fixed value on the right. For example, refCount
    // 3 with "<= 3" gives true, and with "< 3" gives false.
    switch (mOp) {
    case LT:
      return count < mValue;
    case LE:
      return count <= mValue;
    case EQ:
      return count == mValue;
    case GT:
      return count > mValue;
    case GE:
      return count >= mValue;
    case NE:
      return count != mValue;
    default:
      assert false;
      return false;
    }
  }

  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append(InstanceQueryExpr.Parser.LPAREN);
    buf.append(mType.toToken());
    buf.append(' ');
    buf.append(mOp.toToken());
    buf.append(' ');
    buf.append(mValue);
    buf.append(InstanceQueryExpr.Parser.RPAREN);

    return buf.toString();
  }


}

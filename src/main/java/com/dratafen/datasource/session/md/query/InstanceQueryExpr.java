package com.dratafen.datasource.session.md.query;

import com.dratafen.datasource.util.ClassMethodMatcher;
import com.dratafen.datasource.util.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A complete query expression.  An InstanceQueryExpr may be evaluated
 * against an object using the evaluate() method, or applied to a collection
 * of objects using the getMatching() method.  An InstanceQueryExpr is
 * immutable once created.
 *
 * <p>An InstanceQueryExpr is a logical expression composed of one or more
 * subexpressions under the following grammar:
 *
 * <pre>
 *   expr           ::=  orexpr
 *
 *   orexpr         ::=  andexpr
 *                   |   andexpr "||" orexpr
 *
 *   andexpr        ::=  simpleexpr
 *                   |   simpleexpr "&&" andexpr
 *
 *   simpleexpr     ::=  matchexpr
 *                   |   countexpr
 *                   |   usecaseexpr
 *                   |   "(" orexpr ")"
 *
 *   matchexpr      ::=  matchtype matchop matchstr
 *   matchtype      ::=  "objClass" | "refClass" | "rfrClass"
 *   matchop        ::=  "~" | "!~"
 *   matchstr       ::=  "/" classMethodMatcherString "/"
 *
 *   countexpr      ::=  counttype countop countval
 *   counttype      ::=  "refCount" | "rfrCount"
 *   countop        ::=  "<" | "<=" | "==" | ">=" | ">" | "!="
 *   countval       ::=  number
 *
 *   usecaseexpr    ::=  "isUseCase"
 *                   |   "isUseCase" ("==" | "!=") ("true" | "false")
 * </pre>
 */
public class InstanceQueryExpr implements InstanceQueryOp
{

  /** The implicit query expression. */
  private final InstanceQueryOp mExpr;

  /**
   * Construct a query representing the given expression.
   */
  public InstanceQueryExpr(InstanceQueryOp e)
  {
    mExpr = e;
  }

  /**
   * Evaluate this expression on the given object.
   */
  public boolean evaluate(QueryableInstance obj)
  {
    return mExpr.evaluate(obj);
  }

  /**
   * Evaluate this expression on the given collection of objects and
   * return a list with the matching objects.
   */
  public List<QueryableInstance> getMatching(Iterable<QueryableInstance> objs)
  {
    // Returns a new list in the iteration order of objs; it is empty when nothing matches.
    ArrayList<QueryableInstance> matching = new ArrayList<QueryableInstance>();

    for (QueryableInstance obj : objs) {
      if (evaluate(obj))
        matching.add(obj);
    }

    return matching;
  }

  /**
   * Parse the given expression and return an InstanceQueryExpr if the
   * expression is syntactically valid.  A ParseException is thrown if the
   * expression contains a syntax error or cannot be parsed.
   */
  public static InstanceQueryExpr parse(String str)
    throws ParseException
  {
    // ParseException extends IllegalArgumentException, so callers are not forced to catch it.
    return new InstanceQueryExpr(new Parser(str).parse());
  }

  /**
   * Return a string representation of this expression.
   */
  @Override
  public String toString()
  {
    return mExpr.toString();
  }

  /*---------------------------- INNER CLASSES ---------------------------*/

  public static class ParseException extends IllegalArgumentException {

    // The position into the original expression string at which the error
    // occurred.
    private final int mPos;

    /**
     * Construct an exception with the given message id.
     *
     * @param  msg  A message id.
     */
    ParseException(String msg, int pos)
    {
      super(Resources.instance().getMessage(msg, pos));
      mPos = pos;
    }


    /**
     * Construct an exception with the given message id, that applies to
     * the expression as a whole.
     *
     * @param  msg   A message id.
     */
    ParseException(String msg)
    {
      super(Resources.instance().getMessage(msg));
      // -1 marks an error tied to the whole expression rather than to a position.
      mPos = -1;
    }

    /**
     * Return the position into the original expression string at which
     * the error was detected.  If a parse exception is not associated
     * with a specific position, -1 is returned.
     */
    public int getPos()
    {
      return mPos;
    }
  }

  /**
   * This class implements a recursive-desent parser according to the grammar
   * given above.
   */
  static class Parser {

    private final String mExprStr;

    /**
     * mPos is the next unread character. mMark is a single saved position, so reset only returns
     * to the latest mark(), and each step marks again before reading its token.
     */
    private int mPos;
    private int mMark;

    /**
     * The toString methods also print these tokens, so changing one changes the printed form as
     * well.
     */
    static final String AND          = "&&";
    static final String OR           = "||";
    static final String LPAREN       = "(";
    static final String RPAREN       = ")";
    static final String CLASS        = "objClass";
    static final String REF_CLASS    = "refClass";
    static final String RFR_CLASS    = "rfrClass";
    static final String MATCHES      = "~";
    static final String NO_MATCH     = "!~";
    static final String PAT_SEP      = "/";
    static final String REF_COUNT    = "refCount";
    static final String RFR_COUNT    = "rfrCount";
    static final String LT           = "<";
    static final String LE           = "<=";
    static final String EQ           = "==";
    static final String NE           = "!=";
    static final String GE           = ">=";
    static final String GT           = ">";
    static final String USE_CASE     = "isUseCase";
    static final String TRUE         = "true";
    static final String FALSE        = "false";

    Parser(String expr)
    {
      mExprStr = expr;
      mPos     = 0;
    }

    InstanceQueryOp parse()
    {
      InstanceQueryOp expr = parseOrExpr();

      skipWS();
      // Text left after a complete expression, such as the ")" in "refCount > 1 )", is an error at
      // its position. An empty string fails earlier with a missing-expression error at 0.
      if (mPos != mExprStr.length())
        throw new ParseException("iqp_extra_msg", mPos);

      return expr;
    }

    private InstanceQueryOp parseOrExpr()
    {
      skipWS();
      InstanceQueryOp expr = parseAndExpr();

      skipWS();
      while (lookingAt(OR)) {
        skip(OR.length());
        skipWS();
        // The recursive call absorbs every later "||" term, so a || b || c nests as a || (b || c).
        expr = new InstanceQueryOrExpr(expr, parseOrExpr());

        skipWS();
      }

      return expr;
    }


    private InstanceQueryOp parseAndExpr()
    {
      skipWS();
      InstanceQueryOp expr = parseSimpleExpr();

      skipWS();
      while (lookingAt(AND)) {
        skip(AND.length());
        skipWS();
        // "&&" terms are gathered below the "||" level, so "&&" binds tighter: a || b && c means a
        // || (b && c). Chains nest to the right as in parseOrExpr.
        expr = new InstanceQueryAndExpr(expr, parseAndExpr());

        skipWS();
      }

      return expr;
    }

    private InstanceQueryOp parseSimpleExpr()
    {
      skipWS();

      if (lookingAt(LPAREN)) {
        skip(LPAREN.length());
        InstanceQueryOp expr = parseOrExpr();

        skipWS();
        if (!lookingAt(RPAREN))
          throw new ParseException("iqp_missing_rparen_msg", mPos);

        skip(RPAREN.length());
        return expr;
      }

      InstanceQueryOp expr;

      // Each alternative restores the position when its keyword is absent, so the next one starts
      // at the same place. Once a keyword is seen, a bad remainder throws instead of falling
      // through.
      expr = parseMatchExpr();
      if (expr != null)
        return expr;

      expr = parseCountExpr();
      if (expr != null)
        return expr;

      expr = parseUCExpr();
      if (expr != null)
        return expr;

      throw new ParseException("iqp_missing_expr_msg", mPos);
    }

    private InstanceQueryOp parseMatchExpr()
    {
      skipWS();
      mark();

      InstanceQueryMatchExpr.Type   type    = getMatchType();
      if (type == null) {
        // Not a match keyword; give back the word so the count and use-case alternatives can read
        // it.
        reset();
        return null;
      }

      skipWS();
      mark();

      InstanceQueryMatchExpr.Op op      = getMatchOp();
      if (op == null) {
        // Rewinding first makes the error position point at where the operator was expected.
        reset();
        throw new ParseException("iqp_missing_match_op_msg", mPos);
      }

      skipWS();
      mark();

      ClassMethodMatcher matcher = getMatcher();
      if (matcher == null) {
        reset();
        throw new ParseException("iqp_invalid_matcher_msg", mPos);
      }

      InstanceQueryOp expr =
        new InstanceQueryMatchExpr(type, op, matcher);

      return expr;
    }


    private InstanceQueryOp parseCountExpr()
    {
      skipWS();
      mark();

      InstanceQueryCountExpr.Type   type    = getCountType();
      if (type == null) {
        reset();
        return null;
      }

      skipWS();
      mark();

      InstanceQueryCountExpr.Op     op      = getCountOp();
      if (op == null) {
        reset();
        throw new ParseException("iqp_missing_cmp_op_msg", mPos);
      }

      skipWS();
      mark();

      // getNumber throws NumberFormatException, an IllegalArgumentException, when there are no
      // digits or the value exceeds Long.MAX_VALUE, e.g. 9223372036854775808.
      try {
        long value = getNumber();
        InstanceQueryOp expr =
          new InstanceQueryCountExpr(type, op, value);

        return expr;
      }
      catch (IllegalArgumentException ex) {
        reset();
        throw new ParseException("iqp_invalid_number_msg", mPos);
      }
    }


    private InstanceQueryOp parseUCExpr()
    {
      skipWS();
      mark();

      String uc = getWord();
      // getWord reads the whole identifier, so "isUseCaseX" is not taken as the keyword.
      if (!USE_CASE.equals(uc)) {
        reset();
        return null;
      }

      skipWS();
      mark();

      try {
        boolean useCase;

        // useCase is optional.  If no = operator is present, then useCase
        // defaults to true.
        if (lookingAt(NE)) {
          skip(NE.length());
          useCase = !getBoolean();
        }
        else if (lookingAt(EQ)) {
          skip(EQ.length());
          useCase = getBoolean();
        }
        else
          useCase = true;

        InstanceQueryOp expr = new InstanceQueryUseCase(useCase);
        return expr;
      }
      catch (IllegalArgumentException ex) {
        // Only getBoolean throws here, when neither "true" nor "false" follows the operator.
        reset();
        throw new ParseException("iqp_invalid_boolean_msg", mPos);
      }
    }


    private InstanceQueryMatchExpr.Type getMatchType()
    {
      skipWS();

      InstanceQueryMatchExpr.Type type;
      // A longer identifier such as "objClassX" is read whole and matches no keyword.
      String token = getWord();

      if (CLASS.equals(token))
        type = InstanceQueryMatchExpr.Type.CLASS;
      else if (REF_CLASS.equals(token))
        type = InstanceQueryMatchExpr.Type.REF_CLASS;
      else if (RFR_CLASS.equals(token))
        type = InstanceQueryMatchExpr.Type.RFR_CLASS;
      else
        type = null;

      return type;
    }

    private InstanceQueryMatchExpr.Op getMatchOp()
    {
      skipWS();

      final InstanceQueryMatchExpr.Op op;

      if (lookingAt(MATCHES)) {
        skip(MATCHES.length());
        op = InstanceQueryMatchExpr.Op.MATCHES;
      }
      else if (lookingAt(NO_MATCH)) {
        skip(NO_MATCH.length());
        op = InstanceQueryMatchExpr.Op.NO_MATCH;
      }
      else
        op = null;

      return op;
    }

    private ClassMethodMatcher getMatcher()
    {
      skipWS();

      // The pattern runs up to the next "/", so it cannot contain "/". A missing closing "/", or a
      // pattern ClassMethodMatcher rejects, yields null.
      if (!lookingAt(PAT_SEP))
        return null;

      skip(PAT_SEP.length());

      int start = mPos;

      while (mPos < mExprStr.length() && !lookingAt(PAT_SEP))
        ++mPos;

      if (mPos < mExprStr.length()) {
        String pattern = mExprStr.substring(start, mPos);
        skip(PAT_SEP.length());

        try {
          return new ClassMethodMatcher(pattern);
        }
        catch (IllegalArgumentException ex) {
          return null;
        }
      }
      else
        return null;
    }

    private InstanceQueryCountExpr.Type getCountType()
    {
      skipWS();

      InstanceQueryCountExpr.Type type;
      String token = getWord();

      if (REF_COUNT.equals(token))
        type = InstanceQueryCountExpr.Type.REF_COUNT;
      else if (RFR_COUNT.equals(token))
        type = InstanceQueryCountExpr.Type.RFR_COUNT;
      else
        type = null;

      return type;
    }

    private InstanceQueryCountExpr.Op getCountOp()
    {
      skipWS();

      final InstanceQueryCountExpr.Op op;

      // "<=" and ">=" must be tried before "<" and ">", which are their prefixes. Otherwise "<= 5"
      // would stop at "<" and reading the number would fail at "=".
      if (lookingAt(LE)) {
        skip(LE.length());
        op = InstanceQueryCountExpr.Op.LE;
      }
      else if (lookingAt(LT)) {
        skip(LT.length());
        op = InstanceQueryCountExpr.Op.LT;
      }
      else if (lookingAt(EQ)) {
        skip(EQ.length());
        op = InstanceQueryCountExpr.Op.EQ;
      }
      else if (lookingAt(NE)) {
        skip(NE.length());
        op = InstanceQueryCountExpr.Op.NE;
      }
      else if (lookingAt(GE)) {
        skip(GE.length());
        op = InstanceQueryCountExpr.Op.GE;
      }
      else if (lookingAt(GT)) {
        skip(GT.length());
        op = InstanceQueryCountExpr.Op.GT;
      }
      else
        op = null;

      return op;
    }

    private long getNumber()
      throws NumberFormatException
    {
      skipWS();

      int start = mPos;
      // Only digits are read, with no sign, so negative values cannot be written.
      while (mPos < mExprStr.length() &&
             Character.isDigit(mExprStr.charAt(mPos))) {
        ++mPos;
      }

      return Long.parseLong(mExprStr.substring(start, mPos));
    }


    private boolean getBoolean()
      throws IllegalArgumentException
    {
      skipWS();

      // Only a prefix is checked, so "truex" consumes "true" and leaves "x" to be reported as
      // extra text.
      if (lookingAt(TRUE)) {
        skip(TRUE.length());
        return true;
      }
      else if (lookingAt(FALSE)) {
        skip(FALSE.length());
        return false;
      }
      else
        throw new IllegalArgumentException();
    }

    private String getWord()
    {
      skipWS();

      int start = mPos;
      String word;

      // Returns null, not "", when the next character cannot start an identifier, and the position
      // is left unchanged.
      if (mPos < mExprStr.length() &&
          Character.isJavaIdentifierStart(mExprStr.charAt(mPos))) {
        ++mPos;

        while (mPos < mExprStr.length() &&
               Character.isJavaIdentifierPart(mExprStr.charAt(mPos))) {
          ++mPos;
        }

        word = mExprStr.substring(start, mPos);
      }
      else
        word = null;

      return word;
    }



    private void skipWS()
    {
      while (mPos < mExprStr.length() &&
             Character.isWhitespace(mExprStr.charAt(mPos))) {
        ++mPos;
      }
    }

    private boolean lookingAt(String str)
    {
      int i = 0;
      // The loop stops at the end of the input, so a token cut off there fails the final length
      // check. An empty str always matches.
      while (i < str.length() && (mPos+i) < mExprStr.length()) {
        if (str.charAt(i) != mExprStr.charAt(mPos+i))
          return false;

        ++i;
      }

      return i == str.length();
    }

    private void mark()
    {
      mMark = mPos;
    }

    private void reset()
    {
      mPos = mMark;
    }

    private void skip(int i)
    {
      // There is no bounds check; callers only skip a token that lookingAt has just confirmed.
      mPos += i;
    }
  }


  /*------------------------------- MAIN() ------------------------------*/
  /**
   * For debugging. Prints out the results to standard out.
   */

  public static void main(String args[])
  {
    // Each argument is printed in its fully parenthesized form; a bad one throws ParseException
    // and ends the loop.
    for (String expr : args) {
      InstanceQueryOp e = parse(expr);
      System.out.println(e.toString());
    }
  }
}

package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.util.Stack;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Building blocks to create an SQL query declaration.
 * 
 * Handle parameters and values.
 * 
 * @see QueryRequest
 */
public abstract class QueryBuilder extends SqlStatementBuilder
{
  /**
   * Every placeholder written into the SQL text must be matched by a ColumnValue in params, in the
   * same order.
   */
  public static final String PLACEHOLDER = "?";

  protected final Buf buffer = new Buf();

  /**
   * Holds condition fragments, usually Buf instances. Operators pop their operands and push the
   * combined result, so the top ends up as the whole condition.
   */
  protected final Stack operands = new Stack();

  /** Entry is: <code>ColumnValue</code> */
  protected List params = new ArrayList(16);

  private StateManagerImpl stateManager;

  private FieldMetaData fieldMetaData;

  public final boolean isSelect()
  {
    // True only for QueryRequest subclasses.
    return this instanceof QueryRequest;
  }

  /**
   * @see com.pridevia.jcredo.sql.SqlStatementBuilder#reset()
   */
  @Override
  public void reset()
  {
    super.reset();
    buffer.clear();
    operands.clear();
    params.clear();

    // Cleared so that setStateManager can be called again after a reset.
    stateManager = null;
  }

  /**
   * Return a description of the params to use in tracing.
   */
  public final String describeParams()
  {
    return params.toString();
  }

  public final QueryBuilder pushOperand(Object value)
  {
    operands.push(value);
    return this;
  }

  public final QueryBuilder addParam(ColumnValue cv)
  {
    return addParamValue(cv, true);
  }

  /**
   * @param registerColumn
   *          is true when an equality condition with a placeholder is also
   *          pushed for the column; false otherwise.
   * @return This <code>QueryBuilder</code> (chain operation)
   * @see #registerTable(Table)
   */
  protected final QueryBuilder addParamValue(ColumnValue cv,
      boolean registerColumn)
  {
    if (cv == null) {
      throw new IllegalArgumentException("Null param");
    }
    // Params are bound in insertion order, which must follow the order their placeholders appear
    // in the text.
    params.add(cv);

    if (registerColumn) {
      addEqualCondition(cv.getColumn(), PLACEHOLDER);
    }
    return this;
  }

  public void bindParameters(SQLSession sess) throws SQLException
  {
    sess.getPrepStmtSetter().setParameters(params);
  }

  /**
   * Append an optionally qualified column name into the buffer.
   * 
   * @return Reference to the passed buffer.
   * @see #usesAliases()
   */
  protected Buf appendColumn(Buf buf, Column col)
  {
    if (usesAliases()) {
      buf.append(aliasFor(col.getOwner())).append(".");
    }
    return buf.append(col.getName());
  }

  public final Buf newColumnBuffer(Column col)
  {
    return appendColumn(new Buf(), col);
  }

  public final QueryBuilder addColumnValues(Column[] cols, Object[] vals)
  {
    for (int i = 0; i < cols.length; i++) {
      addColumnValue(cols[i], vals[i]);
    }
    return this;
  }

  public final QueryBuilder addColumnValue(Column col, Object val)
  {
    // Checked before addParam pushes the new equality. If a condition was already on the stack,
    // the two are ANDed, e.g. "A" becomes "A AND COL=?".
    boolean nested =!operands.isEmpty();
    addParam(new ColumnValue(col, val));
    if (nested) {
      joinAnd();
    }
    return this;
  }

  public final QueryBuilder joinIfNested()
  {
    // ANDs the top two operands only when there are at least two. The top is popped and pushed
    // back just to look beneath it.
    if (operands.isEmpty()) {
      return this;
    }
    Object oldValue = operands.pop();

    boolean nested = !operands.isEmpty();
    operands.push(oldValue);

    if (nested) {
      joinAnd();
    }
    return this;
  }

  /**
   * Add an expression like <code>"SUB_ID IN (?, ?)"</code>, where
   * <code>SUB_ID</code> is the name of the passed <code>Column</code>.
   * 
   * @see #addEqualCondition(Column, Object)
   */
  public QueryBuilder addInCondition(Column col, Collection children)
  {
    // Elements add params without equality conditions. Two elements give "COL IN (?, ?)"; an empty
    // collection gives "COL IN ()".
    Buf buf = appendColumn(new Buf(), col).append(" IN (");
    for (Iterator iter = children.iterator(); iter.hasNext();) {
      buf.append(PLACEHOLDER);
      Object elem = iter.next();
      addParamValue(new ColumnValue(col, elem), false);
      buf.append(", ");
    }
    if (!children.isEmpty()) {
      buf.removeLast();
    }
    buf.append(")");
    operands.push(buf);
    return this;
  }

  /**
   * The columns of one row are ANDed and rows are ORed. Null rows are skipped and not counted,
   * and cols must be at least as long as each row.
   */
  public QueryBuilder addMultiRowCondition(Column[] cols, Collection rows)
  {
    int rowCounter = 0;
    for (Iterator iter = rows.iterator(); iter.hasNext();) {
      Object[] row = (Object[]) iter.next();
      if (row == null) {
        continue;
      }
      for (int i = 0; i < row.length; i++) {
        addParamValue(new ColumnValue(cols[i], row[i]), true);
        if (i > 0) {
          applyAnd();
        }
      }
      if (rowCounter > 0) {
        applyOr();
      }
      rowCounter++;
    }
    return this;
  }

  /**
   * Add an expression like <code>"SUB_ID=42"</code>, where <code>SUB_ID</code>
   * is the name of the passed <code>Column</code>.
   * 
   * The column name is qualified by #appendColumn if aliases are used.
   * 
   * @return This <code>QueryBuilder</code> (chain operation)
   * 
   * @see #addInCondition(Column, Collection)
   * @see #addColumnValue(Column, Object)
   */
  protected QueryBuilder addEqualCondition(Column col, Object val)
  {
    registerTable(col.getOwner());

    Buf buf = appendColumn(new Buf(), col);
    // A null value gives "IS NULL" and binds no parameter. Otherwise the value's text is inserted
    // as-is, so PLACEHOLDER gives "COL=?".
    if (val == null) {
      buf.append(" IS NULL ");
    }
    else {
      buf.append("=").append(val.toString());
    }
    // Tags the fragment so applyOperator can parenthesize it under a higher-priority operator.
    buf.setOperation(SqlOperator.EQ);
    operands.push(buf);

    return this;
  }

  public final QueryBuilder applyEquals()
  {
    return applyOperator(SqlOperator.EQ);
  }

  public final QueryBuilder applyNotEquals()
  {
    return applyOperator(SqlOperator.NE);
  }

  public final QueryBuilder applyGreaterThan()
  {
    return applyOperator(SqlOperator.GT);
  }

  public final QueryBuilder applyBetweenStart()
  {
    return applyOperator(SqlOperator.GE);
  }

  public final QueryBuilder applyLessThan()
  {
    return applyOperator(SqlOperator.LT);
  }

  public final QueryBuilder applyLike()
  {
    return applyOperator(SqlOperator.LIKE);
  }

  public final QueryBuilder applyIn()
  {
    return applyOperator(SqlOperator.LE);
  }

  public final QueryBuilder applyAdd()
  {
    return applyOperator(SqlOperator.ADD);
  }

  public final QueryBuilder applyOuterJoin()
  {
    return applyOperator(SqlOperator.SUBTRACT);
  }

  public final QueryBuilder applyIsNullOp()
  {
    return applyOperator(SqlOperator.MULTIPLY);
  }

  public final QueryBuilder applyBetween()
  {
    applyOperator(SqlOperator.COMMA);
    return applyOperator(SqlOperator.MOD);
  }

  public final QueryBuilder applyNot()
  {
    return applyOperator(SqlOperator.NOT);
  }

  private final QueryBuilder applyAnd()
  {
    return applyOperator(SqlOperator.AND);
  }

  public QueryBuilder joinAnd()
  {
    return applyAnd();
  }

  private final QueryBuilder applyOr()
  {
    return applyOperator(SqlOperator.OR);
  }

  public QueryBuilder joinOr()
  {
    return applyOr();
  }

  public final QueryBuilder applyXor()
  {
    return applyOperator(SqlOperator.NEGATE);
  }

  /**
   * Add an NULL condition for the column passed in.
   * 
   * @return This <code>QueryBuilder</code> (chain operation)
   */
  public final QueryBuilder addIsNull(Column col)
  {
    return addEqualCondition(col, null);
  }

  /**
   * Convert the passed object into a Buffer for reuse.
   * 
   * In worst case, create a Buf and call append.
   * 
   * @return A new or the same instance with the string representation of the
   *         passed object.
   */
  protected static final Buf toBuffer(Object obj)
  {
    if (obj instanceof Buf) {
      return (Buf) obj;
    }

    return new Buf().append(obj);
  }

  /**
   * Pop the operand(s) from the stack, combine them with the operator and push
   * the result; operands whose operator binds weaker get parentheses.
   */
  private final QueryBuilder applyOperator(SqlOperator beta)
  {
    // The right operand is popped first because it was pushed last.
    Object right = operands.pop();

    Buf buf;

    if (beta.binary == false) {
      // Unary: the two prefixes give the operator text, " (", the operand, then ")".
      buf = toBuffer(right).pref(" (").pref(beta.operation);
      buf.append(")");
    }
    else {
      // The left operand's Buf is extended in place and becomes the result.
      buf = toBuffer(operands.pop());

      // Only an operand whose operator has lower priority than beta is parenthesized. Equal
      // priority and untagged fragments stay bare.
      boolean cut = ((buf.operation != null && buf.operation.priority < beta.priority));
      if (cut) {
        buf.pref("(");
        buf.append(")");
      }

      buf.append(" ").append(beta.operation).append(" ");

      if (right instanceof Buf) {
        SqlOperator alpha = ((Buf) right).operation;
        cut = (alpha != null && alpha.priority < beta.priority);
      }
      else {
        // Operands that are not Buf instances are never parenthesized.
        cut = false;
      }

      if (cut) {
        buf.append("(");
      }

      buf.append(right);

      if (cut) {
        buf.append(")");
      }
    }

    // Records beta so later operators can decide on parentheses for this result.
    buf.operation = beta;
    operands.push(buf);
    return this;
  }

  protected Buf buildWhereClause()
  {
    buffer.clear();

    // No conditions means no WHERE clause at all.
    if (operands.isEmpty()) {
      return buffer;
    }

    buffer.append(" WHERE ");

    // Only the top operand is used, and peek leaves the stack intact. All conditions must already
    // be combined into one.
    Buf obj = (Buf) operands.peek();
    buffer.append(obj.removeEnclosingParenthesis());

    return buffer;
  }

  public final StateManagerImpl getStateManager()
  {
    return stateManager;
  }

  public final void setStateManager(StateManagerImpl stateManager)
  {
    // May be set once until reset clears it; a second call throws.
    if (this.stateManager != null) {
      throw new IllegalStateException();
    }
    this.stateManager = stateManager;
  }

  public final FieldMetaData getFieldMetaData()
  {
    return fieldMetaData;
  }

  public final void setFieldMetaData(FieldMetaData fieldmd)
  {
    // reset leaves this field as is, so it can be set only once per builder.
    if (fieldMetaData != null) {
      throw new IllegalStateException();
    }
    fieldMetaData = fieldmd;
  }
}

/*
 * Turns the open result set of an SQL session into a list of row objects built by a
 * RowObjectFactory. Forward-only results, and any negative fetch size, are read completely into
 * memory, and the session's result set is closed at once. Scrollable results are wrapped in a lazy
 * list that reads rows on demand and can count them in several ways. Both kinds of list report
 * element reads and closing back to the session.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jdbc.LazyResultList;
import com.pridevia.jdbc.ResultSetList;
import com.pridevia.jdbc.RowObjectFactory;
import com.pridevia.util.IntegerProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;

public class ResultSetFactory {
	public static int UNSET_FETCH_SIZE;
	public static final Object SELECT_COUNT_KEY;
	private static boolean typeInfoSupported;

	private ResultSetFactory() {
	}

	public static final ResultSetList query(SQLSession session, int fetchSize, RowObjectFactory factory) {
		ResultSet resultSet = session.resultSet;
		// Defaults to ResultSet.TYPE_FORWARD_ONLY. The driver's real type is asked for only while
		// the static flag says getType is available.
		int resultSetType = 1003;
		if (typeInfoSupported) {
			try {
				resultSetType = resultSet.getType();
			} catch (Exception e) {
				;
			} catch (AbstractMethodError e) {
				typeInfoSupported = false;
			}
		}

		try {
			// UNSET_FETCH_SIZE (Integer.MIN_VALUE) means the session's prefetch count is used
			// instead.
			if (fetchSize == UNSET_FETCH_SIZE) {
				fetchSize = session.getPrefetchCount();
			}

			ResultSetList list;
			// scrollable result sets are read lazily, forward-only ones are fetched completely
			if (fetchSize < 0 || resultSetType != 1004 && resultSetType != 1005) {
				list = createFetchedList(session, factory);
			} else {
				list = createLazyList(session, fetchSize, factory);

				// Reads up to fetchSize rows ahead. For example, with fetchSize 10 the first 10
				// rows are built now and later rows are built on access.
				for(Iterator iterator = list.iterator(); iterator.hasNext() && fetchSize > 0; --fetchSize) {
					iterator.next();
				}
			}

			return list;
		} catch (SQLException e) {
			// The error is passed to SQLExcp.regular; null is returned only if that call returns.
			SQLExcp.regular(e);
			return null;
		}
	}

	private static final ResultSetList createLazyList(SQLSession session, int fetchSize, RowObjectFactory factory) throws SQLException {
		try {
			// If the driver refuses the fetch-size hint, the failure is ignored and the lazy list
			// still uses fetchSize.
			session.resultSet.setFetchSize(fetchSize);
		} catch (SQLException e) {
			;
		}

		return new ResultSetFactory.LazyList(session, fetchSize, factory);
	}

	private static final ResultSetList createFetchedList(SQLSession session, RowObjectFactory factory) throws SQLException {
		return new ResultSetFactory.FetchedResultSet(session, factory);
	}

	static {
		UNSET_FETCH_SIZE = -2147483648;
		SELECT_COUNT_KEY = SQLSession.nextKey();
		typeInfoSupported = true;
	}

	private static class FetchedResultSet extends AbstractList implements ResultSetList {
		ClosedException closedError;
		final List rows = new ArrayList(256);
		final SQLSession context;

		FetchedResultSet(SQLSession session, RowObjectFactory factory) throws SQLException {
			ResultSet resultSet = session.resultSet;
			this.context = session;

			// All rows are built eagerly and then the session's result set is closed, so this list
			// no longer needs the cursor.
			while(resultSet.next()) {
				this.rows.add(factory.createObject(resultSet));
			}

			session.closeResultSet();
		}

		public final boolean isSizeKnown() {
			return true;
		}

		public final Object get(int index) {
			this.checkOpen();
			Object row = this.rows.get(index);
			this.context.notifyValue(IntegerProvider.get(index), row, this);
			return row;
		}

		public final int size() {
			this.checkOpen();
			return this.rows.size();
		}

		private final void checkOpen() {
			if (this.isClosed()) {
				throw this.closedError.getUserException();
			}
		}

		public final void close() throws SQLException {
			// Closing is idempotent: the session is notified once, and the stored exception makes
			// later get and size calls fail.
			if (!this.isClosed()) {
				this.context.notifyQuery(this);
				this.closedError = new ClosedException();
			}

		}

		public final boolean isClosed() {
			return this.closedError != null;
		}
	}

	private static class LazyList extends LazyResultList {
		final RowObjectFactory factory;
		final SQLSession context;
		final int sizeMethod;
		private ClosedException closedError;

		LazyList(SQLSession session, int fetchSize, RowObjectFactory factory) throws SQLException {
			super(session.resultSet, fetchSize);
			this.factory = factory;
			this.context = session;
			this.sizeMethod = this.resolveSizeMethod();
			this.prefetchSize();
		}

		/**
		 * Size methods 4 and 5 count the rows right away. Method 5 is also the fallback when the
		 * fetch manager cannot be read.
		 */
		private final void prefetchSize() {
			switch(this.sizeMethod) {
			case 4:
			case 5:
				this.size();
			default:
			}
		}

		private final int resolveSizeMethod() {
			try {
				return this.context.getFetchManager().getResultSetSizeMethod();
			} catch (Exception e) {
				return 5;
			}
		}

		protected final void onElementLoaded(Integer index, Object element) {
			this.context.notifyValue(index, element, this);
		}

		protected final void setKnownSize(int size) {
			super.setKnownSize(size);
			this.context.notifyRead(this);
		}

		public final Object loadCurrent() throws SQLException {
			return this.factory.createObject(this.resultSet);
		}

		protected final int countRows() throws SQLException {
			// Methods 1 and 4 run a separate count query, 2 reports Integer.MAX_VALUE, 3 always
			// throws, and any other method lets the base list count.
			switch(this.sizeMethod) {
			case 1:
			case 4:
				this.checkReopen();
				return this.countRows2();
			case 2:
				return Integer.MAX_VALUE;
			case 3:
				throw new JDOUserException("getSize() is set to JDBCFetchManager.SIZE_METHOD_THROW_EXCEPTION");
			default:
				return super.countRows();
			}
		}

		private final int countRows2() throws SQLException {
			Object key = ResultSetFactory.SELECT_COUNT_KEY;
			// The count request is whatever comes back when null is stored under SELECT_COUNT_KEY
			// in the session; getting nothing back is a fatal internal error.
			QueryRequest countRequest = (QueryRequest)this.context.putUserValue(key, null);
			if (countRequest == null) {
				throw new JDOFatalInternalException("SIZE_METHOD_SELECT_COUNT not properly implemented");
			} else {
				return this.context.executeCountQuery(countRequest);
			}
		}

		public final void onSQLException(SQLException e) {
			SQLExcp.regular(e);
		}

		protected final void closeResultSet() throws SQLException {
			if (this.context != null) {
				this.context.closeResultSet();
			} else {
				super.closeResultSet();
			}

		}

		public final void close() throws SQLException {
			this.context.notifyQuery(this);
			super.close();
		}

		public final void reopen() {
			// Reopening always fails; one ClosedException is created when first needed and then
			// reused.
			if (this.closedError == null) {
				this.closedError = new ClosedException();
			}

			throw this.closedError.getUserException();
		}
	}
}

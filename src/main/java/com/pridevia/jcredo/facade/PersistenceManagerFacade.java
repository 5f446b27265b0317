/*
 * Wraps a PersistenceManagerImpl and forwards each JDO operation to it between a matching enter()
 * and leave() on the delegate. A closed or released manager fails with a ClosedException instead
 * of reaching the delegate. The shared state is the delegate field and closedException: close()
 * sets closedException and then nulls and closes the delegate, while finalize() kills and nulls a
 * delegate that was never closed. Every forwarding method goes through getImpl(), so all of them
 * observe a close. Callers must close the facade, or the delegate is only killed at finalization,
 * with a creation trace logged if configured.
 */
package com.pridevia.jcredo.facade;

import com.pridevia.jcredo.core.BasicFacade;
import com.pridevia.jcredo.core.FetchManager;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.pub.DetachDescriptor;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;

import java.util.Collection;
import java.util.logging.Level;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;

/**
 * Raw types are needed because the overridden JDO methods take raw Collection and Class
 * parameters.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PersistenceManagerFacade extends BasicFacade implements JCredoPersistenceManager
{
	// Volatile because close() and finalize() may null it while another thread is in a forwarding
	// call. Readers either copy it to a local (releaseDelegate, exitMultithreaded) or tolerate a
	// NullPointerException (enter) rather than assume it stays set between two reads.
	private volatile PersistenceManagerImpl delegate;
	// Null while open. It is set by close(), or by getImpl() when the delegate is already gone,
	// and from then on the same instance backs every later ClosedException thrown by checkClosed()
	// and getImpl().
	private volatile ClosedException closedException;

	/*
	 * Contains an exception trace where the PersistenceManager instance has been
	 * created.
	 * 
	 * This is useful to track down a leaking PersistenceManager, i.e. instances that
	 * are not closed when finalized.
	 */
	private final Exception creationTrace;

	public PersistenceManagerFacade(PersistenceManagerImpl delegate)
	{
		this.delegate = delegate;
		// The delegate must be assigned first, since shouldWarnOnUnclosed() reads it. The trace is
		// an Exception that is created but never thrown, so its stack records the caller that
		// built this facade.
		this.creationTrace = shouldWarnOnUnclosed() ? new Exception("A PersistenceManager has been created ...") : null;
	}

	private final boolean shouldWarnOnUnclosed()
	{
		// Requires the delegate's factory to be a JcredoPersistenceManagerFactory; any other
		// factory type makes the constructor fail with a ClassCastException.
		return (((JcredoPersistenceManagerFactory) delegate.getPersistenceManagerFactory()).getConfiguration()).getWarnOnUnclosedPM();
	}

	private final void logUnclosedWarning()
	{
		// creationTrace is null when the warning was disabled at construction, so nothing is
		// logged, though finalize() still kills the delegate.
		if (creationTrace == null)
		{
			return;
		}
		JcredoLogManager.getLogger(delegate).log(Level.WARNING, "PersistenceManager finalized but not closed gracefully. "
			+ "Stack trace where PersistenceManager has been created follows.", creationTrace);
	}

	/*
	 * If the PersistenceManager has not been closed when this method is called,
	 * a warning is logged and the delegate is killed and released.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected final void finalize()
	{
		// close() has already nulled the delegate of a closed facade. Only a facade that was never
		// closed, or whose beforeClose() threw, reaches the kill path.
		if (delegate != null && closedException == null)
		{
			try
			{
				logUnclosedWarning();
				delegate.kill();
			}
			finally
			{
				// Drops the reference even when logging or kill() throws.
				delegate = null;
			}
		}
	}

	@Override
	public final boolean isClosed()
	{
		enter();
		try
		{
			// The check is read between enter() and leave(), like every other call on the
			// delegate. If the delegate is already gone, enter() does nothing and this still
			// reports from closedException.
			return closedException != null;
		}
		finally
		{
			leave();
		}
	}

	@Override
	public final void checkClosed()
	{
		if (isClosed())
		{
			// Throws the stored exception itself, whereas getImpl() throws its getUserException()
			// result.
			throw closedException;
		}
	}

	// Returns a new instance on every call. getImpl() stores the one it creates so repeated calls
	// share it, while enter() throws a fresh one without storing it.
	private static final ClosedException newClosedException()
	{
		return new ClosedException();
	}

	@Override
	public void close()
	{
		// Makes close() idempotent: the first call sets closedException, so a second call returns
		// here without entering. A facade whose delegate finalize() already dropped also returns
		// here.
		if (closedException != null || delegate == null)
		{
			return;
		}
		boolean success = false;
		enter();
		try
		{
			// If beforeClose() throws, success stays false and closedException stays null, and the
			// finally block only leaves the delegate. The facade then remains open and close() can
			// be called again.
			delegate.beforeClose();
			success = true;
			// Set before releaseDelegate() nulls the volatile delegate, so a concurrent caller
			// that sees the null delegate also sees this stored exception instead of creating a
			// new one.
			closedException = newClosedException();
		} finally
		{
			// Pairs with the enter() above. On success, releaseDelegate(true) nulls the field,
			// closes the delegate and then leaves it; on failure it only leaves.
			releaseDelegate(success);
		}
	}

	/*
	 * Enters the delegate; a delegate released concurrently surfaces as a closed exception.
	 */
	protected void enter()
	{
		try
		{
			// The field is read twice here, so a concurrent null between the check and the call
			// surfaces as the NullPointerException caught below. When the field is already null,
			// nothing is entered, and leave() then finds nothing to leave.
			if (delegate != null)
			{
				delegate.enter();
			}
		} catch (NullPointerException ex)
		{
			// Prefers the stored exception so callers see the one recorded by close(); otherwise a
			// fresh, unstored one is thrown.
			throw closedException != null ? closedException : newClosedException();
		}
	}

	protected void leave()
	{
		// Every forwarding method calls this in its finally block, so the delegate is left even
		// when getImpl() or the forwarded call throws.
		releaseDelegate(false);
	}

	/*
	 * Leaves the delegate; when forceNull is set, the delegate is also detached and closed first.
	 */
	private void releaseDelegate(boolean forceNull)
	{
		// Copied to a local first so the delegate can still be closed and left after the field is
		// nulled. The copy also stops a concurrent null from causing a NullPointerException in
		// this method.
		PersistenceManagerImpl delegateTmp = delegate;
		if (forceNull)
		{
			delegate = null;
		}
		if (delegateTmp != null)
		{
			try
			{
				if (forceNull)
				{
					delegateTmp.close();
				}
			}
			finally
			{
				// Runs even if close() throws, so the enter() made by close() is still balanced by
				// one leave().
				delegateTmp.leave();
			}
		}
	}

	// Only setMultithreaded() calls this: its enter() is balanced by the delegate's $leave()
	// instead of leave(). The local copy guards against a concurrent null, as in
	// releaseDelegate().
	private void exitMultithreaded()
	{
		PersistenceManagerImpl delegateTmp = delegate;
		if (delegateTmp != null)
		{
			delegateTmp.$leave();
		}
	}

	// Goes through getImpl(), so after close it throws the closed user exception rather than
	// returning anything.
	protected Object getImplObject()
	{
		return getImpl();
	}

	protected JCredoPersistenceManager getImpl()
	{
		if (delegate == null || closedException != null)
		{
			// When the delegate is gone but close() recorded no exception, one is created and
			// stored here, so later calls throw the same user exception.
			throw closedException != null ? closedException.getUserException() : (closedException = newClosedException()).getUserException();
		}
		return delegate;
	}

	@Override
	public Transaction currentTransaction()
	{
		enter();
		try
		{
			// This is the pattern for every forwarder below. enter() comes before the try, and
			// getImpl() runs inside it so a closed facade still reaches leave(). The result is
			// cast to PersistenceManager where the JDO method is called.
			return ((PersistenceManager) getImpl()).currentTransaction();
		} finally
		{
			leave();
		}
	}

	@Override
	public void evict(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).evict(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void evictAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).evictAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void evictAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).evictAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void evictAll()
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).evictAll();
		} finally
		{
			leave();
		}
	}

	@Override
	public void refresh(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).refresh(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void refreshAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).refreshAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void refreshAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).refreshAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void refreshAll()
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).refreshAll();
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery()
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery();
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(Object compiled)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(compiled);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(String language, Object query)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(language, query);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(Class cls)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(cls);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(Extent cln)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(cln);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(Class cls, Collection cln)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(cls, cln);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(Class cls, String filter)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(cls, filter);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(Class cls, Collection cln, String filter)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(cls, cln, filter);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query newQuery(Extent cln, String filter)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newQuery(cln, filter);
		} finally
		{
			leave();
		}
	}

	@Override
	public final Extent getExtent(Class persistenceCapableClass)
	{
		enter();
		try
		{
			// No cast here: getExtent(Class) is called through the JCredoPersistenceManager type
			// returned by getImpl(). The same holds for the named-query, flush, detach, attach and
			// connection calls further down.
			return getImpl().getExtent(persistenceCapableClass);
		} finally
		{
			leave();
		}
	}

	@Override
	public Extent getExtent(Class persistenceCapableClass, boolean subclasses)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getExtent(persistenceCapableClass, subclasses);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object getObjectById(Object oid, boolean validate)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getObjectById(oid, validate);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object getObjectId(Object pc)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getObjectId(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object getTransactionalObjectId(Object pc)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getTransactionalObjectId(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object newObjectIdInstance(Class pcClass, String key)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).newObjectIdInstance(pcClass, key);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makePersistent(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makePersistent(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makePersistentAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makePersistentAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makePersistentAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makePersistentAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void deletePersistent(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).deletePersistent(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void deletePersistentAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).deletePersistentAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void deletePersistentAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).deletePersistentAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeTransient(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeTransient(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeTransientAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeTransientAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeTransientAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeTransientAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeTransactional(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeTransactional(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeTransactionalAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeTransactionalAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeTransactionalAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeTransactionalAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeNontransactional(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeNontransactional(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeNontransactionalAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeNontransactionalAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void makeNontransactionalAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).makeNontransactionalAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void retrieve(Object pc)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).retrieve(pc);
		} finally
		{
			leave();
		}
	}

	@Override
	public void retrieveAll(Collection pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).retrieveAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void retrieveAll(Collection pcs, boolean useFetchPlan)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).retrieveAll(pcs, useFetchPlan);
		} finally
		{
			leave();
		}
	}

	@Override
	public void retrieveAll(Object[] pcs)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).retrieveAll(pcs);
		} finally
		{
			leave();
		}
	}

	@Override
	public void retrieveAll(Object[] pcs, boolean useFetchPlan)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).retrieveAll(pcs, useFetchPlan);
		} finally
		{
			leave();
		}
	}

	@Override
	public void setUserObject(Object o)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).setUserObject(o);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object getUserObject()
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getUserObject();
		} finally
		{
			leave();
		}
	}

	@Override
	public PersistenceManagerFactory getPersistenceManagerFactory()
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getPersistenceManagerFactory();
		} finally
		{
			leave();
		}
	}

	@Override
	public Class getObjectIdClass(Class cls)
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getObjectIdClass(cls);
		} finally
		{
			leave();
		}
	}

	@Override
	public void setMultithreaded(boolean flag)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).setMultithreaded(flag);
		} finally
		{
			// Not leave(); exitMultithreaded() balances the enter() above through the delegate's
			// $leave().
			exitMultithreaded();
		}
	}

	@Override
	public boolean getMultithreaded()
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getMultithreaded();
		} finally
		{
			leave();
		}
	}

	@Override
	public void setIgnoreCache(boolean ignore)
	{
		enter();
		try
		{
			((PersistenceManager) getImpl()).setIgnoreCache(ignore);
		} finally
		{
			leave();
		}
	}

	@Override
	public boolean getIgnoreCache()
	{
		enter();
		try
		{
			return ((PersistenceManager) getImpl()).getIgnoreCache();
		} finally
		{
			leave();
		}
	}

	@Override
	public Query createNamedQuery(String name, Class cls)
	{
		enter();
		try
		{
			return getImpl().createNamedQuery(name, cls);
		} finally
		{
			leave();
		}
	}

	@Override
	public Query createNamedQuery(String name)
	{
		enter();
		try
		{
			return getImpl().createNamedQuery(name);
		} finally
		{
			leave();
		}
	}

	@Override
	public final void flushPersistent(Object persistentCapableObject)
	{
		enter();
		try
		{
			getImpl().flushPersistent(persistentCapableObject);
		} finally
		{
			leave();
		}
	}

	@Override
	public final void flushPersistentAll(Object[] persistentCapableObjects)
	{
		enter();
		try
		{
			getImpl().flushPersistentAll(persistentCapableObjects);
		} finally
		{
			leave();
		}
	}

	@Override
	public final void flushAll()
	{
		enter();
		try
		{
			getImpl().flushAll();
		} finally
		{
			leave();
		}
	}

	@Override
	public void flushPersistentAll(Collection persistentCapableObjects)
	{
		enter();
		try
		{
			getImpl().flushPersistentAll(persistentCapableObjects);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object detach(Object object)
	{
		enter();
		try
		{
			return getImpl().detach(object);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object detach(Object object, DetachDescriptor descriptor)
	{
		enter();
		try
		{
			return getImpl().detach(object, descriptor);
		} finally
		{
			leave();
		}
	}

	@Override
	public Collection detachAll(Collection objects, DetachDescriptor descriptor)
	{
		enter();
		try
		{
			return getImpl().detachAll(objects, descriptor);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object[] detachAll(Object[] objects, DetachDescriptor descriptor)
	{
		enter();
		try
		{
			return getImpl().detachAll(objects, descriptor);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object attach(Object o)
	{
		enter();
		try
		{
			return getImpl().attach(o);
		} finally
		{
			leave();
		}
	}

	@Override
	public Collection attachAll(Collection objects)
	{
		enter();
		try
		{
			return getImpl().attachAll(objects);
		} finally
		{
			leave();
		}
	}

	@Override
	public Object[] attachAll(Object[] objects)
	{
		enter();
		try
		{
			return getImpl().attachAll(objects);
		} finally
		{
			leave();
		}
	}

	@Override
	public FetchManager getFetchManager()
	{
		enter();
		try
		{
			// The delegate must also implement FetchManager.FetchManagerOwner. Otherwise the cast
			// fails inside the try, and leave() still runs in the finally block.
			return ((FetchManager.FetchManagerOwner) getImpl()).getFetchManager();
		} finally
		{
			leave();
		}
	}

	@Override
	public Object getDataStoreConnection()
	{
		enter();
		try
		{
			// As with the other forwarders, a closed facade throws from getImpl() before the
			// delegate is asked for its connection.
			return getImpl().getDataStoreConnection();
		} finally
		{
			leave();
		}
	}
}

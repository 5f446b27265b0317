/*
 * Runs one demonstration against a JDO store configured through properties. It deletes the books
 * an earlier run left, stores three, then in one transaction retitles one author's books and
 * deletes another's, and finally lists what remains. Every step shares one PersistenceManager and
 * its single Transaction, which is begun and committed in turn. The final listing runs after the
 * last commit, outside any transaction.
 */
package example;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;

/** Stores, queries, changes and deletes books in an HSQLDB file database (the URL is args[0]). */
public class Library {
	public static void main(String[] args) {
		Properties p = new Properties();
		p.setProperty("javax.jdo.PersistenceManagerFactoryClass",
				"com.pridevia.jcredo.jdbcimpl.JDBCPersistenceManagerFactory");
		p.setProperty("javax.jdo.option.ConnectionURL",
				args.length > 0 ? args[0] : "jdbc:hsqldb:file:library-db/library;shutdown=true");
		p.setProperty("javax.jdo.option.ConnectionDriverName", "org.hsqldb.jdbcDriver");
		p.setProperty("javax.jdo.option.ConnectionUserName", "sa");
		p.setProperty("javax.jdo.option.ConnectionPassword", "");
		// creates the tables of the persistent classes on first use
		p.setProperty("com.pridevia.jcredo.config.sql.syncSchema", "true");
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
		PersistenceManager pm = pmf.getPersistenceManager();
		Transaction tx = pm.currentTransaction();

		tx.begin();
		// a file database keeps what the last run left; it is listed and deleted first
		for (Iterator it = pm.getExtent(Book.class, false).iterator(); it.hasNext();) {
			Book book = (Book) it.next();
			System.out.println("deleting what an earlier run left: " + book);
			pm.deletePersistent(book);
		}
		tx.commit();

		tx.begin();
		pm.makePersistent(new Book("Emma", "Austen", 1815));
		pm.makePersistent(new Book("Persuasion", "Austen", 1817));
		pm.makePersistent(new Book("Ivanhoe", "Scott", 1819));
		tx.commit();

		tx.begin();
		// The filter compares the author field with the declared parameter name, and results come
		// ordered by year, so Emma (1815) prints before Persuasion (1817).
		Query query = pm.newQuery(Book.class, "author == name");
		query.declareParameters("String name");
		query.setOrdering("year ascending");
		for (Iterator it = ((Collection) query.execute("Austen")).iterator(); it.hasNext();) {
			Book book = (Book) it.next();
			// The book is persistent and the transaction is active, so the changed title is
			// written at commit.
			book.setTitle(book.getTitle().toUpperCase());
			System.out.println("found and changed: " + book);
		}
		// The same query, run again with "Scott", yields Ivanhoe, which is deleted; closeAll then
		// releases both result sets.
		pm.deletePersistentAll((Collection) query.execute("Scott"));
		query.closeAll();
		tx.commit();

		// After the changes this lists EMMA, PERSUASION and nothing by Scott.
		Extent all = pm.getExtent(Book.class, false);
		for (Iterator it = all.iterator(); it.hasNext();)
			System.out.println("stored: " + it.next());
		all.closeAll();
		pm.close();
		pmf.close();
	}
}

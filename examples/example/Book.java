/*
 * Holds a book's title, author and year; only the title has a setter, and toString formats them as
 * "title (author, year)".
 */
package example;

/** A persistent class: package.jdo beside it names it, the enhancer makes it PersistenceCapable. */
public class Book {
	private String title;
	private String author;
	private int year;

	/**
	 * Leaves the title and author null and the year 0.
	 */
	public Book() {
	}

	public Book(String title, String author, int year) {
		this.title = title;
		this.author = author;
		this.year = year;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public int getYear() {
		return year;
	}

	public String toString() {
		return title + " (" + author + ", " + year + ")";
	}
}

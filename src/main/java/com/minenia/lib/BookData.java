package com.minenia.lib;

/**
 * One book of ApiGetBookList's list: its template id and its id in the owner's books.
 */
public class BookData {
	public String mBookTmplId;
	public int mBookId;
}

/*
 * Ensures the account has a book for each of two templates, CRUISE_SHARE_BOOK_TPL and
 * CRUISE_LMARK_BOOK_TPL, creating any that are missing and reporting both ids. The flow is
 * setParam, then exec: a successful book list goes to checkBook, which reports at once when both
 * books exist or otherwise calls createBook. Each response's token replaces mToken, so later
 * requests and the result carry the newest one. Any request error goes straight to ResultError and
 * ends the chain.
 */
package com.minenia.cruise.android;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.minenia.lib.ApiCreateBook;
import com.minenia.lib.ApiGetBookList;
import com.minenia.lib.BookData;
import com.evrofen.lib.base.Log;

import java.util.List;

public class CruiseCreateBook {
	
	private Context mContext;
	private int mDevFlag;
	private RequestQueue mQueue;
	private String mAccountId;
	private String mToken;
	private String mTag;
	private String mBookOwnerId;
	private int mThemeId;
	private int mShareBookId;
	private int mLMarkBookId;

	private ApiGetBookList apiGetBookList;
	private ApiCreateBook apiCreateBook;
	
	/**
	 * These hooks do nothing here; results reach the caller only if a subclass overrides ResultOK
	 * and ResultError.
	 */
	protected void ResultOK(String token, int shareBookId, int lmarkBookId){
		// ビジネスロジックで上書き対応
	}
	
	protected void ResultError(String token, int errorCd, String errorMsg){
		
	}

	/**
	 * setParam must be called before exec so the list request carries the account, owner and
	 * theme.
	 */
	public CruiseCreateBook(Context context, int devFlag) {
		mContext = context;
		mDevFlag = devFlag;
		
		apiGetBookList = new ApiGetBookList(mContext, mDevFlag){
			@Override
			protected void ResultOK(String token, String bookOwnerName, List<BookData> bookDataList) {		
				// 取得できた原本BOOKを比較し、自動作成
				CruiseCreateBook.this.mToken = token;
				checkBook(bookDataList);
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				CruiseCreateBook.this.ResultError(token, errCd, errMsg);
			}		
		};
	}
	
	public CruiseCreateBook setParam(String accountId, String bookOwnerId, int themeId) {
		mAccountId = accountId;
		mBookOwnerId = bookOwnerId;
		mThemeId = themeId;
		apiGetBookList.setParam(mAccountId, mBookOwnerId, mThemeId);
		return this;
	}
	
	/**
	 * Queue, token and tag are kept because the create requests reuse them after the list comes
	 * back.
	 */
	public void exec(RequestQueue queue, String token, String tag) {
		mQueue = queue;
		mToken = token;
		mTag = tag;
		apiGetBookList.exec(mQueue, mToken, mTag);
	}
	
	private void checkBook(List<BookData> bookDataList) {
		// Reset to 0, the value for not found, so ids from an earlier run are not reused; an empty
		// list leaves both at 0 and leads to two creates.
		mShareBookId = 0;
		mLMarkBookId = 0;
		// If several books share a template, the last one in the list wins.
		for (BookData bookData : bookDataList) {
			if (CruiseConfig.CRUISE_SHARE_BOOK_TPL.equals(bookData.mBookTmplId)) {
				mShareBookId = bookData.mBookId;
			}
			if (CruiseConfig.CRUISE_LMARK_BOOK_TPL.equals(bookData.mBookTmplId)) {
				mLMarkBookId = bookData.mBookId;
			}				
		}
		if (mShareBookId > 0 && mLMarkBookId > 0) {
			// 双方存在した場合は作成不要
			ResultOK(mToken, mShareBookId, mLMarkBookId);
		} else {
			createBook();
		}
	}
	
	private void createBook() {
		// Each successful create records the id and the token it hands back, then re-enters
		// createBookSub(), so the next call and the result use that token. The share book is
		// created first, then the location-mark book, so at most two create calls are made.
		apiCreateBook = new ApiCreateBook(mContext, mDevFlag){
			@Override
			protected void ResultOK(String token, String bookTemplateId, int bookId) {
				Log.d("CREATE BOOK " + bookTemplateId, bookId);
				CruiseCreateBook.this.mToken = token;
				if (CruiseConfig.CRUISE_SHARE_BOOK_TPL.equals(bookTemplateId)) {
					CruiseCreateBook.this.mShareBookId = bookId;
				}
				if (CruiseConfig.CRUISE_LMARK_BOOK_TPL.equals(bookTemplateId)) {
					CruiseCreateBook.this.mLMarkBookId = bookId;
				}
				createBookSub();
			}

			@Override
			protected void ResultError(String token, int errCd, String errMsg) {
				CruiseCreateBook.this.ResultError(token, errCd, errMsg);		
			}			
		};
		createBookSub();
	}
	
	/**
	 * Picks the next step from whichever id is still 0. Example: the list had share book 12 but no
	 * location-mark book, so only that book is created and ResultOK gets 12 and the new id.
	 */
	private void createBookSub() {
		if (mShareBookId == 0) {
			apiCreateBook.setParam(mAccountId, mThemeId, CruiseConfig.CRUISE_SHARE_BOOK_TPL, 
					3, mContext.getString(R.string.book_title_00150002), 
					mContext.getString(R.string.book_description_00150002));
			apiCreateBook.exec(mQueue, mToken, mTag);
		} else if (mLMarkBookId == 0) {
			apiCreateBook.setParam(mAccountId, mThemeId, CruiseConfig.CRUISE_LMARK_BOOK_TPL, 
					3, mContext.getString(R.string.book_title_00150003), 
					mContext.getString(R.string.book_description_00150003));
			apiCreateBook.exec(mQueue, mToken, mTag);
		} else {
			// 双方とも作成済
			ResultOK(mToken, mShareBookId, mLMarkBookId);
		}
	}
	
}

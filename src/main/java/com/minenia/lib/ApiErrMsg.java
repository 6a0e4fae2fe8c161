package com.minenia.lib;

import android.content.Context;

import com.minenia.cruise.android.R;

/**
 * Turns the "err" code of an "ng" reply into a text for the user. Codes the server does not
 * name here get the general text with the code.
 */
public class ApiErrMsg {

	private ApiErrMsg() {
	}

	public static String getErrMsg(Context context, int errCd) {
		int resId;
		switch (errCd) {
		case -1:
			resId = R.string.api_err_param;		// 項目の不足・不正
			break;
		case -2:
			resId = R.string.api_err_no_user;	// 対象ユーザーなし
			break;
		case -3:
			resId = R.string.api_err_account;	// アカウント無効: 再ログイン
			break;
		case -401:
			resId = R.string.api_err_no_book;	// 冊子なし
			break;
		case -403:
			resId = R.string.api_err_not_my_book;
			break;
		case -501:
			resId = R.string.api_err_no_lmark;	// ロケーションマークなし
			break;
		case -601:
			resId = R.string.api_err_no_chip;	// 写真なし
			break;
		case -603:
			resId = R.string.api_err_not_my_chip;
			break;
		case -701:
			resId = R.string.api_err_suteki_not_set;
			break;
		case -703:
			resId = R.string.api_err_suteki_already;
			break;
		default:
			return context.getString(R.string.api_err_other, errCd);
		}
		return context.getString(resId);
	}
}

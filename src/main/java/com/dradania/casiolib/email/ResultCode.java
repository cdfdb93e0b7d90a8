package com.dradania.casiolib.email;

/**
 * メールチェックの結果コード.
 */
public enum ResultCode {
    /** 成功(新着メールの有無は問わない) */
    SUCCESS,
    /** サーバーに接続できない、または応答がない */
    NOT_RESPONDING_SERVER,
    /** アカウント(ユーザ名・パスワード)が正しくない */
    INCORRECT_ACCOUNT,
    /** 不明なエラー */
    UNKNOWN_ERR
}

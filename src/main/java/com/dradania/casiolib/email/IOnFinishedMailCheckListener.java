package com.dradania.casiolib.email;

/**
 * メールチェック終了通知用リスナー.
 */
public interface IOnFinishedMailCheckListener {

    /**
     * メールチェックが終了した.
     *
     * @param newMailInfo 通知する新着メール情報(ない場合はnull)
     * @param resultCode 結果コード
     */
    void onFinishedMailCheck(NewMailInfo newMailInfo, ResultCode resultCode);
}

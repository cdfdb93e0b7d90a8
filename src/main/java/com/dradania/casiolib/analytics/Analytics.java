package com.dradania.casiolib.analytics;

import android.content.Context;
import android.os.Bundle;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.PrivacySettings;
import com.dradania.casiolib.firebase.Firebase;
import com.dradania.casiolib.util.Log;

/**
 * アナリティクスのイベント送信クラス.<br>
 * The library's event tracker (category, action, label), held by CasioLib. Events go to Google
 * Analytics through Firebase's analytics only while the user's privacy setting allows Google
 * Analytics; the category's name is the event name, and the action and label travel as the
 * "action" and "label" parameters.
 */
public class Analytics {

    /** イベントのパラメータ名: アクション */
    private static final String PARAM_ACTION = "action";
    /** イベントのパラメータ名: ラベル */
    private static final String PARAM_LABEL = "label";

    /**
     * イベントのカテゴリ.
     */
    public enum Category {
        WATCH("watch"),
        CONNECTION_STATUS("connection_status");

        private final String mName;

        Category(String aName) {
            mName = aName;
        }
    }

    /**
     * イベントのアクション.
     */
    public enum Action {
        CONNECT("connect"),
        TIME_ADJUST("time_adjust");

        private final String mName;

        Action(String aName) {
            mName = aName;
        }
    }

    /** コンテキスト */
    private final Context mContext;

    /**
     * コンストラクタ.
     *
     * @param aContext コンテキスト
     */
    public Analytics(Context aContext) {
        mContext = aContext.getApplicationContext();
    }

    /**
     * イベントを送信する.
     *
     * @param aCategory カテゴリ
     * @param aAction アクション
     * @param aLabel ラベル
     */
    public void sendEventTracker(Category aCategory, Action aAction, String aLabel) {
        sendEventTracker(aCategory, aAction.mName, aLabel);
    }

    /**
     * イベントを送信する.
     *
     * @param aCategory カテゴリ
     * @param aAction アクション
     * @param aLabel ラベル
     */
    public void sendEventTracker(Category aCategory, String aAction, String aLabel) {
        Log.d(Log.Tag.OTHER, "Analytics sendEventTracker() category=" + aCategory + ", action=" + aAction + ", label=" + aLabel);
        if (!PrivacySettings.isEnableSendGoogleAnalytics(mContext)) {
            return;
        }
        Firebase firebase = CasioLib.getInstance().getFirebase();
        if (firebase == null) {
            return;
        }
        Bundle param = new Bundle();
        param.putString(PARAM_ACTION, aAction);
        param.putString(PARAM_LABEL, aLabel);
        firebase.sendLogEvent(aCategory.mName, param);
    }
}

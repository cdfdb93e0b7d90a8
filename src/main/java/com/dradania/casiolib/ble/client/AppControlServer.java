/*
 * Keeps the watch's Key Commander destination (an application control name) in step with local
 * preferences, a database of registered names and other apps on the device. Register requests
 * arrive as intents through onReceiveActionRegisterAppControl; the name is validated, stored in
 * the database, optionally written straight to the watch, and any failure is sent back to the
 * requesting package as an error broadcast. switchAppControl either writes a name to the watch or
 * asks that name's registered package to allow the change. When the watch reports a new
 * destination, the features-service listener maps banned names from other apps to null, saves the
 * result in preferences and notifies registered listeners. Every action and extra key is this
 * app's package name followed by one of the suffix constants.
 */
package com.dradania.casiolib.ble.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dradania.casiolib.application.AppControlInfo;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibDBHelper;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * ApplicationやWatchApplicationからApplication Controlを操作するためのクラスです。<br>
 * Application Controlは、Bluetooth GATT Server(Watch)のKey Commanderの宛先として利用します。
 * </p>
 *
 */
public class AppControlServer implements ICasioLibServer {

	/**
	 * Application Control変更時のイベントリスナです。
	 *
	 */
	public static interface IAppControlServerListener {
		/**
		 * Application Controlが変更された際にコールされます。
		 * @param appControlName 変更後のApplication Control名
		 */
		void onChangedAppControlName(String appControlName);

		/**
		 * Application Controlが登録された際にコールされます。
		 * @param appControlName 登録されたApplication Control名
		 */
		void onRegisterAppControl(String appControlName);
	}

	/**
	 * ApplicationControlの登録要求。
	 */
	private static final String ACTION_REGISTER_APP_CONTROL = ".intent.action.REGISTER_APP_CONTROL";
	/**
	 * ApplicationControlの登録要求を伝えるBroadcast。
	 */
	private static final String ACTION_REQUEST_REGISTER_APP_CONTROL = ".intent.action.REQUEST_REGISTER_APP_CONTROL";
	/**
	 * ApplicationControlの登録要求に対するエラーを通知するBroadcast。
	 */
	private static final String ACTION_ERROR_REGISTER_APP_CONTROL = ".intent.action.ERROR_REGISTER_APP_CONTROL";

	/**
	 * ApplicationControlの変更に対してAllow/denyするよう要求するBroadcast。
	 */
	private static final String ACTION_REQUEST_CHANGE_CONTROL = ".intent.action.REQUEST_CHANGE_CONTROL";
	
	/**
	 * 現在のAppControlの変更を通知するためのBroadcast。
	 */
	private static final String ACTION_APP_CONTROL_CHANGED = ".intent.action.APP_CONTROL_CHANGED";
	
	/**
	 * Extra key suffixes; getIntentString prefixes each with the package name, so sender and
	 * receiver must build keys from the same package name.
	 */
	private static final String EXTRA_PACKAGE_NAME = ".intent.extra.PACKAGE_NAME";
	private static final String EXTRA_APP_COTROL_NAME = ".intent.extra.APP_COTROL_NAME";
	private static final String EXTAR_CHANGE_CONTROL = ".intent.extra.CHANGE_CONTROL";
	private static final String EXTAR_CAUSE = ".intent.extra.CAUSE";
	
	/**
	 * Compared case-sensitively with equals, which is why "Music" and "MUSIC" are both listed
	 * while "music" passes. isEnableAppName rejects these names, and the watch-change listener
	 * turns them into null unless the name is this app's own.
	 */
	private static final String[] BAN_APP_NAMES = { "NAP", "Not Found", "Music",
			"MUSIC", "-----" };
	
	/**
	 * Application Control nameに許されるCharcodeの範囲です。
	 */
	// ASCII codeの間
	private static final int APP_NAME_ENABLE_LOWER_CHRACODE = 0x20;	//include
	private static final int APP_NAME_ENABLE_UPPER_CHRACODE = 0x7e;	//include
	/**
	 * Counted in UTF-16 chars by String.length, before the code point scan, so 18 passes and 19
	 * fails.
	 */
	private static final int APP_NAME_MAX_LENGTH = 18;
	
	/**
	 * ApplicationControlのerror cause(invalid name)
	 */
	private static final int CAUSE_INVALID_APP_CONTROL_NAME = 1;

	/**
	 * ApplicationControlのerror cause(alread registed)
	 */
	private static final int CAUSE_ALREADY_REGISTERD_OTHER_APP = 2;

	/**
	 * ApplicationControlのerror cause(cannot change ApplicationControl , disconnect from Watch)
	 */
	private static final int CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH = 3;

	private final Context mContext;
	private final ConnectWatchClient mConnectWatchClient;
	private final BluetoothGattWrapper mBluetoothGatt;
    private final CasioLibDBHelper mDbHelper;

    /**
     * May be null when the client has no features service; then the listener is never attached and
     * switchAppControlDirect only logs.
     */
    private final RemoteCasioWatchFeaturesService mCasioWatchFeaturesService;

	/**
	 * Read once in the constructor; GMIX_GBA_400 skips saving the reported name to preferences.
	 */
	private final CasioLibUtil.DeviceType mDeviceType;
	/**
	 * Plain ArrayList with no duplicate check; each notify method iterates over a copy, so a
	 * listener may add or remove listeners during its callback without a
	 * ConcurrentModificationException.
	 */
	private final List<IAppControlServerListener> mListeners;

	private final Handler mHandler;

	/**
	 * Runs for every destination the watch reports, including one this app just wrote, and is the
	 * only shown place that updates preferences and calls onChangedAppControlName.
	 */
	private final RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase mWatchFeatureServiceListener = new RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase() {
		@Override
		public void onChangedDestinationOfKeyCommander(
				String applicationControlName) {
			Log.d(Log.Tag.BLUETOOTH, "onChangedDestinationOfKeyCommander CWFS/DKC="
					+ applicationControlName);
			mBluetoothGatt
					.openWaitingOfType(BluetoothGattWrapper.WaitingType.WRITE_APP_CONTROL);

			// 自アプリ以外の禁止名は宛先なし(null)として扱う
			if (CasioLibPrefs.getNameOfApplication(mContext).equals(
					applicationControlName) == false) {
				// Example: another app's "NAP" becomes null, but if this app's own name were "NAP"
				// it would be kept as is.
				for (String banAppName : BAN_APP_NAMES) {
					if (banAppName.equals(applicationControlName)) {
						applicationControlName = null;
						break;
					}
				}
			}

			// For GMIX_GBA_400 the stored name is left untouched, but listeners are still told
			// about the change.
			if (mDeviceType != CasioLibUtil.DeviceType.GMIX_GBA_400) {
				CasioLibPrefs.setAppControlName(mContext,
						applicationControlName);
			}
			notifyOnChangedAppControlName(applicationControlName);
		}
	};
	private final Runnable mNotifyOnChangedDestinationOfKeyCommanderTask = null;

	/**
	 * Subscribes to watch destination changes at once; the subscription lasts until close removes
	 * it.
	 */
	public AppControlServer(Context context,
			ConnectWatchClient connectWatchClient,
			BluetoothGattWrapper bluetoothGatt, Handler handler) {

		mContext = context;
		mConnectWatchClient = connectWatchClient;
		mBluetoothGatt = bluetoothGatt;
		mDbHelper = CasioLib.getInstance().getDBHelper();
		mCasioWatchFeaturesService = mConnectWatchClient
				.getCasioWatchFeaturesService();
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService
					.addListener(mWatchFeatureServiceListener);
		}
		mDeviceType = mConnectWatchClient.getDeviceType();
		mListeners = new ArrayList<>();
		mHandler = handler;
	}

	private static String getActionAppControlChanged(Context context) {
		return getIntentString(context, ACTION_APP_CONTROL_CHANGED);
	}
	/**
	 * AppControlの登録エラーを通知するBroadcastのactionを取得します。<br>
	 * (ACTION_ERROR_REGISTER_APP_CONTROL)
	 *
	 * @param context
	 * @return intentのaction
	 */
	private static String getActionErrorRegisterAppControl(Context context) {
		return getIntentString(context, ACTION_ERROR_REGISTER_APP_CONTROL);
	}

	/**
	 * AppControlの登録要求のactionを取得します。<br>
	 * (ACTION_REGISTER_APP_CONTROL)
	 *
	 * @param context
	 * @return intentのaction
	 */
	public static String getActionRegisterAppControl(Context context) {
		return getIntentString(context, ACTION_REGISTER_APP_CONTROL);
	}

	/**
	 * AppControlの変更に対して ALLOW or DENY を求めるBroadcastのactionを取得します。 <br>
	 * (ACTION_REQUEST_CHANGE_CONTROL)
	 *
	 * @param context
	 * @return intentのaction
	 */
	private static String getActionRequestChangeControl(Context context) {
		return getIntentString(context, ACTION_REQUEST_CHANGE_CONTROL);
	}

	/**
	 * AppControlの登録要求を伝える BroadCastのactionを取得します。<br>
	 * (ACTION_REQUEST_REGISTER_APP_CONTROL)
	 *
	 * @param context
	 * @return intentのaction
	 */
	private static String getActionRequestRegisterAppControl(Context context) {
		return getIntentString(context, ACTION_REQUEST_REGISTER_APP_CONTROL);
	}

	/**
	 * (EXTRA_APP_COTROL_NAME)のキーを取得します。
	 * @param context
	 * @return APP_CONTROL_NAMEのキー
	 */
	private static String getExtraKeyAppControlName(Context context) {
		return getIntentString(context, EXTRA_APP_COTROL_NAME);
	}

	/**
	 * AppControl登録失敗時の原因のキーを取得します。
	 * @param context
	 * @return EXTAR_CAUSEのキー
	 */
	private static String getExtraKeyCause(Context context) {
		return getIntentString(context, EXTAR_CAUSE);
	}

	/**
	 * CHANGE_CONTROLのキーを取得します。
	 * @param context
	 * @return EXTAR_CHANGE_CONTROLのキー
	 */
	private static String getExtraKeyChangeControl(Context context) {
		return getIntentString(context, EXTAR_CHANGE_CONTROL);
	}

	/**
	 * PACKAGE NAMEのキーを取得します。
	 * @param context
	 * @return EXTRA_PACKAGE_NAMEのキー
	 */
	private static String getExtraKeyPackageName(Context context) {
		return getIntentString(context, EXTRA_PACKAGE_NAME);
	}

	/**
	 * Example: with package name "a.b" and ACTION_REGISTER_APP_CONTROL the result is
	 * "a.b.intent.action.REGISTER_APP_CONTROL".
	 */
	private static String getIntentString(Context context, String intentName) {
		return context.getPackageName() + intentName;
	}

	/**
	 * AppControlとして有効な文字列かどうかを調べます。<br><br>
	 * AppControlで有効とされる文字列は次の通りです。<br>
	 * 1,	1文字以上、最大18文字<br>
	 * 2,	"ASCII文字内"(0x20～0x7e)の文字<br>
	 * 3,	禁止文字列リストに含まれない<br>
	 * -	NAP<br>
	 * -	Not Found<br>
	 * -	Music<br>
	 * -	MUSIC<br>
	 * -	-----<br>
	 *
	 * @param name 有効か入力文字列
	 * @return 文字列が有効の場合はtrue,無効の場合はfalse
	 */
	private static boolean isEnableAppName(String name){
		// Null is refused first, so the remaining checks can call methods on name.
		if (name == null) {
			return false;
		}
		final int length = name.length();
		if (length <= 0 || APP_NAME_MAX_LENGTH < length) {
			return false;
		}
		// Steps by code point, so a surrogate pair is read as one value; any value outside
		// 0x20..0x7E, such as a tab (0x09) or 'é' (0xE9), fails.
		for (int i = 0; i < length; i = name.offsetByCodePoints(i, 1)){
			int codePoint = name.codePointAt(i);
			if (codePoint < APP_NAME_ENABLE_LOWER_CHRACODE || APP_NAME_ENABLE_UPPER_CHRACODE < codePoint){
				return false;
			}
		}

		// Run last: a name reaches this loop only if it already has 1 to 18 printable ASCII
		// characters.
		for(String bannedName:BAN_APP_NAMES){
			if(bannedName.equals(name)){
				return false;
			}
		}
		return true;

	}
	/**
	 * Calls every listener on the caller's thread, in the order they were added.
	 */
	private void notifyOnChangedAppControlName(final String appControlName) {
		final List<IAppControlServerListener> listeners = new ArrayList<>(
				mListeners);
		for (IAppControlServerListener listener : listeners) {
			listener.onChangedAppControlName(appControlName);
		}
	}

	private void notifyOnRegisterAppControl(String appControlName){
		final List<IAppControlServerListener> listeners = new ArrayList<>(
				mListeners);
		for (IAppControlServerListener listener : listeners) {
			listener.onRegisterAppControl(appControlName);
		}
	}

	/**
	 * The database helper's result decides the outcome; the caller treats false as
	 * CAUSE_ALREADY_REGISTERD_OTHER_APP.
	 */
	private static boolean registerAppControl(AppControlInfo appControlInfo){
		CasioLibDBHelper dbHelper = CasioLib.getInstance().getDBHelper();
		return dbHelper.insertOrUpdateAppControlInfo(appControlInfo);
	}

	private void sendBroadcastAppControlChanged(String appControlName){
		Intent appControlChangedIntent = new Intent(getActionAppControlChanged(mContext));
		appControlChangedIntent.putExtra(getExtraKeyAppControlName(mContext), appControlName);
		mContext.sendBroadcast(appControlChangedIntent);
	}

	/**
	 * setPackage limits delivery to the requesting package; cause is one of the CAUSE_* values 1
	 * to 3.
	 */
	private static void sendBroadcastErrorRegisterAppControl(Context context, String to, int cause) {
		Intent intent = new Intent(getActionErrorRegisterAppControl(context));
		//to
		intent.setPackage(to);
		intent.putExtra(getExtraKeyCause(context), cause);
		context.sendBroadcast(intent);
	}

	/**
	 * Sent only to the registered package, with its app name added as the category, so that
	 * package can tell which control is being asked for.
	 */
	private void sendBroadcastRequestChangeControl(AppControlInfo appControlInfo) {
		Intent intent = new Intent(getActionRequestChangeControl(mContext));
		intent.addCategory(appControlInfo.getAppName());
		intent.setPackage(appControlInfo.getPackageName());
		mContext.sendBroadcast(intent);
	}

	private void sendBroadcastRequestRegisterAppControl(String appControlName) {
		Intent intent = new Intent(getActionRequestRegisterAppControl(mContext));
		intent.addCategory(appControlName);
		mContext.sendBroadcast(intent);
	}

	/**
	 * The second argument passed to the features service is always true here.
	 */
	private void switchAppControlDirect(String appControlName) {
		if (mCasioWatchFeaturesService == null) {
			Log.d(Log.Tag.BLUETOOTH, "not found CASIO Watch Features Service.");
			return;
		}
		mCasioWatchFeaturesService.writeCasioDestinationOfKeyCommander(
				appControlName, true);
	}

	/**
	 * Adding the same listener twice makes it receive every event twice.
	 */
	public void addListener(IAppControlServerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void close() {
		if (mCasioWatchFeaturesService != null) {
			mCasioWatchFeaturesService
					.removeListener(mWatchFeatureServiceListener);
		}
		if (mNotifyOnChangedDestinationOfKeyCommanderTask != null) {
			mHandler.removeCallbacks(mNotifyOnChangedDestinationOfKeyCommanderTask);
		}
	}

	@Override
	public void onFinishedConfiguration(ConnectWatchClient.ConnectType connectType, int notFinished) {
	}

	/**
	 * A request without the package extra is ignored with no reply, because there is nowhere to
	 * send an error; a missing change-control extra counts as not owner.
	 */
	public void onReceiveActionRegisterAppControl(Intent intent) {
		final String to = intent.getStringExtra(getExtraKeyPackageName(mContext));
		final String appControlName =intent.getStringExtra(getExtraKeyAppControlName(mContext));
		final boolean isOwner = intent.getBooleanExtra(getExtraKeyChangeControl(mContext), false);

		if (to != null) {
			// An invalid name stops here with cause 1 and nothing is stored.
			if(!isEnableAppName(appControlName)){
				sendBroadcastErrorRegisterAppControl(mContext, to, CAUSE_INVALID_APP_CONTROL_NAME);
				return;
			} else {
				AppControlInfo appControlInfo = new AppControlInfo();
				appControlInfo.setPackageName(to);
				appControlInfo.setAppName(appControlName);
				// Stored as 1 or 0; switchAppControl later tests getOwner() == 0 to decide whether
				// to ask before switching.
				appControlInfo.setOwner(isOwner ? 1 : 0);
				if (registerAppControl(appControlInfo)) {
					// Takes whichever server the client holds now, not necessarily this one; null
					// is treated as not connected.
					final AppControlServer appControlServer = mConnectWatchClient.getAppControlServer();
					if (isOwner) {
						// The registration stays in the database even when cause 3 is sent,
						// because registerAppControl has already succeeded.
						if (appControlServer == null) {
							//接続されていない
							sendBroadcastErrorRegisterAppControl(mContext, to,
									CAUSE_CANNOT_CHANGE_CONTROL_DISCONNECT_WATCH);
						} else {
							appControlServer.switchAppControlDirect(appControlName);
						}
					}

					// Listeners hear of every successful registration while a server exists,
					// whether or not the sender is owner.
					if (appControlServer != null) {
						appControlServer.notifyOnRegisterAppControl(appControlName);
					}

				} else {
					sendBroadcastErrorRegisterAppControl(mContext, to,
							CAUSE_ALREADY_REGISTERD_OTHER_APP);
				}
			}
		}
	}

	/**
	 * ArrayList.remove drops only the first matching entry.
	 */
	public void removeListener(IAppControlServerListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Trace: null or this app's own name goes straight to the watch; another app's name unknown to
	 * the database does nothing; one registered with owner 0 gets a request broadcast instead; one
	 * with any other owner value is written directly.
	 */
	public void switchAppControl(String appControlName) {
		if (appControlName != null
				&& !appControlName.equals(CasioLibPrefs
						.getNameOfApplication(mContext))) {
			// 自アプリ以外のAppControlの場合だけ処理する
			AppControlInfo appControlInfo = mDbHelper
					.getAppControlInfo(appControlName);
			if (appControlInfo == null) {
				return;
			} else if (appControlInfo.getOwner() == 0) {
				// Ownerでない場合は変更の要求を送る
				sendBroadcastRequestChangeControl(appControlInfo);
				return;
			}
		}
		// Reached for null, for this app's own name, or for a registered name whose owner value is
		// not 0.
		switchAppControlDirect(appControlName);
	}
}

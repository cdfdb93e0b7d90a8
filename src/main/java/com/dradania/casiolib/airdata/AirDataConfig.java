package com.dradania.casiolib.airdata;

import android.content.Context;
import android.text.format.DateFormat;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.gts.UseCommonTime;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * AirData設定を取得します。<br>
 */
public class AirDataConfig {
	/**
	 * サーバへのアクセスリトライ回数<br>
	 */
	public static final int SERVER_ACCESS_RETRY_COUNT = 3;

	/**
	 * データ保存フォルダ名<br>
	 */
	public static final String DOWNLOAD_FOLDER_NAME = "airdata";

	/**
	 * デフォルトのS3バケット<br>
	 */
	private static final String S3_BUCKET_PRODUCTION = "airdata-prod-example";

	/**
	 * テスト用のS3バケット<br>
	 */
	private static final String S3_BUCKET_TEST = "airdata-test-example";

	/**
	 * AWS S3転送設定のキー名<br>
	 */
	private static final String AWSS3_TRANSFER_CONFIGURATION_KEY = "AWSS3TransferConfigurationKey";

	private static String mSavedId;

	/**
	 * UTCタイムゾーン<br>
	 */
	public static final TimeZone TIMEZONE_UTC = TimeCorrectInfo.getCommonTimeZoneUTC();

	/**
	 * DateTimeフォーマット<br>
	 */
	private static final CharSequence FORMAT = "yyyy年MM月dd日 HH:mm:ss z";

	/**
	 * AirDataのデータ取得状態<br>
	 */
	public enum CheckFileResult {
		SUCCESS,			//!< 成功
		NO_DATA,			//!< ファイルが存在しない
		FORMAT_ERR,			//!< ファイル形式が間違っている
		SIZE_CHECK_ERR,		//!< デバイスとのデータ容量チェックエラー
	};

	/**
	 * コンストラクタ。<br>
	 */
	private AirDataConfig() {
	}

	/**
	 * AirDataのローカルルートフォルダを取得します。<br>
	 * @param context コンテキスト
	 * @param isTest テストフラグ true：テスト false：本番
	 * @return フォルダパス
	 */
	public static File getLocalDir(Context context, boolean isTest) {
		// Production data is stored under the app's internal files directory.
		if(!isTest) {//本番用
			return new File(context.getFilesDir(), DOWNLOAD_FOLDER_NAME);
		} else {//debug用
			// The test root is the configured path and does not depend on the context.
			// getHasDataProtectVersions passes this same path to the asset manager, so there it is
			// read as an asset path.
			return new File(CasioLib.getInstance().getConfig().mAirDataDirPath);
		}
	}

	/**
	 * 時刻情報文字列に変換します。TimeCorrectInfoのデフォルトタイムゾーンを使用します。<br>
	 * @param time 時刻情報
	 * @return 時刻情報文字列
	 */
	public static String toTimeString(long time) {
		// Uses TimeCorrectInfo's default zone rather than the device zone, so the text matches the
		// time-difference information.
		TimeCorrectInfo timeCorrectInfo = TimeCorrectInfo.getInstance();
		//時差情報のタイムゾーンで文字列変換
		TimeZone timeZone = timeCorrectInfo.getDefaultTimeZone();
		return toTimeString(time, timeZone);
	}

	/**
	 * 時刻情報文字列に変換します。<br>
	 * @param time 時刻情報
	 * @param timeZone タイムゾーン
	 * @return 時刻情報文字列
	 */
	public static String toTimeString(@UseCommonTime long time, TimeZone timeZone) {
		//指定タイムゾーンで文字列変換
		Calendar cal = TimeCorrectInfo.getCommonCalendar(timeZone, time);
		// In FORMAT the Japanese characters are not pattern letters and are copied through
		// unchanged. "z" appends the zone name.
		return DateFormat.format(FORMAT, cal).toString();
	}

	/**
	 * SotbWatchSoftデータクラス<br>
	 */
	public static class SotbWatchSoftFiles {
		/**
		 * フォルダ名称<br>
		 */
		private static final String FOLDER_NAME = "sotbwatchsoft";

		/**
		 * ホスト名<br>
		 */
		private static final String HOST_NAME = "sotbwatchsoft";

		/**
		 * テスト用ホスト名<br>
		 */
		private static final String TEST_HOST_NAME = "test" + HOST_NAME;

		/**
		 * ホストURL<br>
		 */
		private static final String URL = "https://airdata1.example";

		/**
		 * テスト用ホストURL<br>
		 */
		private static final String TEST_URL = "https://test-airdata1.example";

		/**
		 * AirDataホストURLを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホストURL
		 */
		private static String getServerUrl(boolean isTest) {
			// Every category follows one scheme. The full URL is host URL + "/" + folder + "/" +
			// file name, and the S3 key is host name + "/" + folder + "/" + file name. The test
			// flag switches the URL, the bucket and the key prefix together.
			return !isTest ? URL : TEST_URL;
		}

		/**
		 * AirDataのlocalディレクトリを取得します。<br>
		 * @param context コンテキスト
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return フォルダパス
		 */
		private static File getLocalDir(Context context, boolean isTest) {
			return new File(AirDataConfig.getLocalDir(context, isTest), FOLDER_NAME);
		}

		/**
		 * S3のバケットを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return S3のバケット名
		 */
		private static String getS3Bucket(boolean isTest) {
			// All categories share one bucket per mode. Only the first key segment, HOST_NAME or
			// its "test" form, keeps their objects apart.
			return !isTest ? S3_BUCKET_PRODUCTION : S3_BUCKET_TEST;
		}

		/**
		 * S3のダウンロード時に使用するホスト名を取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホスト名
		 */
		private static String getS3DownloadHostName(boolean isTest) {
					// Keys have no leading slash. Test keys add the "test" prefix directly, as in
					// "testsotbwatchsoft".
					return !isTest ? HOST_NAME : TEST_HOST_NAME;
		}

		/**
		 * SotbWatchSoftデータファイルタイプ<br>
		 */
		public enum SotbWatchSoft {
			/**
			 * SETTING and VERSION live in the same folder and differ only in the file-name suffix.
			 */
			SETTING("SB%s-setting.txt"),//!< 設定ファイル
			VERSION("SB%s-version.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "%s";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private SotbWatchSoft(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @param type 端末タイプ
			 * @return ファイル名
			 */
			public String getFileName(DeviceType type) {
				// The folder here is the bare model number. With model "123", SETTING gives
				// "SB123-setting.txt" inside folder "123".
				return String.format(mFileName, type.getSotbWatchSoftModelNumForAirDataServer());
			}

			/**
			 * フォルダ名を取得します。<br>
			 * @param type 端末タイプ
			 * @return フォルダ名
			 */
			private static String getFolderName(DeviceType type) {
				return String.format(FOLDER_NAME, type.getSotbWatchSoftModelNumForAirDataServer());
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest, DeviceType type) {
				return new File(SotbWatchSoftFiles.getLocalDir(context, isTest), getFolderName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest, DeviceType type) {
				return getServerUrl(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のフルサーバURL
			 */
			public static String getServerUrl(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(SotbWatchSoftFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest, DeviceType type) {
				return new File(getLocalDir(context, isTest, type), getFileName(type));
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return SotbWatchSoftFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest, DeviceType type) {
				return getAWSS3DownloadKey(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のS3アドレス
			 */
			public static String getAWSS3DownloadKey(boolean isTest, DeviceType type, String fileName) {
				// Example key: "sotbwatchsoft/123/SB123-version.txt" in production, or
				// "testsotbwatchsoft/123/SB123-version.txt" in test.
				final StringBuilder strBuilder = new StringBuilder(SotbWatchSoftFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}
		}
	}

	/**
	 * BleFirmwareデータクラス<br>
	 */
	public static class BleFirmwareDataFiles {
		/**
		 * フォルダ名称<br>
		 */
		private static final String FOLDER_NAME = "blefirmware";

		/**
		 * ホスト名<br>
		 */
		private static final String HOST_NAME = "blefirmware";

		/**
		 * テスト用ホスト名<br>
		 */
		private static final String TEST_HOST_NAME = "test" + HOST_NAME;

		/**
		 * ホストURL<br>
		 */
		private static final String URL = "https://airdata2.example";

		/**
		 * テスト用ホストURL<br>
		 */
		private static final String TEST_URL = "https://test-airdata2.example";

		/**
		 * AirDataホストURLを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホストURL
		 */
		private static String getServerUrl(boolean isTest) {
			return !isTest ? URL : TEST_URL;
		}

		/**
		 * AirDataのlocalディレクトリを取得します。<br>
		 * @param context コンテキスト
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return フォルダパス
		 */
		private static File getLocalDir(Context context, boolean isTest) {
			return new File(AirDataConfig.getLocalDir(context, isTest), FOLDER_NAME);
		}

		/**
		 * S3のバケットを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return S3のバケット名
		 */
		private static String getS3Bucket(boolean isTest) {
			return !isTest ? S3_BUCKET_PRODUCTION : S3_BUCKET_TEST;
		}

		/**
		 * S3のダウンロード時に使用するホスト名を取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホスト名
		 */
		private static String getS3DownloadHostName(boolean isTest) {
					return !isTest ? HOST_NAME : TEST_HOST_NAME;
		}

		/**
		 * BleFirmwareデータファイルタイプ<br>
		 */
		public enum BleFirm {
			SETTING("DA%s-setting2.txt"),//!< 設定ファイル
			VERSION("DA%s-version2.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "da%s";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private BleFirm(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @param type 端末タイプ
			 * @return ファイル名
			 */
			public String getFileName(DeviceType type) {
				return String.format(mFileName, type.getBleFirmFileNameIdForAirDataServer());
			}

			/**
			 * フォルダ名を取得します。<br>
			 * @param type 端末タイプ
			 * @return フォルダ名
			 */
			private static String getFolderName(DeviceType type) {
				// The folder and the file name use two different ids from DeviceType, so they can
				// differ. With folder id "7" and file id "5", the path is "da7/DA5-setting2.txt".
				return String.format(FOLDER_NAME, type.getBleFirmFolderNameIdForAirDataServer());
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest, DeviceType type) {
				return new File(BleFirmwareDataFiles.getLocalDir(context, isTest), getFolderName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest, DeviceType type) {
				return getServerUrl(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のフルサーバURL
			 */
			public static String getServerUrl(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(BleFirmwareDataFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest, DeviceType type) {
				return new File(getLocalDir(context, isTest, type), getFileName(type));
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return BleFirmwareDataFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest, DeviceType type) {
				return getAWSS3DownloadKey(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のS3アドレス
			 */
			public static String getAWSS3DownloadKey(boolean isTest, DeviceType type, String fileName) {
				// The same example as a key: "blefirmware/da7/DA5-setting2.txt".
				final StringBuilder strBuilder = new StringBuilder(BleFirmwareDataFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}
		}
	}

	/**
	 * GpsFirmwareデータクラス<br>
	 */
	public static class GpsFirmwareDataFiles {
		/**
		 * フォルダ名称<br>
		 */
		private static final String FOLDER_NAME = "gpsfirmware";

		/**
		 * ホスト名<br>
		 */
		private static final String HOST_NAME = "gpsfirmware";

		/**
		 * テスト用ホスト名<br>
		 */
		private static final String TEST_HOST_NAME = "test" + HOST_NAME;

		/**
		 * ホストURL<br>
		 */
		private static final String URL = "https://airdata3.example";

		/**
		 * テスト用ホストURL<br>
		 */
		private static final String TEST_URL = "https://test-airdata3.example";

		/**
		 * AirDataホストURLを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホストURL
		 */
		private static String getServerUrl(boolean isTest) {
			return !isTest ? URL : TEST_URL;
		}

		/**
		 * AirDataのlocalディレクトリを取得します。<br>
		 * @param context コンテキスト
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return フォルダパス
		 */
		private static File getLocalDir(Context context, boolean isTest) {
			return new File(AirDataConfig.getLocalDir(context, isTest), FOLDER_NAME);
		}

		/**
		 * S3のバケットを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return S3のバケット名
		 */
		private static String getS3Bucket(boolean isTest) {
			return !isTest ? S3_BUCKET_PRODUCTION : S3_BUCKET_TEST;
		}

		/**
		 * S3のダウンロード時に使用するホスト名を取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホスト名
		 */
		private static String getS3DownloadHostName(boolean isTest) {
			return !isTest ? HOST_NAME : TEST_HOST_NAME;
		}

		/**
		 * GpsFirmwareデータファイルタイプ（SONYデバイス用）<br>
		 */
		public enum SonyFirm {
			SETTING("SF%s-setting2.txt"),//!< 設定ファイル
			VERSION("SF%s-version2.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "%s-sonyfirm-%s";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private SonyFirm(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @param type 端末タイプ
			 * @return ファイル名
			 */
			public String getFileName(DeviceType type) {
				return String.format(mFileName, type.getSonyFirmFileNameForAirDataServer());
			}

			/**
			 * フォルダ名を取得します。<br>
			 * @param type 端末タイプ
			 * @return フォルダ名
			 */
			private static String getFolderName(DeviceType type) {
				// The folder combines the GPS LSI name with the Sony firmware name. With "L1" and
				// "F2" it is "L1-sonyfirm-F2", and SETTING is "SFF2-setting2.txt".
				return String.format(FOLDER_NAME, type.getGpsLsiNameForAirDataServer(), type.getSonyFirmFileNameForAirDataServer());
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest, DeviceType type) {
				// Sony and Casio firmware folders both sit directly under the gpsfirmware local
				// root.
				return new File(GpsFirmwareDataFiles.getLocalDir(context, isTest), getFolderName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest, DeviceType type) {
				return getServerUrl(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のフルサーバURL
			 */
			public static String getServerUrl(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(GpsFirmwareDataFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest, DeviceType type) {
				return new File(getLocalDir(context, isTest, type), getFileName(type));
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return GpsFirmwareDataFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest, DeviceType type) {
				return getAWSS3DownloadKey(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のS3アドレス
			 */
			public static String getAWSS3DownloadKey(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(GpsFirmwareDataFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}
		}

		/**
		 * GpsFirmwareデータファイルタイプ（カシオデバイス用）<br>
		 */
		public enum CasioFirm {
			SETTING("CF%s-setting2.txt"),//!< 設定ファイル
			VERSION("CF%s-version2.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "%s-casiofirm-%s";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private CasioFirm(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @param type 端末タイプ
			 * @return ファイル名
			 */
			public String getFileName(DeviceType type) {
				return String.format(mFileName, type.getCasioFirmFileNameForAirDataServer());
			}

			/**
			 * フォルダ名を取得します。<br>
			 * @param type 端末タイプ
			 * @return フォルダ名
			 */
			private static String getFolderName(DeviceType type) {
				// This shares the gpsfirmware root, host and key prefix with SonyFirm. Only
				// "-casiofirm-" versus "-sonyfirm-" in the folder name keeps the two sets of files
				// apart.
				return String.format(FOLDER_NAME, type.getGpsLsiNameForAirDataServer(), type.getCasioFirmFileNameForAirDataServer());
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest, DeviceType type) {
				return new File(GpsFirmwareDataFiles.getLocalDir(context, isTest), getFolderName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest, DeviceType type) {
				return getServerUrl(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のフルサーバURL
			 */
			public static String getServerUrl(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(GpsFirmwareDataFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest, DeviceType type) {
				return new File(getLocalDir(context, isTest, type), getFileName(type));
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return GpsFirmwareDataFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest, DeviceType type) {
				return getAWSS3DownloadKey(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のS3アドレス
			 */
			public static String getAWSS3DownloadKey(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(GpsFirmwareDataFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}
		}
	}

	/**
	 * GpsMapDataデータクラス<br>
	 */
	public static class GpsMapDataFiles {
		/**
		 * フォルダ名称<br>
		 */
		private static final String FOLDER_NAME = "gpsmapdata";

		/**
		 * ホスト名<br>
		 */
		private static final String HOST_NAME = "gpsmapdata";

		/**
		 * テスト用ホスト名<br>
		 */
		private static final String TEST_HOST_NAME = "test" + HOST_NAME;

		/**
		 * ホストURL<br>
		 */
		private static final String URL = "https://airdata4.example";

		/**
		 * テスト用ホストURL<br>
		 */
		private static final String TEST_URL = "https://test-airdata4.example";

		/**
		 * AirDataホストURLを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホストURL
		 */
		private static String getServerUrl(boolean isTest) {
			return !isTest ? URL : TEST_URL;
		}

		/**
		 * AirDataのlocalディレクトリを取得します。<br>
		 * @param context コンテキスト
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return フォルダパス
		 */
		private static File getLocalDir(Context context, boolean isTest) {
			return new File(AirDataConfig.getLocalDir(context, isTest), FOLDER_NAME);
		}

		/**
		 * S3のバケットを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return S3のバケット名
		 */
		private static String getS3Bucket(boolean isTest) {
			return !isTest ? S3_BUCKET_PRODUCTION : S3_BUCKET_TEST;
		}

		/**
		 * S3のダウンロード時に使用するホスト名を取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホスト名
		 */
		private static String getS3DownloadHostName(boolean isTest) {
			return !isTest ? HOST_NAME : TEST_HOST_NAME;
		}

		/**
		 * GpsMapDataデータファイルタイプ<br>
		 */
		public enum Map {
			SETTING("MA%s%s-setting2.txt"),//!< 設定ファイル
			VERSION("MA%s%s-version2.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "map%s-%s";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private Map(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @param type 端末タイプ
			 * @return ファイル名
			 */
			public String getFileName(DeviceType type) {
				// Both format arguments are inserted with no separator between them, in the order
				// map name then model number.
				return String.format(mFileName, type.getMapFileNameForAirDataServer(), type.getMapModelNumForAirDataServer());
			}

			/**
			 * フォルダ名を取得します。<br>
			 * @param type 端末タイプ
			 * @return フォルダ名
			 */
			private static String getFolderName(DeviceType type) {
				// Only the folder lowercases the map name part, through CasioLibUtil.toLowerCase.
				// The file name keeps it exactly as returned. With "AB" and "123", the folder is
				// "mapab-123" and SETTING is "MAAB123-setting2.txt".
				return String.format(FOLDER_NAME, CasioLibUtil.toLowerCase(type.getMapFileNameForAirDataServer()), type.getMapModelNumForAirDataServer());
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest, DeviceType type) {
				return new File(GpsMapDataFiles.getLocalDir(context, isTest), getFolderName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest, DeviceType type) {
				return getServerUrl(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のフルサーバURL
			 */
			public static String getServerUrl(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(GpsMapDataFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest, DeviceType type) {
				return new File(getLocalDir(context, isTest, type), getFileName(type));
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return GpsMapDataFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest, DeviceType type) {
				return getAWSS3DownloadKey(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のS3アドレス
			 */
			public static String getAWSS3DownloadKey(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(GpsMapDataFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}
		}
	}

	/**
	 * WatchSoftデータクラス<br>
	 */
	public static class WatchSoftFiles {
		/**
		 * フォルダ名称<br>
		 */
		private static final String FOLDER_NAME = "watchsoft";

		/**
		 * ホスト名<br>
		 */
		private static final String HOST_NAME = "watchsoft";

		/**
		 * テスト用ホスト名<br>
		 */
		private static final String TEST_HOST_NAME = "test" + HOST_NAME;

		/**
		 * ホストURL<br>
		 */
		private static final String URL = "https://airdata5.example";

		/**
		 * テスト用ホストURL<br>
		 */
		private static final String TEST_URL = "https://test-airdata5.example";

		/**
		 * AirDataホストURLを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホストURL
		 */
		private static String getServerUrl(boolean isTest) {
			return !isTest ? URL : TEST_URL;
		}

		/**
		 * AirDataのlocalディレクトリを取得します。<br>
		 * @param context コンテキスト
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return フォルダパス
		 */
		private static File getLocalDir(Context context, boolean isTest) {
			return new File(AirDataConfig.getLocalDir(context, isTest), FOLDER_NAME);
		}

		/**
		 * S3のバケットを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return S3のバケット名
		 */
		private static String getS3Bucket(boolean isTest) {
			return !isTest ? S3_BUCKET_PRODUCTION : S3_BUCKET_TEST;
		}

		/**
		 * S3のダウンロード時に使用するホスト名を取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホスト名
		 */
		private static String getS3DownloadHostName(boolean isTest) {
			return !isTest ? HOST_NAME : TEST_HOST_NAME;
		}

		/**
		 * WatchSoftデータファイルタイプ<br>
		 */
		public enum WatchSoft {
			SETTING("AR%s-%s-setting.txt"),//!< 設定ファイル
			VERSION("AR%s-%s-version.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "%s-%s";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private WatchSoft(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @param type 端末タイプ
			 * @param protectVersion プロテクトバージョン
			 * @return ファイル名
			 */
			public String getFileName(DeviceType type, int protectVersion) {
				// protectVersion goes into both the file name and the folder name. With model
				// "123" and version 2, SETTING gives "AR123-02-setting.txt" inside folder
				// "123-02".
				return String.format(mFileName, type.getWatchSoftModelNumForAirDataServer(), getProtectVersionStr(protectVersion));
			}

			/**
			 * フォルダ名を取得します。<br>
			 * @param type 端末タイプ
			 * @param protectVersion プロテクトバージョン
			 * @return フォルダ名
			 */
			private static String getFolderName(DeviceType type, int protectVersion) {
				return String.format(FOLDER_NAME, type.getWatchSoftModelNumForAirDataServer(), getProtectVersionStr(protectVersion));
			}

			/**
			 * 2文字サイズのHEX文字列に変換します。<br>
			 * @param protectVersion プロテクトバージョン
			 * @return ２文字サイズのHEX文字列
			 */
			private static String getProtectVersionStr(int protectVersion) {
				// The byte cast keeps only the low 8 bits, and Formatter prints a negative byte as
				// its unsigned value. The result is therefore always two lowercase hex digits: 26
				// gives "1a", 255 gives "ff", 256 gives "00" and -1 gives "ff". Values outside
				// 0..255 map onto the same folder and file names as a value inside that range.
				return String.format("%02x", (byte)protectVersion);
			}

			/**
			 * 本アプリで格納しているデータのプロテクトバージョンを取得します。<br>
			 * 結果のint値順ソートは処理中で実行します、処理負荷が大きいようであれば取得結果に合わせて呼び出し先でソートして下さい。<br>
			 * 内部フォルダ名は1byteサイズのHEXをASCII文字で示したもの＝２文字のUTF-8文字列になっている<br>
			 * @param context コンテキスト
			 * @param type 端末タイプ
			 * @return プロテクトバージョンの配列
			 */
			public static int[] getHasDataProtectVersions(Context context, DeviceType type) {
				// Reports every protect version found under either the production root or the test
				// root. Each version appears once, in ascending order. The result is an empty
				// array when nothing matches or when both listings fail.
				int[] resultVersions = null;
				List<Integer> convert = new ArrayList<>();

				boolean[] isTests = new boolean[]{false, true};
				for(boolean isTest : isTests) {
					File watchsoftRootDir = WatchSoftFiles.getLocalDir(context, isTest);
					String[] protectDirs = null;
					if(isTest) {
						try {
							// In test mode the folder list comes from the app assets, using the
							// test root path as the asset path instead of reading the file system.
							// An IOException leaves protectDirs null, so that root is skipped.
							protectDirs = context.getAssets().list(watchsoftRootDir.getPath());
						} catch (IOException e) {
							Log.w(Log.Tag.OTHER, "catch:", e);
						}
					} else {
						// File.list returns null when the directory is missing or cannot be read,
						// and the null check below then skips this root.
						protectDirs = watchsoftRootDir.list();
					}
					if(protectDirs != null) {
						// This is always 2, the width of the hex suffix produced by
						// getProtectVersionStr.
						int substringStartInx = getProtectVersionStr(0).length();
						String protectVerDirNameBase = getFolderName(type, 0);
						// Builds the folder prefix from the version-0 folder name minus its two
						// hex digits, so "123-00" becomes "123-". Deriving it from getFolderName
						// keeps the prefix in step with FOLDER_NAME if that format changes.
						protectVerDirNameBase = protectVerDirNameBase.substring(0, protectVerDirNameBase.length()-substringStartInx);
						for(String s : protectDirs) {
							if(s.startsWith(protectVerDirNameBase)) {
								try {
									// Reads the last two characters as hex, the reverse of
									// getProtectVersionStr: "1a" gives 26 and "ff" gives 255.
									int i = Integer.parseInt(s.substring(s.length() - substringStartInx), 16);
									// The same version can exist under both roots. It is kept only
									// once.
									if(!convert.contains(i)) {
										convert.add(i);
									}
								} catch (RuntimeException e) {
									// A folder with the right prefix but a suffix that does not
									// parse is logged and skipped, so one stray folder does not
									// stop the scan.
									Log.d(Log.Tag.OTHER, "hasDataProtectVersions() unknown dir. deviceType=" + type + ", dir=" + s);
								}
							}
						}
					}
				}
				// Sorting here is what makes the returned array ascending. The order of the two
				// roots in the loop does not matter.
				Collections.sort(convert);
				resultVersions = new int[convert.size()];
				for(int i=0; i<resultVersions.length; i++) {
					resultVersions[i] = convert.get(i);
				}
				return resultVersions;
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param protectVersion プロテクトバージョン
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest, DeviceType type, int protectVersion) {
				return new File(WatchSoftFiles.getLocalDir(context, isTest), getFolderName(type, protectVersion));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param protectVersion プロテクトバージョン
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest, DeviceType type, int protectVersion) {
				// The folder is always derived from type and protectVersion, so a file name passed
				// to the static overload must belong to that same folder.
				return getServerUrl(isTest, type, getFileName(type, protectVersion), protectVersion);
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @param protectVersion プロテクトバージョン
			 * @return AirData取得先のフルサーバURL
			 */
			public static String getServerUrl(boolean isTest, DeviceType type, String fileName, int protectVersion) {
				final StringBuilder strBuilder = new StringBuilder(WatchSoftFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type, protectVersion));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param protectVersion プロテクトバージョン
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest, DeviceType type, int protectVersion) {
				return new File(getLocalDir(context, isTest, type, protectVersion), getFileName(type, protectVersion));
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return WatchSoftFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param protectVersion プロテクトバージョン
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest, DeviceType type, int protectVersion) {
				return getAWSS3DownloadKey(isTest, type, getFileName(type, protectVersion), protectVersion);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @param protectVersion プロテクトバージョン
			 * @return AirData取得先のS3アドレス
			 */
			public static String getAWSS3DownloadKey(boolean isTest, DeviceType type, String fileName, int protectVersion) {
				// Example key for the same values: "watchsoft/123-02/AR123-02-setting.txt", or
				// "testwatchsoft/123-02/..." in test mode.
				final StringBuilder strBuilder = new StringBuilder(WatchSoftFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type, protectVersion));
				strBuilder.append("/");
				strBuilder.append(fileName);
				return strBuilder.toString();
			}
		}
	}

	/**
	 * DstInfoデータクラス<br>
	 */
	public static class DstInfoFiles {
		/**
		 * フォルダ名称<br>
		 */
		private static final String FOLDER_NAME = "dstinfo";

		/**
		 * ホスト名<br>
		 */
		private static final String HOST_NAME = "dstinfo";

		/**
		 * テスト用ホスト名<br>
		 */
		private static final String TEST_HOST_NAME = "test" + HOST_NAME;

		/**
		 * ホストURL<br>
		 */
		private static final String URL = "https://airdata6.example";

		/**
		 * テスト用ホストURL<br>
		 */
		private static final String TEST_URL = "https://test-airdata6.example";

		/**
		 * AirDataホストURLを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホストURL
		 */
		private static String getServerUrl(boolean isTest) {
			return !isTest ? URL : TEST_URL;
		}

		/**
		 * AirDataのlocalディレクトリを取得します。<br>
		 * @param context コンテキスト
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return フォルダパス
		 */
		private static File getLocalDir(Context context, boolean isTest) {
			return new File(AirDataConfig.getLocalDir(context, isTest), FOLDER_NAME);
		}

		/**
		 * S3のバケットを取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return S3のバケット名
		 */
		private static String getS3Bucket(boolean isTest) {
			return !isTest ? S3_BUCKET_PRODUCTION : S3_BUCKET_TEST;
		}

		/**
		 * S3のダウンロード時に使用するホスト名を取得します。<br>
		 * @param isTest テストフラグ true：テスト false：本番
		 * @return ホスト名
		 */
		private static String getS3DownloadHostName(boolean isTest) {
					return !isTest ? HOST_NAME : TEST_HOST_NAME;
		}

		/**
		 * DstIdデータファイルタイプ<br>
		 */
		public enum DstId {
			SETTING("DS%s-setting.txt"),//!< 設定ファイル
			VERSION("DS%s-version.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "dstid-%s";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private DstId(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @param type 端末タイプ
			 * @return ファイル名
			 */
			public String getFileName(DeviceType type) {
				return String.format(mFileName, type.getDstIdModelNumForAirDataServer());
			}

			/**
			 * フォルダ名を取得します。<br>
			 * @param type 端末タイプ
			 * @return フォルダ名
			 */
			private static String getFolderName(DeviceType type) {
				// With model "123" the folder is "dstid-123" and SETTING is "DS123-setting.txt".
				// These folders sit under the dstinfo root next to dstrule and leapsecond.
				return String.format(FOLDER_NAME, type.getDstIdModelNumForAirDataServer());
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest, DeviceType type) {
				return new File(DstInfoFiles.getLocalDir(context, isTest), getFolderName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest, DeviceType type) {
				return getServerUrl(isTest, type, getFileName(type));
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のフルサーバURL
			 */
			public static String getServerUrl(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(DstInfoFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);

				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest, DeviceType type) {
				return new File(getLocalDir(context, isTest, type), getFileName(type));
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return DstInfoFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest, DeviceType type) {

				return getAWSS3DownloadKey(isTest, type, getFileName(type));

			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @param type 端末タイプ
			 * @param fileName S3のfile名称
			 * @return AirData取得先のS3アドレス
			 */
			public static String getAWSS3DownloadKey(boolean isTest, DeviceType type, String fileName) {
				final StringBuilder strBuilder = new StringBuilder(DstInfoFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(getFolderName(type));
				strBuilder.append("/");
				strBuilder.append(fileName);

				return strBuilder.toString();
			}
		}

		/**
		 * DstRuleデータファイルタイプ<br>
		 */
		public enum DstRule {
			/**
			 * The priority, not the declaration position, sets the order returned by sortFiles.
			 */
			CITY_HT     (1, "dst_city_ht.txt"),//!< ファイル1
			CITY_HTADD  (2, "dst_city_htadd.txt"),//!< ファイル2
			CITY_WT     (3, "dst_city_wt.txt"),//!< ファイル3
			RULE		(4, "dst_rule.txt"),//!< ファイル4
			RULE_2		(5, "dst_rule_2.txt"),//!< ファイル5
			SELECTION	(6, "dst_selection.txt"),//!< ファイル6
			RAMADAN		(7, "dst_ramadan.txt"),//!< ファイル7
			HISTORY		(8, "dst_history.txt"),//!< ファイル8
			MAP_POINT	(98, "dst_map_point.txt"),//!< ファイル98
			VERSION		(99, "dst_version.txt");//!< バージョンファイル

			private final String mFileName;
			private final int mPriority;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "dstrule";

			/**
			 * コンストラクタ。<br>
			 * @param priority 優先度
			 * @param fileName ファイル名
			 */
			private DstRule(int priority, String fileName) {
				mPriority = priority;
				mFileName = fileName;
			}

			/**
			 * 格納順の優先度順に変更した配列を返します。<br>
			 * @return ソート後の配列
			 */
			public static DstRule[] sortFiles() {
				// values() returns a new array on every call, so sorting it here does not change
				// the declaration order seen by other callers.
				DstRule[] list = values();
				Arrays.sort(list, new Comparator<DstRule>() {
					@Override
					public int compare(DstRule lhs, DstRule rhs) {
						// Priorities are small positive numbers, so this subtraction cannot
						// overflow. Ascending order puts MAP_POINT (98) and then VERSION (99)
						// after the numbered files.
						return lhs.mPriority - rhs.mPriority;
					}
				});
				return list;
			}

			/**
			 * ファイル名を返します。<br>
			 * @return ファイル名
			 */
			public String getFileName() {
				return mFileName;
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest) {
				// DstRule files do not depend on the device type. Every device uses the single
				// fixed folder "dstrule".
				return new File(DstInfoFiles.getLocalDir(context, isTest), FOLDER_NAME);
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest) {
				final StringBuilder strBuilder = new StringBuilder(DstInfoFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(FOLDER_NAME);
				strBuilder.append("/");
				strBuilder.append(getFileName());

				return strBuilder.toString();
			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest) {
				return new File(getLocalDir(context, isTest), getFileName());
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return DstInfoFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest) {

				// Example key: "dstinfo/dstrule/dst_rule.txt" in production, or
				// "testdstinfo/dstrule/dst_rule.txt" in test.
				final StringBuilder strBuilder = new StringBuilder(DstInfoFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(FOLDER_NAME);
				strBuilder.append("/");
				strBuilder.append(getFileName());

				return strBuilder.toString();

			}
		}

		/**
		 * LeapSecondデータファイルタイプ<br>
		 */
		public enum LeapSecond {
			LEAPSECOND("leapsecond.txt"),//!< うるう秒ファイル
			VERSION("leapsecond-version.txt");//!< バージョンファイル

			private final String mFileName;
			/**
			 * フォルダ名称<br>
			 */
			private static final String FOLDER_NAME = "leapsecond";

			/**
			 * コンストラクタ。<br>
			 * @param fileName ファイル名
			 */
			private LeapSecond(String fileName) {
				mFileName = fileName;
			}

			/**
			 * ファイル名を返します。<br>
			 * @return ファイル名
			 */
			public String getFileName() {
				return mFileName;
			}

			/**
			 * AirDataのlocalディレクトリを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return フォルダパス
			 */
			public static File getLocalDir(Context context, boolean isTest) {
				// The leap second files also sit under the dstinfo root, so they share its host
				// URL, bucket and key prefix with DstId and DstRule.
				return new File(DstInfoFiles.getLocalDir(context, isTest), FOLDER_NAME);
			}

			/**
			 * AirData取得先のフルサーバURLを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return AirData取得先のフルサーバURL
			 */
			public String getServerUrl(boolean isTest) {
				final StringBuilder strBuilder = new StringBuilder(DstInfoFiles.getServerUrl(isTest));
				strBuilder.append("/");
				strBuilder.append(FOLDER_NAME);
				strBuilder.append("/");
				strBuilder.append(getFileName());

				return strBuilder.toString();
			}

			/**
			 * S3のバケットを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return S3のバケット名
			 */
			public static String getAWSS3Bucket(boolean isTest) {
				return DstInfoFiles.getS3Bucket(isTest);
			}

			/**
			 * AirData取得先のフルS3アドレスを取得します。<br>
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return AirData取得先のS3アドレス
			 */
			public String getAWSS3DownloadKey(boolean isTest) {

				// Example key: "dstinfo/leapsecond/leapsecond.txt", with the "test" host name
				// prefix in test mode.
				final StringBuilder strBuilder = new StringBuilder(DstInfoFiles.getS3DownloadHostName(isTest));
				strBuilder.append("/");
				strBuilder.append(FOLDER_NAME);
				strBuilder.append("/");
				strBuilder.append(getFileName());

				return strBuilder.toString();

			}

			/**
			 * ローカルファイルを取得します。<br>
			 * @param context コンテキスト
			 * @param isTest テストフラグ true：テスト false：本番
			 * @return 対象ファイル
			 */
			public File getLocalFile(Context context, boolean isTest) {
				return new File(getLocalDir(context, isTest), getFileName());
			}

		}
	}
}

package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;

/**
 * Handlers of BleConfiguration.
 */
public class BleConfigurationHandlers {

	
	/**
	 * A interface class for task working in a Handler of the BleConfiguration.
	 */
	private interface IHandlerTask {
		
		/**
		 * Processes a message indicated by the messageResponseId and dataObj from the Handler of the BleConfiguration.
		 * 
	     * @param messageResponseId ID of message from the BleConfiguration.
	     * @param dataObj data object corresponds to the messageResponseId. (if need)
		 */
		void onHandleMessage(int messageResponseId, Object dataObj);
	}
	
	
	/**
	 * A class to handle message from BleConfiguration for QW3475.
	 */
	private static final class QW3475Handler extends UseAllFeaturesModelHandlerBase {

		
		/**
		 * Constructor.
		 * 
		 * @param looper A Looper object used to run the handler if the handler is not working on the UI thread.
		 * @param configuration Parent of this handler object.
		 */
        public QW3475Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}
        
		/**
		 * Returns a IHandlerTask object for the second half part of the process in the connection,
		 * and it is a inner class in this class.
		 * 
		 * @return A IHandlerTask object for second half part of the process in the connection.
		 */
        @Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
        	return new SecondHalfConnectHandlerTask();
		}
        
        /**
         * Handles messages in the second half part of the connection.
         */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			/**
			 * Only the first watch-condition reply of a connection writes air data (case 46). Case
			 * 43 sets this to true before the first read, and case 204 clears it before an
			 * optional second read.
			 */
			private boolean mReadWatchConditionAtFirst = true;
			
			@Override
			public void onHandleMessage(int messageResponseId, Object dataObj) {
	            BleConfiguration configuration = getConfiguration();
	            switch (messageResponseId) {
				case 5:
					if (dataObj instanceof byte[]) {
						byte[] sbleValues = (byte[]) dataObj;
						// The stored SBLE copy is updated before the write, so it already holds
						// the new values when the write reply comes back.
						configuration.updateCwfsSBLE(sbleValues);
						configuration.requestWriteCwfsSBLE(sbleValues);
					} else {
						// A payload that is not a byte array ends this step with 999 instead of a
						// write.
						sendEmptyMessage(999);
					}
					break;
				case 6:
		            // Kinds 9 and 10 read the advertise parameters before the module ID. Case 54
		            // then goes on to the same module-ID read that other kinds request here.
		            if (mKindsOfConnection == 9 || mKindsOfConnection == 10) {
		            	configuration.requestReadCwfsAdvertiseParameterManager();
		            } else {
		            	configuration.requestReadCwfsModuleId();
		            }
					break;
				case 54:
					configuration.requestReadCwfsModuleId();
					break;
				case 43:
					byte[] moduleIdArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					if (moduleIdArray != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(moduleIdArray);
			            WatchInfo watchInfo = configuration.getWatchInfo();
						GattClientService gattService = getGattClientService();
						// The module ID is replaced only when the new one is non-empty and
						// differs. The serial is cleared because it belonged to the previous ID.
						// The serial is re-requested below even when the ID is unchanged.
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					// Kinds 3 and 4 skip the watch-condition read and go straight to case 46. The
					// flag keeps its current value.
					if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
						sendEmptyMessage(46);
					} else {
						mReadWatchConditionAtFirst = true;
						configuration.requestReadCwfsWatchCondition();
					}
					break;
				case 108:
		            // Kinds 13 and 14 skip the leap-second write and go straight to the
		            // current-time update. It carries the disconnect request.
		            if (mKindsOfConnection != 14 && mKindsOfConnection != 13) {
		            	configuration.requestWriteCwfsLeapSecondInformation();
		            } else {
		                configuration.requestWriteCurrentTimeManagerTimeUpdate(mIsNeedDisconnectOnWriteCurrentTime);
		            }
					break;
				case 200:
					// Without a watch-setting return, this skips to the end of the sequence (204).
					// Case 203 sends 200 again, so this check runs after every tide-data return.
					if (!mUpdateReturnWatchSetting) {
						sendEmptyMessage(204);
					} else {
						configuration.requestReturnTideDataAppSetting();
					}
					break;
				case 203:
					sendEmptyMessage(200);
					break;
				case 208:
		            // A requested disconnect forces the connection kind to -3 before finishing.
		            // Kinds 3 and 4 also end with a disconnect.
		            if (mIsNeedDisconnectOnWriteCurrentTime) {
		            	configuration.setWfsBlefKindsOfConnection(-3);
		            	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
	                } else if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
	                	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
	                } else {
	                	// This blocks the handler's looper thread for 1000 ms before finishing,
	                	// and only when the connection stays up.
	                	SystemClock.sleep(1000L);
	                }
	                updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
	                finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				case 45:
					RemoteCasioMultipleAllFeaturesServer multipleServer = getConnectWatchClient().getCasioMultipleAllFeaturesServer();
					if (multipleServer != null && multipleServer.isEnableMultiple()) {
						// With multiple-connection support enabled, the DST state is read through
						// the reader characteristic. Case 35 expects a DstWatchStateValuesReader,
						// not raw bytes.
						configuration.requestReadCwfsDstWatchStateReader();
					} else {
						configuration.requestReadCwfsDstWatchState();
					}
					break;
				case 46:
					if (mReadWatchConditionAtFirst) {
						configuration.requestWriteAirData(mKindsOfConnection);
					}
					break;
				case 204:
					// A pending disconnect finishes here at once, skipping any second
					// watch-condition read.
					if (mIsNeedDisconnectOnWriteCurrentTime) {
		            	configuration.setWfsBlefKindsOfConnection(-3);
		            	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
		                updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
		                finishAllSettings();
						configuration.notifyOnFinishIfNeeded();
						return;
	                }
	                mReadWatchConditionAtFirst = false;
	                // Only kinds 9, 10 and 12 read the watch condition again. Because the flag is
	                // now false, that reply does not rewrite air data. Other kinds request nothing
	                // further.
	                switch (mKindsOfConnection) {
					case 9:
					case 10:
					case 12:
						configuration.requestReadCwfsWatchCondition();
						break;
					default:
						break;
					}
					break;
				case 35:
					if (dataObj instanceof DstWatchStateValuesCreator.DstWatchStateValuesReader) {
						DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValuesOnMultiple(getGattClientService(), getConnectWatchClient(), (DstWatchStateValuesCreator.DstWatchStateValuesReader) dataObj);
						configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 34:
					byte[] dstWatchStateArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					// Unlike the other payload cases, a non-byte-array payload is passed on as
					// null instead of sending 999.
					DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateArray);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					break;
				case 36:
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			            // Kinds 3 and 4 write the current time without waiting for a response.
			            configuration.requestWriteCctsCtNoWaitResponse();
			        } else {
			            configuration.requestWriteCctsCt();
			        }
					break;
				case 56:
					configuration.requestReadCwfsConnectionParameterManager();
					break;
				case 55:
					if (dataObj instanceof byte[]) {
						byte[] advParams = (byte[]) dataObj;
						configuration.updateCwfsAdvertiseParameterManager(advParams);
						configuration.requestWriteCwfsAdvertiseParameterManager(advParams);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 53:
					if (dataObj instanceof byte[]) {
						byte[] connParams = (byte[]) dataObj;
						configuration.updateCwfsConnectionParameterManager(connParams);
						configuration.requestWriteCwfsConnectionParameterManager(connParams);
					} else {
						sendEmptyMessage(999);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	

	/**
	 * A class to handle message from BleConfiguration for QW5604.
	 */
	private static final class QW5604Handler extends UseAllFeaturesModelHandlerBase {
		/**
		 * This is null until case 102 receives a WatchGoogleAnalyticsInfo. Case 36 sends analytics
		 * only when it is set.
		 */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
		
		/**
		 * Constructor.
		 * 
		 * @param looper A Looper object used to run the handler if the handler is not working on the UI thread.
		 * @param configuration Parent of this handler object.
		 */
		public QW5604Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}
		
		/**
		 * Returns a IHandlerTask object for the second half part of the process in the connection,
		 * and it is a inner class in this class.
		 * 
		 * @return A IHandlerTask object for second half part of the process in the connection.
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}
		
		
		/**
		 * Handles messages in the second half part of the connection.
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(int messageResponseId, Object dataObj) {
				BleConfiguration configuration = getConfiguration();
				switch (messageResponseId) {
				case 5:
					if (dataObj instanceof byte[]) {
						byte[] sbleValues = (byte[]) dataObj;
						configuration.updateCwfsSBLE(sbleValues);
						configuration.requestWriteCwfsSBLE(sbleValues);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 6:
					configuration.requestReadCwfsModuleId();
					break;
				case 108:
					configuration.requestReadCwfsDstWatchState();
					break;
				case 200:
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			        	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
			        } else {
			        	SystemClock.sleep(1000L);
			        }
			        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
			        finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				case 43:
					byte[] moduleIdArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					if (moduleIdArray != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(moduleIdArray);
			            WatchInfo watchInfo = configuration.getWatchInfo();
						GattClientService gattService = getGattClientService();
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					// The watch condition is read even when no module ID arrived.
					configuration.requestReadCwfsWatchCondition();
					break;
				case 36:
			        // Analytics go out only when info was received, the device type sends
			        // analytics, the info reports a data size, and the system locale is not
			        // simplified.
			        if (mWatchGoogleAnalyticsInfo != null 
			        		&& getDeviceType().isSendAnalyticsForAWS() 
			        		&& mWatchGoogleAnalyticsInfo.isEnableDataSize()
			        		&& !LocationUtils.isSimplifiedOnSystemLocale()) {
		        		GattClientService gattService = getGattClientService();
		        		WatchInfo watchInfo = configuration.getWatchInfo();
			        	gattService.getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, watchInfo.getDevice());
			        }
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			            configuration.requestWriteCctsCtNoWaitResponse();
			        } else {
			            configuration.requestWriteCctsCt();
			        }
					break;
				case 102:
					if (dataObj instanceof WatchGoogleAnalyticsInfo) {
						mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) dataObj;
					}
					// Air data is written whether or not analytics info came with this message.
					// This includes the empty 102 sent from case 46.
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				case 46:
					if (dataObj instanceof byte[]) {
						// The reset flag takes priority. For example, with the flag set on kind 3,
						// the transfer uses END and waits, instead of the no-wait ABORT below.
						// Kinds 0 and 1 use ABORT and wait. Any other kind skips the transfer.
						ConvoyDataReceiveServer.TimeOutType timeOutType = (mIsNeedResetGoogleAnalyticsData ? 
								ConvoyDataReceiveServer.TimeOutType.END
								: ((mKindsOfConnection == 0 || mKindsOfConnection == 1) ? 
										ConvoyDataReceiveServer.TimeOutType.ABORT
										: null));
				        if (timeOutType != null) {
				            configuration.requestTransGoogleAnalyticsData(timeOutType, true);
				        } else if (mKindsOfConnection == 3) {
				            // Connection for GoogleAnalytics: abort without waiting for response.
				            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
				        } else {
				            // No transfer is needed, so this goes directly to the air-data step
				            // with no analytics info.
				            sendEmptyMessage(102);
				        }
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 34:
					// A non-byte-array payload is passed on as null instead of sending 999.
					byte[] dstWatchStateReadValues = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateReadValues);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					break;
				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * A class to handle message from BleConfiguration for QW5603.
	 */
	private static final class QW5603Handler extends UseAllFeaturesModelHandlerBase {
		/**
		 * This is null until case 102 receives a WatchGoogleAnalyticsInfo. Case 36 sends analytics
		 * only when it is set.
		 */
		private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;
		
		/**
		 * Constructor.
		 * 
		 * @param looper A Looper object used to run the handler if the handler is not working on the UI thread.
		 * @param configuration Parent of this handler object.
		 */
		public QW5603Handler(Looper looper, BleConfiguration configuration) {
			super(looper, configuration);
		}
		
		/**
		 * Returns a IHandlerTask object for the second half part of the process in the connection,
		 * and it is a inner class in this class.
		 * 
		 * @return A IHandlerTask object for second half part of the process in the connection.
		 */
		@Override
		protected IHandlerTask getSecondHalfConnectHandlerTask() {
			return new SecondHalfConnectHandlerTask();
		}
		
		
		/**
		 * Handles messages in the second half part of the connection.
		 */
		private class SecondHalfConnectHandlerTask implements IHandlerTask {

			@Override
			public void onHandleMessage(int messageResponseId, Object dataObj) {
				BleConfiguration configuration = getConfiguration();
				switch (messageResponseId) {
				case 5:
					if (dataObj instanceof byte[]) {
						byte[] sbleValues = (byte[]) dataObj;
						configuration.updateCwfsSBLE(sbleValues);
						configuration.requestWriteCwfsSBLE(sbleValues);
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 6:
					configuration.requestReadCwfsModuleId();
					break;
				case 108:
					configuration.requestReadCwfsDstWatchState();
					break;
				case 200:
			        // Kinds 3 and 4 end with a disconnect. Other kinds block this looper thread
			        // for 1000 ms before finishing.
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			        	setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
			        } else {
			        	SystemClock.sleep(1000L);
			        }
			        updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
			        finishAllSettings();
					configuration.notifyOnFinishIfNeeded();
					break;
				case 43:
					byte[] moduleIdArray = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					if (moduleIdArray != null) {
						final String moduleId = CasioLibUtil.toHaxStringNoSpace(moduleIdArray);
			            WatchInfo watchInfo = configuration.getWatchInfo();
						GattClientService gattService = getGattClientService();
						if (!TextUtils.isEmpty(moduleId) && !moduleId.equals(watchInfo.getModuleId())) {
							watchInfo.setModuleId(moduleId);
							watchInfo.setSerial(null);
							gattService.updateWatchInfo(watchInfo);
						}
						configuration.requestGetSerialAsync();
					}
					// The watch condition is read even when no module ID arrived.
					configuration.requestReadCwfsWatchCondition();
					break;
				case 36:
			        // Analytics go out only when info was received, the device type sends
			        // analytics, the info reports a data size, and the system locale is not
			        // simplified.
			        if (mWatchGoogleAnalyticsInfo != null 
			        		&& getDeviceType().isSendAnalyticsForAWS() 
			        		&& mWatchGoogleAnalyticsInfo.isEnableDataSize()
			        		&& !LocationUtils.isSimplifiedOnSystemLocale()) {
		        		GattClientService gattService = getGattClientService();
		        		WatchInfo watchInfo = configuration.getWatchInfo();
			        	gattService.getAWSWatchGoogleAnalyticsDataSender().send(mWatchGoogleAnalyticsInfo, watchInfo.getDevice());
			        }
			        if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
			            configuration.requestWriteCctsCtNoWaitResponse();
			        } else {
			            configuration.requestWriteCctsCt();
			        }
					break;
				case 102:
					if (dataObj instanceof WatchGoogleAnalyticsInfo) {
						mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) dataObj;
					}
					// Air data is written whether or not analytics info came with this message.
					configuration.requestWriteAirData(mKindsOfConnection);
					break;
				case 46:
					if (dataObj instanceof byte[]) {
						// The reset flag wins over the connection kind, giving END with a wait.
						// Kinds 0 and 1 give ABORT with a wait. Kind 3 aborts without waiting.
						// Others skip the transfer.
						ConvoyDataReceiveServer.TimeOutType timeOutType = (mIsNeedResetGoogleAnalyticsData ? 
								ConvoyDataReceiveServer.TimeOutType.END
								: ((mKindsOfConnection == 0 || mKindsOfConnection == 1) ? 
										ConvoyDataReceiveServer.TimeOutType.ABORT
										: null));
				        if (timeOutType != null) {
				            configuration.requestTransGoogleAnalyticsData(timeOutType, true);
				        } else if (mKindsOfConnection == 3) {
				            // Connection for GoogleAnalytics: abort without waiting for response.
				            configuration.requestTransGoogleAnalyticsData(ConvoyDataReceiveServer.TimeOutType.ABORT, false);
				        } else {
				            sendEmptyMessage(102);
				        }
					} else {
						sendEmptyMessage(999);
					}
					break;
				case 34:
					byte[] dstWatchStateReadValues = ((dataObj instanceof byte[]) ? (byte[]) dataObj : null);
					DstWatchStateValuesCreator.DstWatchStateValues dstWatchStateValues = DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), dstWatchStateReadValues);
					configuration.requestWriteCwfsDstWatchStateValues(dstWatchStateValues);
					break;
				default:
					break;
				}
			}
		}
	}
	
}

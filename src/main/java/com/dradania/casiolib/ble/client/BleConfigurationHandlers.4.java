package com.dradania.casiolib.ble.client;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dradania.casiolib.analytics.WatchGoogleAnalyticsInfo;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.location.LocationUtils;
import com.dradania.casiolib.util.CasioLibUtil;

import java.util.Arrays;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess", "StaticMethodOnlyUsedInOneClass", "EmptyMethod", "UnusedReturnValue"})
public class BleConfigurationHandlers {

  // One step of the second half of the connect sequence. Each case either starts a request or
  // queues the next message number.
  private interface IHandlerTask {
    void onHandleMessage(int msg, Object object);
  }

  // Handles the second half of the connect sequence for this model. The analytics transfer and the
  // air data write depend on a battery and temperature condition read from the watch.
  private static final class QW5588Handler extends UseAllFeaturesModelHandlerBase {
    private byte[] mWatchConditionValue = null;
    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

    public QW5588Handler(final Looper looper,
                          final BleConfiguration configuration) {
      super(looper, configuration);
    }

    @Override
    protected IHandlerTask getSecondHalfConnectHandlerTask() {
      return new SecondHalfConnectHandlerTask();
    }

    private boolean isEnableWatchCondition() {
      if (mWatchConditionValue == null) {
        return false;
      }
      final int battery = RemoteCasioWatchFeaturesService.getWatchConditionBatteryLevel(
          mWatchConditionValue);
      final int temperature = RemoteCasioWatchFeaturesService.getWatchConditionTemperature(
          mWatchConditionValue);
      // Either threshold is enough. Battery 17 with temperature -1 gives false, while battery 17
      // with temperature 0 or battery 18 with temperature -5 gives true. Before any condition has
      // been stored this returns false.
      return 18 <= battery || 0 <= temperature;
    }

    private void setWatchConditionResult(final byte[] value) {
      // Stores a copy, so later changes to the caller's array do not alter the stored condition.
      // Callers pass only non-null arrays that passed the instanceof check.
      mWatchConditionValue = Arrays.copyOf(value, value.length);
    }

    private class SecondHalfConnectHandlerTask implements IHandlerTask {
      @SuppressWarnings("MethodWithMultipleReturnPoints")
      @Override
      public void onHandleMessage(final int msg, final Object object) {
        final BleConfiguration configuration = getConfiguration();
        switch (msg) {
          case 5: {
            if (object instanceof byte[]) {
              final byte[] value = (byte[]) object;
              configuration.updateCwfsSBLE(value);
              configuration.requestWriteCwfsSBLE(value);
              return;
            }
          }
          break;
          case 6: {
            configuration.requestReadCwfsModuleId();
          }
          return;
          case 34: {
            byte[] value = null;
            if (object instanceof byte[]) {
              value = (byte[]) object;
            }
            // The value is null when the object is not a byte array, and it is passed on that way.
            configuration.requestWriteCwfsDstWatchStateValues(
                DstWatchStateValuesCreator.getDstWatchStateValues(getGattClientService(),
                    getConnectWatchClient(), value));
          }
          return;
          case 36: {
            // Sends only when analytics info was received, the device type sends for AWS, the data
            // size is enabled, and the locale check is false. The time write below runs in every
            // case.
            if (mWatchGoogleAnalyticsInfo != null
                && getDeviceType().isSendAnalyticsForAWS()
                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                && !LocationUtils.isSimplifiedOnSystemLocale()) {
              getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                  .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
            }
            // Kinds 3 and 4 write without waiting for a response. Every other kind waits.
            if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
              configuration.requestWriteCctsCt();
            } else {
              configuration.requestWriteCctsCtNoWaitResponse();
            }
          }
          return;
          case 43: {
            byte[] moduleId;
            if (object instanceof byte[]) {
              moduleId = (byte[]) object;
            } else {
              moduleId = null;
            }
            if (moduleId != null) {
              final String moduleIdString = CasioLibUtil.toHaxStringNoSpace(moduleId);
              final WatchInfo watchInfo = configuration.getWatchInfo();
              final GattClientService gattClientService = getGattClientService();
              if (!TextUtils.isEmpty(moduleIdString) && !moduleIdString.equals(
                  watchInfo.getModuleId())) {
                watchInfo.setModuleId(moduleIdString);
                // The stored serial belongs to the old module id, so it is cleared before the
                // update. requestGetSerialAsync then fetches it again.
                watchInfo.setSerial(null);
                gattClientService.updateWatchInfo(watchInfo);
              }
              // The serial is requested whenever a module id arrived, even if it did not change.
              configuration.requestGetSerialAsync();
            }
            // The watch condition is read even when no module id arrived, so the sequence keeps
            // going.
            configuration.requestReadCwfsWatchCondition();
          }
          return;
          case 46: {
            if (object instanceof byte[]) {
              final byte[] value = (byte[]) object;
              setWatchConditionResult(value);
              if (isEnableWatchCondition()) {
                // The reset of analytics data comes before the rules for the connection kind. Kind
                // 3 transfers with false where kinds 0 and 1 use true.
                if (mIsNeedResetGoogleAnalyticsData) {
                  configuration.requestTransGoogleAnalyticsData(
                      ConvoyDataReceiveServer.TimeOutType.END, true);
                  return;
                }
                if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
                  configuration.requestTransGoogleAnalyticsData(
                      ConvoyDataReceiveServer.TimeOutType.ABORT, true);
                  return;
                }
                if (mKindsOfConnection == 3) {
                  configuration.requestTransGoogleAnalyticsData(
                      ConvoyDataReceiveServer.TimeOutType.ABORT, false);
                  return;
                }
              }
              // Skip the analytics transfer and continue with the next step
              sendEmptyMessage(102);
              return;
            }
          }
          break;
          case 102: {
            if (object instanceof WatchGoogleAnalyticsInfo) {
              // Keeps the earlier value when the object is not analytics info, so case 36 can
              // still send what was received before.
              mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
            }
            // A disabled watch condition skips the air data write and goes straight to the DST
            // state read.
            if (isEnableWatchCondition()) {
              configuration.requestWriteAirData(mKindsOfConnection);
            } else {
              sendEmptyMessage(108);
            }
          }
          return;
          case 108: {
            configuration.requestReadCwfsDstWatchState();
          }
          return;
          case 200: {
            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
              setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
            } else {
              // This blocks the thread of this handler's looper for 1000 ms before finishing, so
              // no other message is handled meanwhile.
              SystemClock.sleep(1000);
            }
            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
            finishAllSettings();
            configuration.notifyOnFinishIfNeeded();
          }
          return;
          default:
            return;
        }
        // Only the break in case 5 or case 46 reaches this line, when the object is not a byte
        // array. Every other case returns, so an unknown message sends nothing.
        sendEmptyMessage(999);
      }
    }
  }

  private static final class QW5594Handler extends UseAllFeaturesModelHandlerBase {
    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

    public QW5594Handler(final Looper looper,
                          final BleConfiguration configuration) {
      super(looper, configuration);
    }

    @Override
    protected IHandlerTask getSecondHalfConnectHandlerTask() {
      return new SecondHalfConnectHandlerTask();
    }

    private class SecondHalfConnectHandlerTask implements IHandlerTask {
      @SuppressWarnings("MethodWithMultipleReturnPoints")
      @Override
      public void onHandleMessage(final int msg, final Object object) {
        final BleConfiguration configuration = getConfiguration();
        switch (msg) {
          case 5: {
            if (!(object instanceof byte[])) {
              // Here the break leaves the switch after one failure message, because nothing
              // follows the switch in this method.
              sendEmptyMessage(999);
              break;
            }
            final byte[] value = (byte[]) object;
            configuration.updateCwfsSBLE(value);
            configuration.requestWriteCwfsSBLE(value);
          }
          return;
          case 6: {
            // The reset of analytics data comes first. After that, kinds 0, 1 and 3 transfer, and
            // any other kind goes straight to case 102.
            if (mIsNeedResetGoogleAnalyticsData) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.END, true);
            } else if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, true);
            } else if (mKindsOfConnection == 3) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, false);
            } else {
              sendEmptyMessage(102);
            }
          }
          return;
          case 34: {
            byte[] value = null;
            if (object instanceof byte[]) {
              value = (byte[]) object;
            }
            configuration.requestWriteCwfsDstWatchStateValues(
                (getDeviceType().isUseWT5City()) ? DstWatchStateValuesCreator
                    .getDstWatchStateValuesOnWT5City(getGattClientService(),
                        getConnectWatchClient(), value) : DstWatchStateValuesCreator
                    .getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
          }
          return;
          case 36: {
            if (mWatchGoogleAnalyticsInfo != null
                && getDeviceType().isSendAnalyticsForAWS()
                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                && !LocationUtils.isSimplifiedOnSystemLocale()) {
              getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                  .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
            }
            // Only kinds 0, 1 and 5 read the customize setting. Kind 3 goes on to the altimeter
            // correction in case 51, and every other kind goes to the time write in case 52.
            if (mKindsOfConnection == 0 || mKindsOfConnection == 1 || mKindsOfConnection == 5) {
              configuration.requestReadCwfsSModeCustomize();
            } else {
              sendEmptyMessage(51);
            }
          }
          return;
          case 50: {
            if (mKindsOfConnection == 4) {
              sendEmptyMessage(106);
            } else {
              configuration.requestTransAltitudeData();
            }
          }
          return;
          case 51: {
            if (mKindsOfConnection == 3) {
              configuration.requestStartCorrectAltimeter();
            } else {
              sendEmptyMessage(52);
            }
          }
          return;
          case 52: {
            // Kinds 3, 4 and 8 write the time without waiting for a response. All other kinds wait
            // and return here.
            if (mKindsOfConnection != 3 && mKindsOfConnection != 4 && mKindsOfConnection != 8) {
              configuration.requestWriteCctsCt();
              return;
            }
            configuration.requestWriteCctsCtNoWaitResponse();
            // Kind 8 waits for no write response that could move the sequence on, so it finishes
            // here directly.
            if (mKindsOfConnection == 8) {
              sendEmptyMessage(200);
            }
          }
          return;
          case 102: {
            if (object instanceof WatchGoogleAnalyticsInfo) {
              mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
            }
            if (mKindsOfConnection != 4) {
              configuration.requestReadCwfsMissionLog();
            } else {
              // Connection kind 4 chains 102 → 50 → 106 → 103 and skips the mission log, altitude
              // and exercise transfers, so it reaches the air data write with no reads.
              sendEmptyMessage(50);
            }
          }
          return;
          case 103: {
            configuration.requestWriteAirData(mKindsOfConnection);
          }
          return;
          case 106: {
            if (mKindsOfConnection == 4) {
              sendEmptyMessage(103);
            } else {
              configuration.requestTransExerciseData(
                  ConvoyDataReceiveServer.DataType.EXERCISE_QW5594);
            }
          }
          return;
          case 108: {
            configuration.requestReadCwfsDstWatchState();
          }
          return;
          case 200: {
            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
              setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
            } else if (mKindsOfConnection != 8) {
              SystemClock.sleep(1000);
            }
            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
            finishAllSettings();
            configuration.notifyOnFinishIfNeeded();
          }
          return;
          default:
        }
      }
    }
  }

  private static final class QW3459_5536Handler extends UseAllFeaturesModelHandlerBase {
    private WatchGoogleAnalyticsInfo mWatchGoogleAnalyticsInfo = null;

    public QW3459_5536Handler(final Looper looper,
                               final BleConfiguration configuration) {
      super(looper, configuration);
    }

    @Override
    protected IHandlerTask getSecondHalfConnectHandlerTask() {
      return new SecondHalfConnectHandlerTask();
    }

    private class SecondHalfConnectHandlerTask implements IHandlerTask {
      @SuppressWarnings("MethodWithMultipleReturnPoints")
      @Override
      public void onHandleMessage(final int msg, final Object object) {
        final BleConfiguration configuration = getConfiguration();
        switch (msg) {
          case 5: {
            if (!(object instanceof byte[])) {
              sendEmptyMessage(999);
              break;
            }
            final byte[] value = (byte[]) object;
            configuration.updateCwfsSBLE(value);
            configuration.requestWriteCwfsSBLE(value);
          }
          return;
          case 6: {
            configuration.requestReadCwfsModuleId();
          }
          return;
          case 34: {
            byte[] value = null;
            if (object instanceof byte[]) {
              value = (byte[]) object;
            }
            configuration.requestWriteCwfsDstWatchStateValues(
                (getDeviceType().isUseWT5City()) ? DstWatchStateValuesCreator
                    .getDstWatchStateValuesOnWT5City(getGattClientService(),
                        getConnectWatchClient(), value) : DstWatchStateValuesCreator
                    .getDstWatchStateValues(getGattClientService(), getConnectWatchClient(), value));
          }
          return;
          case 36: {
            if (mWatchGoogleAnalyticsInfo != null
                && getDeviceType().isSendAnalyticsForAWS()
                && mWatchGoogleAnalyticsInfo.isEnableDataSize()
                && !LocationUtils.isSimplifiedOnSystemLocale()) {
              getGattClientService().getAWSWatchGoogleAnalyticsDataSender()
                  .send(mWatchGoogleAnalyticsInfo, configuration.getWatchInfo().getDevice());
            }
            if (mKindsOfConnection != 3 && mKindsOfConnection != 4) {
              configuration.requestWriteCctsCt();
            } else {
              configuration.requestWriteCctsCtNoWaitResponse();
            }
          }
          return;
          case 43: {
            byte[] moduleId;
            if (object instanceof byte[]) {
              moduleId = (byte[]) object;
            } else {
              moduleId = null;
            }
            if (moduleId != null) {
              final String moduleIdString = CasioLibUtil.toHaxStringNoSpace(moduleId);
              final WatchInfo watchInfo = configuration.getWatchInfo();
              final GattClientService gattClientService = getGattClientService();
              if (!TextUtils.isEmpty(moduleIdString) && !moduleIdString.equals(
                  watchInfo.getModuleId())) {
                watchInfo.setModuleId(moduleIdString);
                watchInfo.setSerial(null);
                gattClientService.updateWatchInfo(watchInfo);
              }
              configuration.requestGetSerialAsync();
            }
            // This version runs the analytics transfer right after the module id step. It has no
            // watch condition check, so case 102 always writes air data.
            if (mIsNeedResetGoogleAnalyticsData) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.END, true);
              return;
            }
            if (mKindsOfConnection == 0 || mKindsOfConnection == 1) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, true);
              return;
            }
            if (mKindsOfConnection == 3) {
              configuration.requestTransGoogleAnalyticsData(
                  ConvoyDataReceiveServer.TimeOutType.ABORT, false);
              return;
            }
            sendEmptyMessage(102);
          }
          return;
          case 102: {
            if (object instanceof WatchGoogleAnalyticsInfo) {
              mWatchGoogleAnalyticsInfo = (WatchGoogleAnalyticsInfo) object;
            }
            configuration.requestWriteAirData(mKindsOfConnection);
          }
          return;
          case 108: {
            configuration.requestReadCwfsDstWatchState();
          }
          return;
          case 200: {
            if (mKindsOfConnection == 3 || mKindsOfConnection == 4) {
              setFailureCause(BleConfiguration.FailureCause.SUCCESS_AND_DISCONNECT);
            } else {
              SystemClock.sleep(1000);
            }
            updateWatchDataOnConnected(getBaseHandler(), mKindsOfConnection);
            finishAllSettings();
            configuration.notifyOnFinishIfNeeded();
          }
          return;
          default:
        }
      }
    }
  }

}

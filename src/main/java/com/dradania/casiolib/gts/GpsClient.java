/*
 * Obtains a device location for a caller through IOnGpsLoadListener, trying a recent cached fix
 * first, then a network-provider request, then a GPS request. Each active request is bounded by a
 * LocationTimeoutTask posted on the shared Handler, whose looper also delivers the location
 * updates. A finished attempt cancels its timeout and removes its listener before calling back,
 * while a timed-out attempt removes updates and hands over to the next step. UseType picks the log
 * tag and whether flow messages reach TimeCorrectInfo. The second public entry point also
 * refreshes a preference-stored location and, after a network timeout, retries the network request
 * alongside a remote transmit-power read.
 */
package com.dradania.casiolib.gts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dradania.casiolib.ble.client.ConnectWatchClient;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.ble.client.RemoteTxPowerService;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.OneTimeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GpsClient {

	private static final long TZ_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(10 * 60);
	/**
	 * Network wait of 5000 ms, used by the network-then-GPS chain behind loadLocation.
	 */
	private static final long Network_MES_TimeOUT = TimeUnit.SECONDS.toMillis(5);
	/**
	 * GPS wait of 180000 ms, after which the GPS request reports null.
	 */
	private static final long GPS_MES_TimeOUT = TimeUnit.SECONDS.toMillis(3 * 60);
	/**
	 * 600 seconds in nanoseconds, compared with elapsed-realtime differences rather than
	 * wall-clock time.
	 */
	private static final long LOC_PASS_TIME_LIMIT = TimeUnit.SECONDS.toNanos(10 * 60);

	/**
	 * GTS records flow messages in TimeCorrectInfo, while OTHER discards them; both log under
	 * their own tag.
	 */
	public enum UseType {
		GTS(Log.Tag.GTS) {
			@Override
			void addFlowLog(@NonNull String log) {
				TimeCorrectInfo.getInstance().addFlowLog(log);
			}
		},

		OTHER(Log.Tag.OTHER) {
			@Override
			void addFlowLog(@NonNull String log) {
			}
		};

		abstract void addFlowLog(@NonNull String log);

		private final Log.Tag mTag;

		UseType(Log.Tag tag) {
			mTag = tag;
		}

		void log(@NonNull String msg) {
			Log.d(mTag, msg);
		}
	}

	/**
	 * Updates are requested on this handler's looper and timeouts are posted to the same handler,
	 * so a location callback and its timeout run on one thread and removeCallbacks in a callback
	 * takes effect before the timeout can run.
	 */
	private final Handler mHandler;
	private final LocationManager mLocationManager;
	private final Context mContext;
	private final UseType mUseType;

	public GpsClient(@NonNull Context context, @NonNull Handler handler, @NonNull UseType useType) {
		mContext = context;
		// Can be null, which loadLocation and loadLocationForLocationAndRadioInformation check
		// before any request.
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mHandler = handler;
		mUseType = useType;
	}

	/**
	 * Either fine or coarse location permission is enough to proceed.
	 */
	private static boolean checkSelfPermission(@NonNull Context context) {
		return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Collects the last known fix of every enabled provider and returns the newest by elapsed
	 * realtime. It returns null when permission is denied or no provider holds a fix.
	 */
	private static Location getLastKnownLocation(@NonNull Context context, @NonNull LocationManager locationManager, @NonNull UseType useType) {
		useType.log("getLastKnownLocation()");
		useType.addFlowLog("Start to get Location from Cache.");

		if (!checkSelfPermission(context)) {
			useType.log("getLastKnownLocation permission is denied.");
			return null;
		}

		List<String> allProviders = locationManager.getProviders(true);
		List<Location> lastLocations = new ArrayList<>();

		for (String aProduct : allProviders) {
			@SuppressLint("MissingPermission") final Location lastLocation = locationManager.getLastKnownLocation(aProduct);
			useType.log("getLastKnownLocation(" + aProduct + ")=" + lastLocation);
			if (lastLocation == null) {
				continue;
			}
			lastLocations.add(lastLocation);
		}

		if (!lastLocations.isEmpty()) {
			Collections.sort(lastLocations, new Comparator<Location>() {
				@Override
				public int compare(Location location0, Location location1) {
					long time0 = location0.getElapsedRealtimeNanos();
					long time1 = location1.getElapsedRealtimeNanos();

					// Sorts descending: for times 5 and 9, compare(5, 9) returns 1, so the fix at
					// 9 comes first.
					return (time0 < time1) ? 1 : ((time0 == time1) ? 0 : -1);
				}
			});

			// Ages are only logged here; no age limit is applied in this method.
			long current = SystemClock.elapsedRealtimeNanos();

			for (final Location aLocation : lastLocations) {
				long locPassedTime = current - aLocation.getElapsedRealtimeNanos();
				useType.log("provider=" + aLocation.getProvider()
						+ ", locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
			}

			final Location freshest = lastLocations.get(0);

			useType.addFlowLog(null == freshest ? "Cached location not found." : "Cached location found from " + freshest.getProvider());

			return freshest;
		}

		useType.addFlowLog("Cached location not found.");

		return null;
	}

	/**
	 * Returns null when the system has no LocationManager.
	 */
	public static Location getLastKnownLocation(@NonNull Context context, @NonNull UseType useType) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return (null == locationManager) ? null : getLastKnownLocation(context, locationManager, useType);
	}

	@SuppressLint("MissingPermission")
	private void startGPSLocation(final IOnGpsLoadListener aGpsLoadListener) {
		mUseType.log("startGPSLocation()");
		mUseType.addFlowLog("Start to get location by GPS.");

		// Without permission the listener is answered with null at once, and no request or timeout
		// is set up.
		if (!checkSelfPermission(mContext)) {
			mUseType.log("startGPSLocation permission is denied.");
			aGpsLoadListener.onLoad(null);
			return;
		}

		// The enabled state is only logged; updates are requested even when the provider is off.
		final boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		mUseType.log("providerEnabled=" + providerEnabled);

		// The task is created before the listener because the listener must cancel it; the
		// listener is attached to the task afterwards.
		final LocationTimeoutTask timeoutTask = new LocationTimeoutTask() {
			@Override
			protected void onTimeout() {
				aGpsLoadListener.onLoad(null);
			}
		};

		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				mUseType.log("LocationListener[GPS]|onLocationChanged");
				mHandler.removeCallbacks(timeoutTask);
				mLocationManager.removeUpdates(this);
				aGpsLoadListener.onLoad(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
				mUseType.log("LocationListener[GPS]|onProviderDisabled");
				mUseType.addFlowLog("Disabled");
				mHandler.removeCallbacks(timeoutTask);
				mLocationManager.removeUpdates(this);
				aGpsLoadListener.onLoad(null);
			}

			@Override
			public void onProviderEnabled(String provider) {
				mUseType.log("LocationListener[GPS]|onProviderEnabled");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				mUseType.log("LocationListener[GPS]|onStatusChanged");
			}
		};

		// This must run before the task is posted so that a timeout removes this request's
		// updates.
		timeoutTask.setLocationListenerAndCallback(listener, aGpsLoadListener);

		// Requests a fix every 1000 ms with no minimum distance; the first fix or disable event
		// removes the listener.
		mLocationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				1000, 0, listener, mHandler.getLooper());

		mHandler.postDelayed(timeoutTask, GPS_MES_TimeOUT);
	}

	/**
	 * Timeout step shared by every request: run removes the attached listener's updates, then
	 * onTimeout decides what follows (null result, GPS fallback or retry).
	 */
	private abstract class LocationTimeoutTask implements Runnable {
		protected abstract void onTimeout();

		private LocationListener mLocationListener;
		protected IOnGpsLoadListener mGpsLoadListener;

		@SuppressLint("MissingPermission")
		@Override
		public final void run() {
			mUseType.log(this.getClass().getSimpleName() + "#run()");
			mUseType.addFlowLog("Timeout.");
			mLocationManager.removeUpdates(mLocationListener);
			onTimeout();
		}

		public final void setLocationListenerAndCallback(LocationListener locationListener, IOnGpsLoadListener gpsLoadListener) {
			mLocationListener = locationListener;
			mGpsLoadListener = gpsLoadListener;
		}
	}

	/**
	 * Network with a 5 s timeout; a fix goes straight to the caller, while a null result (denied
	 * permission, disabled provider) or a timeout falls back to GPS.
	 */
	private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener) {
		startNetworkLocation(new IOnGpsLoadListener() {
			@Override
			public void onLoad(Location location) {
				if (null == location) {
					startGPSLocation(aGpsLoadListener);
				} else {
					aGpsLoadListener.onLoad(location);
				}
			}
		},
		new LocationTimeoutTask() {
			@Override
			protected void onTimeout() {
				startGPSLocation(aGpsLoadListener);
			}
		},
		Network_MES_TimeOUT);
	}

	@SuppressLint("MissingPermission")
	private void startNetworkLocation(final IOnGpsLoadListener aGpsLoadListener, final LocationTimeoutTask aTimeoutTask, long aTimeoutTime) {
		mUseType.log("startNetworkLocation()");
		mUseType.addFlowLog("Start to get location by Network.");

		if (!checkSelfPermission(mContext)) {
			mUseType.log("startNetworkLocation permission is denied.");
			aGpsLoadListener.onLoad(null);
			return;
		}

		final boolean providerEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		mUseType.log("providerEnabled=" + providerEnabled);

		LocationListener lLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				mUseType.log("LocationListener[NW]|onLocationChanged");
				mHandler.removeCallbacks(aTimeoutTask);
				mLocationManager.removeUpdates(this);
				aGpsLoadListener.onLoad(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
				mUseType.log("LocationListener[NW]|onProviderDisabled");
				mUseType.addFlowLog("Disabled");
				mHandler.removeCallbacks(aTimeoutTask);
				mLocationManager.removeUpdates(this);
				aGpsLoadListener.onLoad(null);
			}

			@Override
			public void onProviderEnabled(String provider) {
				mUseType.log("LocationListener[NW]|onProviderEnabled");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				mUseType.log("LocationListener[NW]|onStatusChanged");
			}
		};

		aTimeoutTask.setLocationListenerAndCallback(lLocationListener, aGpsLoadListener);

		mLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				1000, 0,
				lLocationListener, mHandler.getLooper());

		mHandler.postDelayed(aTimeoutTask, aTimeoutTime);
	}

	/**
	 * If the supplied fix is at most 10 minutes old by elapsed realtime, it is returned as is. For
	 * example, a 9-minute-old fix is returned, while an 11-minute-old one or a null one starts the
	 * network-then-GPS chain.
	 */
	public void loadLocation(@NonNull final IOnGpsLoadListener listener,
							 @Nullable final Location lastLocation) {
		// Without a LocationManager the listener receives null and nothing is requested.
		if (mLocationManager == null) {
			listener.onLoad(null);
			return;
		}

		mUseType.addFlowLog("Location from Cache=" + String.valueOf(lastLocation != null));

		if (lastLocation != null) {
			long current = SystemClock.elapsedRealtimeNanos();
			long locPassedTime = current - lastLocation.getElapsedRealtimeNanos();
			mUseType.addFlowLog("check locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
			if (locPassedTime <= LOC_PASS_TIME_LIMIT) {
				listener.onLoad(lastLocation);
				return;
			}
		}

		startNetworkLocation(listener);
	}

	public void loadLocationForLocationAndRadioInformation(@NonNull final GattClientService aService,
														   @NonNull final ConnectWatchClient aConnectWatchClient,
														   @NonNull final IOnGpsLoadListener listener) {
		if (mLocationManager == null) {
			listener.onLoad(null);
			return;
		}

		mUseType.log("loadLocationForLocationAndRadioInformation()");

		final Location lastKnownLocation = getLastKnownLocation(aService, mLocationManager, mUseType);
		if (lastKnownLocation != null) {
			final long current = SystemClock.elapsedRealtimeNanos();
			final long locPassedTime = current - lastKnownLocation.getElapsedRealtimeNanos();

			mUseType.log("check locPassedTime=" + TimeUnit.NANOSECONDS.toSeconds(locPassedTime));
			if (locPassedTime < TimeUnit.MINUTES.toNanos(30)) {
				// 獲得済みの時刻が30分経過していない場合は取得済みのLocationを返す.
				mUseType.log("return lastKnownLocation");
				listener.onLoad(lastKnownLocation);
				return;
			}

			// Converts the fix's age to a wall-clock time on TimeCorrectInfo's clock: with the
			// current time at 10,000,000 ms and an age of 40 minutes (2,400,000 ms),
			// cachedLastLocationTime is 7,600,000.
			long currentTimeMillis = TimeCorrectInfo.getInstance().currentTimeMillis();
			long cachedLastLocationTime = currentTimeMillis - TimeUnit.NANOSECONDS.toMillis(locPassedTime);
			long cachedLocationTime = CasioLibPrefs.getTimestampForHTLocationAndRadioInformation(aService);
			mUseType.log("last known and cache location time diff=" + (float) (cachedLastLocationTime - cachedLocationTime) / 1000);

			// Example: a stored timestamp from 50 minutes ago is older than a 40-minute-old fix,
			// so the stored location and timestamp are replaced by that fix.
			if (currentTimeMillis < cachedLocationTime || cachedLocationTime < cachedLastLocationTime) {
				// キャッシュの時刻が未来、またはlast knownより古い場合はキャッシュを更新する.
				mUseType.log("Update location cache. time diff=" + (float) (cachedLastLocationTime - cachedLocationTime) / 1000);
				CasioLibPrefs.setLocationForHTLocationAndRadioInformation(aService, lastKnownLocation);
				CasioLibPrefs.setTimestampForHTLocationAndRadioInformation(aService, cachedLastLocationTime);
			}
		}

		// The caller is answered first; a null network result then starts a GPS request whose
		// result is ignored. A first-request timeout does not pass through here but through the
		// task below.
		final IOnGpsLoadListener onGpsLoadListener = new IOnGpsLoadListener() {
			@Override
			public void onLoad(Location location) {
				listener.onLoad(location);

				if (location == null) {
					mUseType.log("loadLocationForLocationAndRadioInformation() cannnot get Location from Network.");

					startGPSLocation(new IOnGpsLoadListener() {
						@Override
						public void onLoad(Location location) {

						}
					});
				}
			}
		};

		mUseType.log("Start to get Location from Network on first.");

		// The first network attempt waits only 3 s before the retry path below takes over.
		startNetworkLocation(onGpsLoadListener,
				new LocationTimeoutTask() {
					@Override
					protected void onTimeout() {
						mUseType.log("loadLocationForLocationAndRadioInformation() timeout on first get Location from Network.");

						final RemoteTxPowerService.TxPowerReader txPowerReader = new RemoteTxPowerService.TxPowerReader(aService, aConnectWatchClient, 1000, 10);

						final IOnGpsLoadListener onSecondNetworkLoadListener = new IOnGpsLoadListener() {
							// Three sources can call this listener: the second network result, its
							// 15 s timeout, and the transmit-power reader's callback. The flag
							// lets only the first of these answer the caller.
							private final AtomicBoolean mFinishOnRun = new AtomicBoolean(false);

							@Override
							public void onLoad(Location location) {
								boolean isRunOnce = mFinishOnRun.getAndSet(true);
								if (isRunOnce) {
									return;
								}

								txPowerReader.stopReadTxPower();

								listener.onLoad(location);

								// After the caller is answered, a GPS request is started and its
								// result is ignored.
								startGPSLocation(new IOnGpsLoadListener() {
									@Override
									public void onLoad(Location gpsLocation) {

									}
								});
							}
						};

						final OneTimeRunnable startNetworkLocationTask = new OneTimeRunnable() {
							@Override
							public void runTask() {
								mUseType.log("Start to get Location from Network on second.");

								startNetworkLocation(onSecondNetworkLoadListener, new LocationTimeoutTask() {
									@Override
									protected void onTimeout() {
										mUseType.log("loadLocationForLocationAndRadioInformation() timeout to get Location from Network from location manager.");
										onSecondNetworkLoadListener.onLoad(null);
									}
								}, TimeUnit.SECONDS.toMillis(15));
							}
						};

						// The reader's callback cancels the pending network task, then answers the
						// caller with null through the once-only listener.
						txPowerReader.startReadTxPower(new Runnable() {
							@Override
							public void run() {
								mUseType.log("loadLocationForLocationAndRadioInformation() timeout to get Location from Network from read tx power.");
								startNetworkLocationTask.cancel();
								onSecondNetworkLoadListener.onLoad(null);
							}
						});

						// The second network request is not started directly; the task is handed
						// to the service's wakeupDozeMode.
						aService.wakeupDozeMode(startNetworkLocationTask);
					}
				}, TimeUnit.SECONDS.toMillis(3));
	}

	/**
	 * onLoad receives null when no location could be obtained: no LocationManager, denied
	 * permission, a disabled provider or a timeout.
	 */
	public interface IOnGpsLoadListener {
		void onLoad(Location location);
	}

}

package com.startapp.common;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * An helper class to track the phone state
 * 
 */
public final class PhoneStateTracker {

	/**
	 * The single instance of this class 
	 */
	private static volatile PhoneStateTracker instance = null;

	/**
	 * The phone state listener
	 */
	private volatile PhoneStateListener listener = null;
	
	/**
	 * The status for the last phone state
	 */
	volatile String status = "e106";

	/**
	 * Whether stopListening() was called, even before the listener was registered
	 */
	private boolean stopped = false;

	/**
	 * Stops the phone state listener
	 * 
	 * @param context
	 *             The context
	 */
	public final void stopListening(Context context) {
		// The looper thread keeps running and the instance is kept, so start() will not register
		// again.
		listen(context, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Registers the listener for the given events
	 * 
	 * @param context
	 *            The context
	 * @param events
	 *            The events to listen to
	 */
	private synchronized void listen(Context context, int events) {
		stopped |= events == PhoneStateListener.LISTEN_NONE;
		if (listener == null) {
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(listener, stopped ? PhoneStateListener.LISTEN_NONE : events);
	}

	/**
	 * Cause this class to start listen to a phone state
	 * 
	 * @param context
	 *            The context that launched the listener
	 */
	public static synchronized void start(final Context context) {
		// Only the first call registers; later calls, even with another context, do nothing.
		if (instance == null) {
			// The thread lives on: it must not keep an activity.
			final Context applicationContext = context.getApplicationContext();
			// Set before the thread starts, so getInstance() inside the thread already returns
			// this object.
			instance = new PhoneStateTracker();
			final Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// The listener is created on this thread, so the thread needs a Looper to
					// receive its callbacks.
					Looper.prepare();
					try {
						PhoneStateTracker tracker = getInstance();
						tracker.listener = new PhoneStateListener() {
							// Records whether the last reading of 0 or 1 came from GSM, for use
							// when 99 arrives.
							private int lastWasGsm = 0;

							@Override
							public void onSignalStrengthsChanged(
									SignalStrength signalStrength) {
								PhoneStateTracker tracker = PhoneStateTracker
										.getInstance();
								switch (signalStrength.getGsmSignalStrength()) {
								case 0:
								case 1:
									this.lastWasGsm = signalStrength
											.isGsm() ? 1 : 0;
									tracker.status = "e134";
									return;
								// 99 is the GSM "unknown" value, so the result depends on the
								// earlier reading.
								case 99:
									if (this.lastWasGsm == 1) {
										tracker.status = "e135";
										return;
									} else {
										tracker.status = "e094";
										return;
									}
								default:
									if (signalStrength.getGsmSignalStrength() > 0) {
										tracker.status = "e095";
									} else {
										tracker.status = "e096";
									}
									return;
								}
							}
						};
						tracker.listen(applicationContext,
								PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
					} catch (Throwable t) {
						PhoneStateTracker.getInstance().status = "e107";
					}

					// Blocks for the life of the thread so callbacks keep arriving.
					Looper.loop();
				}
			});
			thread.start();
		}
	}

	/**
	 * @return The PhoneStateTracker single instance
	 */
	public static PhoneStateTracker getInstance() {
		// Null until start() is first called.
		return instance;
	}

	/**
	 * @return The status of the phone (one of these codes:
	 *         e095,e096,e094,e134,e135,e107,e106)
	 */
	public final String getStatus() {
		return status;
	}
}

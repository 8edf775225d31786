/*
 * Exercises PhoneStateTracker through Robolectric's shadow TelephonyManager. Each test clears the
 * static instance, starts tracking, waits for a registered listener, then feeds SignalStrength
 * objects and checks the status strings.
 */
package com.startapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.telephony.*;
import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the jobs of PhoneStateTracker as an app does, on Robolectric's radio
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTrackerTest {

	/**
	 * The application context
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Drops the single instance before each test
	 */
	@Before
	public void reset() {
		// Otherwise a tracker left by an earlier test would carry its status and listener into the
		// next one.
		ReflectionHelpers.setStaticField(PhoneStateTracker.class, "instance", null);
	}

	/**
	 * Waits up to five seconds for the given condition
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times with 50 ms pauses, about five seconds, and fails on the 101st
		// check if the condition is still false.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 100);
			Thread.sleep(50);
		}
	}

	/**
	 * @return The radio of the context, once the tracker's listener is registered
	 */
	static ShadowTelephonyManager radio(Context context) throws InterruptedException {
		ShadowTelephonyManager radio = shadowOf(context.getSystemService(TelephonyManager.class));
		// Readings sent before a listener is registered would reach nobody, so registration is
		// awaited.
		await(() -> radio.getListener() != null);
		return radio;
	}

	/**
	 * Delivers a reading of the given GSM RSSI, beside a valid CDMA one unless gsm
	 * 
	 * @return The status that the reading leaves
	 */
	static String read(ShadowTelephonyManager radio, int rssi, boolean gsm) {
		// The tests read the status straight after this call, so they depend on the listener being
		// notified before it returns.
		radio.setSignalStrength(new SignalStrength(
				gsm ? new CellSignalStrengthCdma() : new CellSignalStrengthCdma(-80, -90, -80, -90, 5),
				new CellSignalStrengthGsm(rssi, 99, Integer.MAX_VALUE), new CellSignalStrengthWcdma(),
				new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		return PhoneStateTracker.getInstance().getStatus();
	}

	@Test
	public void startAndRead() throws Exception {
		Context activity = new ContextWrapper(context);
		WeakReference<Context> kept = new WeakReference<>(activity);
		PhoneStateTracker.start(activity);
		activity = null;
		// This is the status before any reading arrives.
		assertEquals("e106", PhoneStateTracker.getInstance().getStatus());
		ShadowTelephonyManager radio = radio(context);
		assertEquals("e134", read(radio, -113, true));
		assertEquals("e135", read(radio, 0, true));
		assertEquals("e095", read(radio, -80, true));
		// With a valid CDMA reading beside it, GSM -111 gives the same e134 as GSM -113 alone,
		// while 0 gives e094 rather than e135.
		assertEquals("e134", read(radio, -111, false));
		assertEquals("e094", read(radio, 0, false));
		radio.setSignalStrength(new SignalStrength() {
			@Override
			public int getGsmSignalStrength() {
				return -1;
			}
		});
		assertEquals("e096", PhoneStateTracker.getInstance().getStatus());
		// A second start, with another context, leaves the status unchanged.
		PhoneStateTracker.start(context);
		assertEquals("e096", PhoneStateTracker.getInstance().getStatus());
		// Only the weak reference still points to the wrapper, so its collection shows the tracker
		// kept no strong hold on the context it was started with.
		await(() -> {
			System.gc();
			return kept.get() == null;
		});
	}

	@Test
	public void stopLeavesStatus() throws Exception {
		PhoneStateTracker.start(context);
		ShadowTelephonyManager radio = radio(context);
		PhoneStateTracker.getInstance().stopListening(context);
		// After stopping, a reading no longer moves the status from its starting e106.
		assertEquals("e106", read(radio, -80, true));
	}

	@Test
	public void stopRightAfterStart() throws Exception {
		PhoneStateTracker.start(context);
		PhoneStateTracker.getInstance().stopListening(context);
		assertEquals("e106", read(radio(context), -80, true));
	}

	@Test
	public void noTelephonyManager() throws Exception {
		// With no telephony service, the status is expected to settle on e107, which may come
		// after start returns, hence the wait.
		shadowOf(context).removeSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateTracker.start(context);
		await(() -> "e107".equals(PhoneStateTracker.getInstance().getStatus()));
	}
}

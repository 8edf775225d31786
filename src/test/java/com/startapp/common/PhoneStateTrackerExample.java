package com.startapp.common;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Plays the app's part: starts tracking, prints the status after each GSM RSSI (dBm) of the
 * system property signals, then stops
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTrackerExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PhoneStateTracker.start(context);
		ShadowTelephonyManager radio = PhoneStateTrackerTest.radio(context);
		System.out.println(PhoneStateTracker.getInstance().getStatus());
		for (String value : System.getProperty("signals", "-113,0,-80").split(",")) {
			System.out.println(value + " dBm: "
					+ PhoneStateTrackerTest.read(radio, Integer.parseInt(value.trim()), true));
		}
		PhoneStateTracker.getInstance().stopListening(context);
	}
}

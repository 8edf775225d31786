/*
 * Drives PhoneStateTracker by hand on the Robolectric application. It starts tracking, prints the
 * first status, then delivers one GSM-only reading for each value in the signals property and
 * prints the status each one leaves, before stopping.
 */
package com.startapp.common;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app's part: starts tracking, prints the status after each GSM RSSI (dBm) in signals
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateTrackerExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PhoneStateTracker.start(context);
		System.out.println(PhoneStateTracker.getInstance().getStatus());
		// Without -Dsignals the three default values are read, and a non-numeric entry makes
		// parseInt throw.
		for (String value : System.getProperty("signals", "-113,0,-80").split(",")) {
			System.out.println(value + " dBm: " + PhoneStateTrackerTest
					.read(PhoneStateTrackerTest.radio(context), Integer.parseInt(value), true));
		}
		PhoneStateTracker.getInstance().stopListening(context);
	}
}

/*
 * Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui): the phone's lights and
 * vibrator. There is no such device here, so each call only records what was asked of it.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	/** Brightness last set for the lights. */
	public static int lightLevel = 0;
	/** How many times the vibrator was started, and the length asked for last. */
	public static int vibraCount = 0;
	public static long vibraDuration = 0;

	public static void setLights(int num, int level) {
		lightLevel = level;
	}

	public static void startVibra(int freq, long duration) {
		vibraCount++;
		vibraDuration = duration;
	}
}

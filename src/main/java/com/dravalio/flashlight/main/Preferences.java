/*
 * Shared constants: the preferences file name, the status broadcast action, the action codes
 * passed to FlashService.toggleAction and the blink frequency key.
 */
package com.dravalio.flashlight.main;

public class Preferences {
	static final String SHARED_PREFERENCES = "FLASH_LIGHT_PREFERENCES";
	public static final String BROADCAST_INTENT = "FLASHLIGHT_SEND_STATUS";
	public static final int ACTION_TURN_ON = 1;
	public static final int ACTION_TURN_OFF = 2;
	public static final int ACTION_GET_STATUS = 3;
	public static final String BLINK_FREQUENCY = "BLINK_FREQUENCY";
}

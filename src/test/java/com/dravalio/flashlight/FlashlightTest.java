/*
 * Drives the flashlight app under Robolectric by launching Main with the real FlashService bound
 * through the shadow application. Each test then flips the power switch or seek bar and watches
 * the shadow CameraManager's torch state, the service's click MediaPlayer and its worker thread.
 * addCamera must run before launch so the cameras exist when Main and the service start.
 * awaitTorch polls and joinFlashThread waits because the service switches the torch from its own
 * thread. The last test skips Main and drives the service's legacy Camera path by faking SDK 21.
 */
package com.dravalio.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;

import com.dravalio.flashlight.main.App;
import com.dravalio.flashlight.main.Main;
import com.dravalio.flashlight.main.Preferences;
import com.dravalio.flashlight.service.FlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's jobs, run through its own classes with Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {
	private Application app;
	private CameraManager cameras;
	private FlashService service;
	private ActivityController<Main> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		// Gives any data source a media info 100 ms long with no preparation delay, so the shadow
		// player behind the service's click sound can be set up.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/**
	 * Registers a camera whose FLASH_INFO_AVAILABLE is the given flag; tests call this before
	 * launch.
	 */
	private void addCamera(String id, boolean flash) {
		CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
		shadowOf(cameras).addCamera(id, chars);
	}

	/** Starts the app as the launcher does, with the host binding the real service. */
	private Main launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The service is created first and its binder handed to the shadow application, so Main's
		// bindService connects to this same instance and the test can read its private fields.
		service = Robolectric.setupService(FlashService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, FlashService.class), service.onBind(null));
		controller = Robolectric.buildActivity(Main.class, launcher).setup();
		// Delivers callbacks queued during setup, such as the service connection, before the test
		// checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * A camera with no recorded torch mode makes the shadow throw; that becomes null, which the
	 * tests read as never touched, as opposed to false for turned off.
	 */
	private Boolean torch(String id) {
		try {
			return shadowOf(cameras).getTorchMode(id);
		} catch (RuntimeException neverSet) {
			return null;
		}
	}

	/**
	 * Polls every 5 ms for up to 5 seconds; a null state never matches, so an untouched camera
	 * fails the final assertion.
	 */
	private void awaitTorch(String id, boolean on) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!Boolean.valueOf(on).equals(torch(id)) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertEquals(on, torch(id));
	}

	private void joinFlashThread() throws InterruptedException {
		// Reads the service's private worker thread and waits up to 5 seconds for it to end,
		// failing if it still runs.
		Thread thread = ReflectionHelpers.getField(service, "thread");
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void launcherStartsMainAndBindsServiceUntilClosed() {
		// The stored frequency of 4 must appear as the seek bar's progress after launch.
		App.getPrefs().edit().putInt(Preferences.BLINK_FREQUENCY, 4).apply();
		assertTrue(app instanceof App);
		Main main = launch();
		assertEquals(Main.class.getName(), controller.getIntent().getComponent().getClassName());
		assertFalse(((SwitchCompat) main.findViewById(R.id.powerSwitch)).isChecked());
		assertEquals(4, ((SeekBar) main.findViewById(R.id.seekBar)).getProgress());
		// Main both starts the service and binds it, with exactly one bound connection.
		assertEquals(FlashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		// Destroying the screen must unbind and also stop the service.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(FlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		MediaPlayer click = ReflectionHelpers.getField(service, "player");
		// onDestroy is called directly here, and it must release the click player, leaving it in
		// END.
		service.onDestroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(click).getState());
	}

	@Test
	public void switchTurnsTheFlashCameraTorchOnAndOff() throws Exception {
		addCamera("0", false);
		// Only camera 1 has a flash, so the service must choose it and leave camera 0's torch
		// null.
		addCamera("1", true);
		SwitchCompat power = launch().findViewById(R.id.powerSwitch);
		power.setChecked(true);
		MediaPlayer click = ReflectionHelpers.getField(service, "player");
		// The click already plays when setChecked returns, before the torch change arrives.
		assertTrue(click.isPlaying());
		awaitTorch("1", true);
		assertNull(torch("0"));
		power.setChecked(false);
		awaitTorch("1", false);
	}

	@Test
	public void switchWithoutAFlashTurnsNothingOn() throws Exception {
		addCamera("0", false);
		SwitchCompat power = launch().findViewById(R.id.powerSwitch);
		power.setChecked(true);
		// With no flash camera the worker thread ends without any torch call, and the switch stays
		// checked.
		joinFlashThread();
		assertTrue(power.isChecked());
		assertNull(torch("0"));
	}

	@Test
	public void seekBarStoresRateAndBlinksUntilRateZero() throws Exception {
		addCamera("0", true);
		Main main = launch();
		SeekBar rate = main.findViewById(R.id.seekBar);
		((SwitchCompat) main.findViewById(R.id.powerSwitch)).setChecked(true);
		awaitTorch("0", true);
		// Progress 9 is stored at once and starts blinking, seen as off, on, off in turn.
		rate.setProgress(9);
		assertEquals(9, App.getInt(Preferences.BLINK_FREQUENCY, 0));
		awaitTorch("0", false);
		awaitTorch("0", true);
		awaitTorch("0", false);
		// Rate 0 ends the blinking thread and leaves the torch steadily on.
		rate.setProgress(0);
		joinFlashThread();
		assertEquals(Boolean.TRUE, torch("0"));
		rate.setProgress(9);
		// Blinking restarts at 9, and onDestroy must stop that thread too.
		service.onDestroy();
		joinFlashThread();

		// The switch is checked and the rate changes before this screen's service is bound.
		ActivityController<Main> early = Robolectric.buildActivity(Main.class).create().start();
		((SwitchCompat) early.get().findViewById(R.id.powerSwitch)).setChecked(true);
		App.getPrefs().edit().putInt(Preferences.BLINK_FREQUENCY, 5).apply();
		// Resuming must cope with a switch state and rate set before binding; the test passes if
		// nothing throws.
		early.resume();
	}

	@Test
	public void switchFollowsATorchChangedElsewhere() throws Exception {
		addCamera("0", true);
		SwitchCompat power = launch().findViewById(R.id.powerSwitch);
		// A torch turned on through CameraManager, not by the app, must check the switch once the
		// main looper runs its callbacks.
		cameras.setTorchMode("0", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(power.isChecked());
	}

	@Test
	public void legacyCameraUsesTorchOrOnModeAndReleasesOtherwise() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK 21 makes the service take the old Camera path; the real value is restored in finally
		// so later tests are unaffected.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
		try {
			service = Robolectric.setupService(FlashService.class);
			Camera camera = ReflectionHelpers.getField(service, "camera");
			// With both modes supported, torch is chosen over on.
			shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH);
			service.toggleAction(Preferences.ACTION_TURN_ON);
			joinFlashThread();
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
			// Turning on also starts the preview, and turning off stops it.
			assertTrue(shadowOf(camera).isPreviewing());
			service.toggleAction(Preferences.ACTION_TURN_OFF);
			joinFlashThread();
			assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
			assertFalse(shadowOf(camera).isPreviewing());

			// Without torch support the service falls back to FLASH_MODE_ON.
			shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_ON);
			service.toggleAction(Preferences.ACTION_TURN_ON);
			joinFlashThread();
			assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());

			// With neither mode the service releases the camera and clears its field.
			shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
			service.toggleAction(Preferences.ACTION_TURN_ON);
			joinFlashThread();
			assertTrue(shadowOf(camera).isReleased());
			assertNull(ReflectionHelpers.getField(service, "camera"));
			// Turning off after the release must still let the thread finish.
			service.toggleAction(Preferences.ACTION_TURN_OFF);
			joinFlashThread();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}

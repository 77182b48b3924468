/*
 * Bound and started service that owns the flash hardware and a click sound. onCreate picks a
 * flash-capable camera id on API 23+ or opens the legacy camera below that. toggleAction then
 * either registers a one-shot torch callback that broadcasts the current state, or starts a
 * FlashManager thread that reads the package-private camera fields. Only the latest flash thread
 * is kept: each new command interrupts the previous one before starting its own, and onDestroy
 * interrupts it after releasing the camera and player.
 */
package com.dravalio.flashlight.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.dravalio.flashlight.R;
import com.dravalio.flashlight.main.App;
import com.dravalio.flashlight.main.Preferences;

/**
 * Сервис для управления фонариком
 */
public class FlashService extends Service {

	private final IBinder binder = new FlashServiceBinder(this);
	private MediaPlayer player;
	/**
	 * Package-private so FlashManager can use them; cameraId and manager serve API 23+, and camera
	 * serves older versions.
	 */
	String cameraId = null;
	CameraManager manager;
	Camera camera = null;
	private CameraCallback cameraCallback = null;
	/**
	 * Latest FlashManager thread, replaced on each turn-on or turn-off.
	 */
	private Thread thread = null;

	/**
	 * Создаём источник звука и получаем камеру
	 */
	public void onCreate() {
		super.onCreate();
		player = MediaPlayer.create(getApplicationContext(), R.raw.click);
		getCamera();
	}

	public void onDestroy() {
		super.onDestroy();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (cameraCallback != null && manager != null) {
				manager.unregisterTorchCallback(cameraCallback);
			}
		}

		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		if (thread != null) {
			// Ends a running blink loop, which would otherwise outlive the service.
			thread.interrupt();
		}
	}

	/**
	 * Включение/выключение фонарика и получение информации о том, что уже включено
	 */
	public void toggleAction(int status) {
		if (status == Preferences.ACTION_GET_STATUS) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				cameraCallback = new CameraCallback();
				// Registration makes the manager report the current torch state, which
				// CameraCallback turns into the status broadcast. Each status request creates a
				// fresh callback and stores it in the field.
				manager.registerTorchCallback(cameraCallback, null);
			}
		} else {
			if (thread != null && thread.isAlive()) {
				// Stops a blink loop that would otherwise keep toggling alongside the new thread.
				// The new thread starts without waiting for the old one to finish.
				thread.interrupt();
			}
			thread = new Thread(new FlashManager(this, status));
			thread.start();
		}
	}

	/**
	 * Получаем камеру
	 */
	private void getCamera() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
				if (manager == null) {
					return;
				}
				// ищем камеру со вспышкой
				for (String id : manager.getCameraIdList()) {
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
					Boolean isFlashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					if (isFlashAvailable != null && isFlashAvailable) {
						cameraId = id;
						break;
					}
				}
			} else {
				// Opens the first back-facing camera, or yields null if there is none;
				// FlashManager checks for null.
				camera = Camera.open();
			}
		} catch (Exception e) {
			App.e(e);
		}
	}

	/**
	 * Отправляет широковещательное сообщение с текущим статусом в виде булеан
	 * и снимает регистрацию обработчика
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private class CameraCallback extends CameraManager.TorchCallback {
		@Override
		public void onTorchModeChanged(@NonNull String id, boolean enabled) {
			super.onTorchModeChanged(id, enabled);
			Intent intent = new Intent(Preferences.BROADCAST_INTENT);
			intent.putExtra("status", enabled);
			sendBroadcast(intent);
			// разрегистр
			if (cameraCallback != null) {
				// Unregistering after the first call keeps the broadcast one-shot; later torch
				// changes are reported only after another status request.
				manager.unregisterTorchCallback(this);
			}
		}
	}

	/**
	 * Воспроизводит звук взаимодействия с интерфейсом сервиса.
	 * Выключение/включение фонарика
	 */
	public void play() {
		// Rewinding a click that is still playing makes quick repeated taps restart the sound from
		// the beginning.
		if (player.isPlaying()) {
			player.pause();
			player.seekTo(0);
		}
		player.start();
	}

	/**
	 * Init binder
	 */
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder instance.
		return binder;
	}
}

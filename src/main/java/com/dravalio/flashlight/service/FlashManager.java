/*
 * Runnable that applies one turn-on or turn-off command to the flash hardware, run on its own
 * thread by FlashService.toggleAction. On API 23+ it switches torch mode through the service's
 * CameraManager and camera id. Below that it sets the flash mode on the service's legacy Camera
 * and starts or stops its preview. With a nonzero saved blink frequency, turn-on becomes an
 * endless toggle loop. The loop ends when an exception escapes it, as sleep throws once the
 * service interrupts the thread.
 */
package com.dravalio.flashlight.service;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import com.dravalio.flashlight.main.App;
import com.dravalio.flashlight.main.Preferences;

import java.util.List;

/**
 * Класс для эмуляции мигания фонарем в отдельном потоке
 */
class FlashManager implements Runnable {

	private final FlashService service;
	/**
	 * One of the Preferences action codes; any other value does nothing.
	 */
	private final int status;

	FlashManager(FlashService service, int status) {
		this.service = service;
		this.status = status;
	}

	@Override
	public void run() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (service.manager != null && !service.cameraId.isEmpty()) {
					if (status == Preferences.ACTION_TURN_ON) {
						boolean flStatus = false;
						int frequency = App.getInt(Preferences.BLINK_FREQUENCY, 0);
						if (frequency == 0) {
							// включаем подсветку
							service.manager.setTorchMode(service.cameraId, true);
						} else {
							// эмулируем мигание
							int delay = (10 - frequency) * 50;
							// delay is the half-period in ms: frequency 4 gives (10 - 4) * 50 =
							// 300 ms on and 300 ms off. Frequency 10 or more gives delay <= 0, so
							// the loop never runs and the torch is left as it was.
							while (delay > 0) {
								// flStatus is flipped before the call, so the first write turns
								// the torch on.
								service.manager.setTorchMode(service.cameraId, flStatus = !flStatus);
								Thread.sleep(delay);
							}
						}
					} else if (status == Preferences.ACTION_TURN_OFF) {
						// выключаем подсветку
						service.manager.setTorchMode(service.cameraId, false);
					}
				}
			} else if (service.camera != null) {
				// настраиваем параметры подсветки
				Camera.Parameters params = service.camera.getParameters();
				// Requiring a current flash mode skips cameras that report none.
				if (params != null && params.getFlashMode() != null) {
					String mode;
					if (status == Preferences.ACTION_TURN_ON) {
						List<String> flashModes = params.getSupportedFlashModes();
						// устанавливаем желаемый режим освещения
						if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							mode = Camera.Parameters.FLASH_MODE_TORCH;
						} else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
							mode = Camera.Parameters.FLASH_MODE_ON;
						} else {
							// With neither torch nor on supported, the camera is released and
							// cleared, so later commands on this service skip the legacy branch.
							service.camera.release();
							service.camera = null;
							return;
						}
						// для работы превью нужна поверхность
						service.camera.setPreviewTexture(new SurfaceTexture(0));
						int frequency = App.getInt(Preferences.BLINK_FREQUENCY, 0);
						if (frequency == 0) {
							// включаем подсветку
							params.setFlashMode(mode);
							service.camera.setParameters(params);
							service.camera.startPreview();
						} else {
							// эмулируем мигание
							int delay = (10 - frequency) * 50;
							// Starting from an empty string makes the first pass pick off; each
							// pass then alternates off, mode, off, and so on.
							String flashMode = "";
							while (delay > 0) {
								flashMode = flashMode.equals(Camera.Parameters.FLASH_MODE_OFF) ? mode : Camera.Parameters.FLASH_MODE_OFF;
								params.setFlashMode(flashMode);
								service.camera.setParameters(params);
								service.camera.startPreview();
								Thread.sleep(delay);
							}
						}
					} else if (status == Preferences.ACTION_TURN_OFF) {
						// выключаем подсветку
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						service.camera.setParameters(params);
						service.camera.stopPreview();
					}
				}
			}
		} catch (Exception e) {
			// An interrupted blink loop also ends up here: InterruptedException from sleep is
			// logged and the thread finishes.
			App.d(">>> exception " + e.getMessage());
		}
	}
}

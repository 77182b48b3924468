/*
 * Local binder that hands bound clients the FlashService instance directly; Main casts the binder
 * it receives to this class.
 */
package com.dravalio.flashlight.service;

import android.os.Binder;

/**
 * Биндер для доступа к сервису фонарика
 */
public class FlashServiceBinder extends Binder {
	private final FlashService service;

	FlashServiceBinder(FlashService service) {
		this.service = service;
	}

	public FlashService getService() {
		return service;
	}
}

/*
 * Main screen: a power switch and a blink-frequency seek bar that drive FlashService. The service
 * is started in onCreate and stopped in onDestroy, so it outlives the bind and unbind done in each
 * onResume/onPause pair. Once bound, the activity asks for torch status. The service answers with
 * a one-off broadcast that ServiceReceiver uses to set the switch without re-sending a command.
 * Switch changes play a click and send turn-on or turn-off; seek bar changes are saved and, while
 * the switch is on, restart the flash with the new rate.
 */
package com.dravalio.flashlight.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.dravalio.flashlight.R;
import com.dravalio.flashlight.service.FlashService;
import com.dravalio.flashlight.service.FlashServiceBinder;

/**
 * Основной экран приложения
 */
public class Main extends AppCompatActivity {
	private SwitchCompat powerSwitch;
	private SeekBar seekbar;
	private ServiceReceiver serviceReceiver;
	private ServiceConnection connection;
	private FlashService service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		connection = new ServiceConnectionBinder();
		startService(new Intent(this, FlashService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// включаем ресивер
		serviceReceiver = new ServiceReceiver();
		// Registered before binding, so the status broadcast triggered from onServiceConnected has
		// a receiver waiting.
		registerReceiver(serviceReceiver, new IntentFilter(Preferences.BROADCAST_INTENT));
		// подключения к сервису для управление фонариком
		bindService(new Intent(this, FlashService.class), connection, Context.BIND_AUTO_CREATE);
		// инитим ui
		powerSwitch = findViewById(R.id.powerSwitch);
		seekbar = findViewById(R.id.seekBar);
		// Listeners are attached on every resume and detached in onPause, so UI events while
		// paused send nothing.
		powerSwitch.setOnCheckedChangeListener(new PowerSwitchListener());
		seekbar.setOnSeekBarChangeListener(new SeekBarListener());
		// Because the listener is already attached, a stored value that differs from the current
		// progress fires onProgressChanged. That saves the value back and, if the switch is on,
		// re-sends turn-on.
		seekbar.setProgress(App.getInt(Preferences.BLINK_FREQUENCY, 0));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// освобождаем ui
		powerSwitch.setOnCheckedChangeListener(null);
		seekbar.setOnSeekBarChangeListener(null);
		// освобождаем ресурсы
		unbindService(connection);
		// The receiver nulls this field after its single broadcast, so it may already be
		// unregistered.
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// убиваем сервис
		stopService(new Intent(this, FlashService.class));
	}

	/**
	 * Обработчик нажатий на свитч
	 */
	private class PowerSwitchListener implements CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton button, boolean enabled) {
			int action = enabled ? Preferences.ACTION_TURN_ON : Preferences.ACTION_TURN_OFF;
			try {
				// Until the service is bound, taps only move the switch; no command is sent.
				if (service != null) {
					// активируем звук
					service.play();
					// посылаем команду на включение или выключение
					service.toggleAction(action);
				}
			} catch (Exception e) {
				App.e(e);
			}
		}
	}

	class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to off when the extra is missing.
			boolean status = intent.getBooleanExtra("status", false);
			// синхронизируем свитч с состоянием фонарика
			if (powerSwitch.isChecked() != status) {
				// Detached meanwhile, so syncing the switch neither clicks nor sends an action.
				powerSwitch.setOnCheckedChangeListener(null);
				powerSwitch.setChecked(status);
				powerSwitch.setOnCheckedChangeListener(new PowerSwitchListener());
			}
			// уже не нужен
			unregisterReceiver(serviceReceiver);
			// Clearing the field tells onPause the receiver is already gone, avoiding a second
			// unregister.
			serviceReceiver = null;
		}
	}

	/**
	 * Подключение к сервису фонарика
	 */
	private class ServiceConnectionBinder implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((FlashServiceBinder) binder).getService();
			// On API 23+ this registers a torch callback that reports the current torch state.
			// Below that it does nothing, so no status broadcast arrives.
			service.toggleAction(Preferences.ACTION_GET_STATUS);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	}

	/**
	 * Изменение частоты мигания
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Saved on every change, including the one from setProgress in onResume, because
			// FlashManager reads the value when its thread starts.
			App.getPrefs().edit().putInt(Preferences.BLINK_FREQUENCY, progress).apply();
			if (powerSwitch.isChecked() && service != null) {
				// Sending turn-on again replaces the running blink thread with one that uses the
				// new frequency.
				service.toggleAction(Preferences.ACTION_TURN_ON);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}

/*
 * Application subclass that installs a process-wide crash reporter and gives the rest of the app
 * static helpers for logging, error reporting and reading shared preferences. onCreate stores the
 * application context in a static weak reference, which getPrefs, getInt and the report builder
 * dereference, so those helpers work only after onCreate has run. Uncaught exceptions and
 * exceptions passed to e() both end in sendReportToServer. It form-encodes device details and the
 * stack trace and POSTs them synchronously on the calling thread.
 */
package com.dravalio.flashlight.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dravalio.flashlight.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Интерфейс для работы
 * со вспомогательными методами
 */
public class App extends Application {

	/**
	 * Null until onCreate runs, so getPrefs and getAppString cannot be used before then.
	 */
	private static WeakReference<Context> context;

	public void onCreate() {
		// устанавливаем обработчик исключений
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionTracker());
		super.onCreate();
		context = new WeakReference<Context>(getApplicationContext());
	}

	/**
	 * Обработчик исключений
	 */
	private class ExceptionTracker implements Thread.UncaughtExceptionHandler {

		/**
		 * The default handler installed before this one. The constructor captures it, and the
		 * constructor runs before setDefaultUncaughtExceptionHandler replaces it in onCreate.
		 */
		final Thread.UncaughtExceptionHandler oldHandler;

		ExceptionTracker() {
			oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			try {
				// получаем стек сообщения
				StringWriter report = new StringWriter();
				e.printStackTrace(new PrintWriter(report));
				// Report type 1 marks an uncaught exception. The thread description and stack
				// trace are URL-encoded here because sendReportToServer inserts trace into the
				// form body as is.
				sendReportToServer(URLEncoder.encode(App.format("%s\n%s", t.toString(), report.toString()), "utf-8"), 1);
			} catch (Exception ex) {
				// A failure while reporting must not break the hand-off to the previous handler
				// below.
				App.e(ex);
			}
			// передаём исключение старому обработчику, чтобы не помешать системным обработчикам
			if (oldHandler != null) {
				oldHandler.uncaughtException(t, e);
			}
		}
	}

	/* ============== ЮТИЛИТЫ ============== */

	/**
	 * Всего лишь вывод в консоль любых данных
	 * в таки удобном для меня виде
	 */
	public static void d(String message) {
		// The preferences file name doubles as the log tag.
		Log.d(Preferences.SHARED_PREFERENCES, message);
	}

	/**
	 * Выводит стэк ошибок в консоль и посылает его на сервер
	 * вместе с данными об устройстве
	 */
	public static void e(Exception ex) {
		try {
			// печатаем в консоль
			ex.printStackTrace();
			// составляем стэк ошибок
			StringWriter report = new StringWriter();
			ex.printStackTrace(new PrintWriter(report));
			// Type 2 marks an exception that a caller caught and passed in, as opposed to type 1
			// from the uncaught handler.
			sendReportToServer(URLEncoder.encode(report.toString(), "utf-8"), 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Генерация строки по заданному шаблону
	 */
	private static String format(String string, Object... args) {
		// Locale.US fixes digit and separator formatting regardless of the device locale.
		return String.format(Locale.US, string, args);
	}

	/**
	 * Formats a fixed timestamp in the device's time zone and locale for the Built field of the
	 * report, so the same build shows different wall-clock text on devices in different zones.
	 */
	private static String getBuildTime() {
		// время в формат
		Date date = new Date(1526554002041L);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getDefault());
		// делаем строку
		return sdf.format(date);
	}

	/**
	 * Получаем строку из ресурсов
	 */
	@NonNull
	private static String getAppString(int id) {
		// Throws if onCreate has not run or the context was collected; sendReportToServer catches
		// that.
		return context.get().getString(id);
	}

	/**
	 * Посылает данные об ошибке на сервер. Тоже без проверок
	 */
	private static void sendReportToServer(String trace, int type) {
		// trace must arrive URL-encoded; type is 1 for uncaught and 2 for caught exceptions. Every
		// failure is printed and swallowed, so reporting never throws back into a crash handler.
		try {
			// permitAll lifts StrictMode checks for this thread, so the blocking network call
			// below can also run when the report comes from the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			HttpURLConnection connection = null;
			String mDevice = "";
			try {
				// информация о девайсе
				mDevice = URLEncoder.encode(App.format(
					"Vendor: %s\n" +
						"Model: %s\n" +
						"Display: %s x %s\n" +
						"Locale: %s\n" +
						"App version: %s\n" +
						"Built: %s\n" +
						"API: %s\n" +
						"S/W version: %s\n" +
						"Name: %s",
					Build.MANUFACTURER,
					Build.MODEL,
					Resources.getSystem().getDisplayMetrics().widthPixels,
					Resources.getSystem().getDisplayMetrics().heightPixels,
					Locale.getDefault().getLanguage(),
					"5",
					getBuildTime(),
					Build.VERSION.SDK_INT,
					Build.VERSION.RELEASE,
					Build.VERSION.CODENAME
				), "utf-8");
				// строка POST данных
				String app = getAppString(R.string.appType);
				// The device block is encoded above and trace by the caller, so both can sit
				// directly in the form body.
				String content = "action=exception&app=" + app + "&type=" + type + "&device=" + mDevice + "&trace=" + trace;
				URL url = new URL("http://reports.example/exceptions/");
				connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(7000);
				connection.setConnectTimeout(7000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9");
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestProperty("Accept-Language", "en-US;q=0.6,en;q=0.4");
				connection.setRequestProperty("Content-Length", Integer.toString(content.length()));
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length streaming sends the body without buffering it and needs the exact
				// byte count up front.
				connection.setFixedLengthStreamingMode(content.getBytes().length);
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(content.getBytes("UTF-8"));
				// читаем результат
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int c;
				// Requesting the input stream waits for the server's response; the bytes are
				// collected only to drain the stream and are not used.
				BufferedInputStream bin = new BufferedInputStream(connection.getInputStream());
				while ((c = bin.read()) != -1) {
					buffer.write(c);
				}
				buffer.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					// Runs on both success and failure, so the connection is released either way.
					connection.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* ============== ПРЕФЕРЕНЦИИ ============== */

	public static SharedPreferences getPrefs() {
		// Every setting in the app lives in this one private file; Main writes the blink frequency
		// here and FlashManager reads it back.
		return context.get().getSharedPreferences(Preferences.SHARED_PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * Получаем из настроек
	 */
	public static int getInt(String key, int value) {
		return getPrefs().getInt(key, value);
	}
}

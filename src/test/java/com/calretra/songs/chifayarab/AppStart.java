package com.calretra.songs.chifayarab;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a launcher would: each launcher activity in turn, with the
 * system's part done for the services it starts or binds, then a PNG of each screen under target/
 * and its visible text. The tests start the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	private static Application running;
	private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private static final Map<Service, Integer> lastStartIds = new HashMap<>();
	private static int startId;

	@Test
	public void start() throws Exception {
		for(Class<? extends Activity> screen : new Class[] { Audio535853.class, Gallery203114.class }) {
			Activity activity = launch(screen);
			runFor(2000);
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target", screen.getSimpleName() + ".png");
			try(FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== " + screen.getSimpleName() + " (" + png + ")");
			printText(root);
		}
	}

	private static void printText(View view) {
		if(view.getVisibility() != View.VISIBLE) {
			return;
		}
		if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(((TextView)view).getText());
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				printText(((ViewGroup)view).getChildAt(i));
			}
		}
	}

	/**
	 * Launches the activity as the launcher does. Services that clients bind (those that are not
	 * IntentServices) are created first, as binding with BIND_AUTO_CREATE would.
	 */
	static <T extends Activity> T launch(Class<T> screen) throws Exception {
		Application app = current();
		ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
		for(ServiceInfo info : declared) {
			Class<?> cls = Class.forName(info.name);
			if(!IntentService.class.isAssignableFrom(cls)) {
				Service service = service(new Intent(app, cls));
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
			}
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		runServices();
		return activity;
	}

	/** The application of this test; services of an earlier test's application are dropped. */
	private static Application current() {
		Application app = RuntimeEnvironment.getApplication();
		if(running != app) {
			running = app;
			services.clear();
			lastStartIds.clear();
			startId = 0;
		}
		return app;
	}

	/** The one running instance of the intent's service, created on first use. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T extends Service> T service(Intent intent) {
		current();
		Class cls = classOf(intent.getComponent().getClassName());
		ServiceController controller = services.get(cls);
		if(controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		return (T)controller.get();
	}

	private static Class<?> classOf(String name) {
		try {
			return Class.forName(name);
		}
		catch(ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Hands each intent that was passed to startService to its service, and destroys a service
	 * that stopped itself (stopSelf(), or stopSelf(id) with the last id it was given).
	 */
	static void runServices() {
		Application app = current();
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while((intent = shadowOf(app).getNextStartedService()) != null) {
			Service service = service(intent);
			// Robolectric lists each bindService intent among the started ones: a bare intent to
			// a service that clients bind is that bind, which only creates the service.
			if(!(service instanceof IntentService) && intent.getAction() == null && intent.getExtras() == null) {
				continue;
			}
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for(Iterator<ServiceController<?>> it = services.values().iterator(); it.hasNext(); ) {
			ServiceController<?> controller = it.next();
			ShadowService shadow = shadowOf(controller.get());
			if(shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(controller.get()))) {
				it.remove();
				controller.destroy();
			}
		}
	}

	/** Lets the app and its services run until done holds; fails after ten seconds. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(!done.getAsBoolean()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			runServices();
		}
	}

	/** Lets the app and its services run for a while. */
	static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		runUntil(() -> System.currentTimeMillis() > end);
	}
}

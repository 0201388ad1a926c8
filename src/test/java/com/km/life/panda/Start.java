package com.km.life.panda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start, not a test: runs the app in its host, Robolectric, as a phone's launcher does, and
 * saves the window as target/player.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The host's part: what a device has before any app starts. */
	public static void setUpDevice() {
		Context context = RuntimeEnvironment.getApplication();
		// The host lists no sensors of its own, so the accelerometer is added here for the app to
		// find.
		shadowOf(context.getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Every sound is taken to last 1000 ms and to prepare with no delay; the shadow player
		// refuses sources it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Waits for the background work started so far, then runs what it posted to the main thread. */
	public static void finishBackgroundWork() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this no-op runs only after all
		// work queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Waits at most ten seconds.
		done.await(10, TimeUnit.SECONDS);
		// Runs what the finished tasks posted to the main thread, such as their results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		setUpDevice();
		Context context = RuntimeEnvironment.getApplication();
		// The manifest's launcher entry decides which activity starts, as on a phone.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcherActivity = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcherActivity, launch).setup().get();
		finishBackgroundWork();

		View window = activity.getWindow().getDecorView();
		// The window is drawn at its laid-out size; native graphics mode makes the pixels real.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/player.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Player's window: " + file);
	}
}

/*
 * Drives the Player activity under Robolectric and checks what it shows and sounds. startPlayer
 * clears Player's static flags, sets up the device and keeps every MediaPlayer created. It also
 * holds the background executor so the loading frame can be checked before release. frame names
 * the shown picture by comparing its bitmap pixel for pixel with decoded drawables, and watch runs
 * the main looper for a span of real time. Speaker and listen give the speaker and microphone
 * device-like delays, so the timing assertions rest on wall-clock sleeps.
 */
package com.km.life.panda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.km.life.panda.R;
import com.km.life.panda.Start;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.Uninterruptibles;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Registering Speaker here routes every AudioTrack write in these tests through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayerTest.Speaker.class)
public class PlayerTest {

	/** A speaker that keeps what is written and takes the time a device takes to play it. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * Static so tests read it without finding the shadow instance; startPlayer clears it so
		 * each test sees only its own playback.
		 */
		static final List<Short> played = Collections.synchronizedList(new ArrayList<>());
		/**
		 * volatile so the test thread sees the rate last written during playback.
		 */
		static volatile int sampleRate;
		@RealObject AudioTrack track;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			sampleRate = track.getSampleRate();
			for (int i = 0; i < size; i++) {
				played.add(data[offset + i]);
			}
			// Blocks for the samples' playing time, e.g. 22050 samples at 22050 Hz sleep 1000 ms,
			// so talking frames get real time to show.
			sleep(size * 1000L / sampleRate);
			return size;
		}
	}

	/**
	 * Inserted in this order into a LinkedHashMap, so frame reports the first name whose bitmap
	 * matches.
	 */
	private static final String[] FRAMES = { "loading", "dancing0", "dancing1", "dancing2", "dancing3", "dancing4",
			"talking1", "talking2", "hurt1", "hurt2", "hurt3", "bored0" };

	private final Map<String, Bitmap> frames = new LinkedHashMap<>();
	private final List<MediaPlayer> sounds = new ArrayList<>();
	private ActivityController<Player> controller;
	private Player player;
	private ImageView picture;
	private Button record, play;

	@Before
	public void startPlayer() throws Exception {
		// These flags are static and outlive an activity, so one test's state would otherwise
		// reach the next.
		Player.talkingActive = Player.hurtActive = Player.danceActive = Player.boredActive = false;
		Speaker.played.clear();
		Start.setUpDevice();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> sounds.add(mediaPlayer));
		controller = Robolectric.buildActivity(Player.class);
		// The activity exists before setup, so its resources can decode the frames before onCreate
		// runs.
		player = controller.get();
		for (String name : FRAMES) {
			frames.put(name, BitmapFactory.decodeResource(player.getResources(),
					player.getResources().getIdentifier(name, "drawable", player.getPackageName())));
		}
		// Taken before setup so Player's loading work queues behind the held task, keeping
		// "loading" on screen until countDown and finishBackgroundWork let it finish.
		CountDownLatch loaded = holdBackgroundWork();
		controller.setup();
		picture = player.findViewById(R.id.bottomRightView);
		record = player.findViewById(R.id.recordButton);
		play = player.findViewById(R.id.playButton);
		assertEquals("loading", frame());
		loaded.countDown();
		Start.finishBackgroundWork();
	}

	@After
	public void stopPlayer() {
		controller.pause().stop().destroy();
	}

	/** Holds Player's background tasks back until the returned latch is counted down. */
	private static CountDownLatch holdBackgroundWork() {
		CountDownLatch release = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so anything submitted after this waits until
		// release is counted down.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> Uninterruptibles.awaitUninterruptibly(release));
		return release;
	}

	/** Sleeps real time, as Player's timers and tasks do; SystemClock.sleep only moves the host's clock. */
	private static void sleep(long millis) {
		Uninterruptibles.sleepUninterruptibly(millis, TimeUnit.MILLISECONDS);
	}

	private String frame() {
		// Expects a BitmapDrawable; sameAs matches on size, config and pixels.
		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		for (Map.Entry<String, Bitmap> entry : frames.entrySet()) {
			if (shown.sameAs(entry.getValue())) {
				return entry.getKey();
			}
		}
		return "unknown";
	}

	/** Runs the main thread for the given real time and returns the frames shown, each change once. */
	private List<String> watch(long millis) {
		// Starts with the current frame, so an unchanged picture gives one entry, e.g. [dancing0].
		List<String> seen = new ArrayList<>(List.of(frame()));
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			// Runs what has been posted to the main looper, letting Player's frame changes land
			// between samples taken every 10 ms.
			shadowOf(Looper.getMainLooper()).idle();
			String shown = frame();
			if (!shown.equals(seen.get(seen.size() - 1))) {
				seen.add(shown);
			}
			sleep(10);
		}
		return seen;
	}

	private MediaPlayer sound(int resId) {
		for (MediaPlayer sound : sounds) {
			// Returns the earliest player created for the resource.
			if (shadowOf(sound).getSourceResId() == resId) {
				return sound;
			}
		}
		throw new AssertionError("no sound for " + resId);
	}

	private void touch(float y) {
		// Only ACTION_DOWN is sent, at the view's horizontal centre and the given y in view
		// coordinates.
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picture.getWidth() / 2f, y, 0));
	}

	private void accelerate(float x) {
		SensorManager manager = player.getSystemService(SensorManager.class);
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, 0, 0 }).setTimestamp(1).build());
	}

	@Test
	public void startShowsRestingFrameAndLoadsAgainAfterStop() throws Exception {
		assertEquals("dancing0", frame());
		assertTrue(record.isEnabled());
		assertFalse(play.isEnabled());

		controller.pause().stop();
		CountDownLatch loaded = holdBackgroundWork();
		controller.restart().resume();
		assertEquals("loading", frame());
		loaded.countDown();
		Start.finishBackgroundWork();
		assertEquals("dancing0", frame());
	}

	@Test
	public void pokePlaysHurtSequenceAndOuchUnlessNearTheTop() {
		// A touch 10 pixels from the top must leave the resting frame for 400 ms with no hurt
		// frames.
		touch(10);
		assertEquals(List.of("dancing0"), watch(400));

		touch(picture.getHeight() / 2f);
		assertTrue(sound(R.raw.ouch).isPlaying());
		assertFalse(record.isEnabled());
		assertFalse(play.isEnabled());
		// Two full hurt cycles and a return to rest within 2200 ms, with both buttons disabled
		// meanwhile.
		assertEquals(List.of("dancing0", "hurt1", "hurt2", "hurt3", "dancing0", "hurt1", "hurt2", "hurt3", "dancing0"),
				watch(2200));
		assertTrue(record.isEnabled());
		assertFalse(play.isEnabled());
	}

	/** Gives the microphone a source that takes real time, as a device's does, and returns what it hears. */
	private static List<Short> listen() {
		List<Short> heard = Collections.synchronizedList(new ArrayList<>());
		ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// The n-th sample is n*37-30000, e.g. -30000, then -29963, so every sample
					// differs from its neighbours and order errors show; the short cast wraps from
					// sample 1697 on.
					data[offset + i] = (short) (heard.size() * 37 - 30000);
					heard.add(data[offset + i]);
				}
				// Paces reads at 11025 samples per second, e.g. 1024 samples take 92 ms, giving
				// the recording real length.
				sleep(size * 1000L / 11025);
				return size;
			}
		});
		return heard;
	}

	@Test
	public void recordThenPlayTalksTheMicrophoneSamples() throws Exception {
		List<Short> heard = listen();
		record.performClick();
		assertEquals("Stop", record.getText().toString());
		assertFalse(play.isEnabled());
		sleep(1500);
		record.performClick();
		assertEquals("Record", record.getText().toString());
		assertTrue(play.isEnabled());
		Start.finishBackgroundWork();

		List<Short> saved = new ArrayList<>();
		// DataInputStream reads big-endian shorts, so equality with heard shows each sample was
		// saved in order.
		try (DataInputStream in = new DataInputStream(new FileInputStream(player.recordingFile))) {
			while (in.available() > 0) {
				saved.add(in.readShort());
			}
		}
		assertFalse(heard.isEmpty());
		assertEquals(heard, saved);

		play.performClick();
		// Playback time at 22050 Hz plus 800 ms slack; 1.5 s recorded at 11025 Hz gives about
		// 16500 samples, about 750 ms of playback.
		List<String> seen = watch(heard.size() * 1000L / 22050 + 800);
		assertTrue(seen.toString(), seen.contains("talking2"));
		assertEquals("dancing0", seen.get(seen.size() - 1));
		// Playback rate is asserted as 22050 while the microphone is paced at 11025.
		assertEquals(22050, Speaker.sampleRate);
		// Only the leading heard.size() samples are compared.
		assertEquals(heard, Speaker.played.subList(0, heard.size()));
	}

	@Test
	public void leavingWhileRecordingEndsTheCapture() throws Exception {
		listen();
		record.performClick();
		sleep(300);
		controller.pause().stop();
		Start.finishBackgroundWork();
		// An unchanged length after another 500 ms shows the capture ended when the activity
		// stopped.
		long saved = player.recordingFile.length();
		sleep(500);
		assertEquals(saved, player.recordingFile.length());
		controller.restart().resume();
		assertEquals("Record", record.getText().toString());
		assertTrue(play.isEnabled());
	}

	@Test
	public void shakeDancesToTheLoopingSoundButNotForWeakOrQuickReadings() {
		// The first three readings must not start the dance sound; the fourth, 150 ms after the
		// third, must.
		accelerate(0);
		accelerate(20);
		sleep(150);
		accelerate(1);
		MediaPlayer dance = sound(R.raw.dance);
		assertFalse(dance.isPlaying());
		sleep(150);
		accelerate(21);
		assertTrue(dance.isPlaying());
		assertTrue(dance.isLooping());
		// Over 12 s all four moving dance frames must appear and the dance must end at rest with
		// its sound stopped.
		List<String> seen = watch(12000);
		assertTrue(seen.toString(), seen.containsAll(List.of("dancing1", "dancing2", "dancing3", "dancing4")));
		assertEquals("dancing0", seen.get(seen.size() - 1));
		assertFalse(dance.isPlaying());
	}

	@Test
	public void boredFrameShowsAfterTenIdleSeconds() {
		// With no input for 11.5 s the only change is to bored0.
		List<String> seen = watch(11500);
		assertEquals(List.of("dancing0", "bored0"), seen);
	}

	@Test
	public void moreAppsButtonOpensMoreApps() {
		ArrayList<View> found = new ArrayList<>();
		player.getWindow().getDecorView().findViewsWithText(found, "More Apps", View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view whose text contains "More Apps"; the started intent is only
		// recorded, so the screen is built separately to check its label.
		found.get(0).performClick();
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(MoreApps.class.getName(), next.getComponent().getClassName());
		MoreApps screen = Robolectric.buildActivity(MoreApps.class, next).setup().get();
		assertEquals(screen.getString(R.string.more_apps_screen),
				((TextView) screen.findViewById(R.id.screenName)).getText().toString());
	}

	@Test
	public void backOpensAppsScreenAndClosesPlayer() {
		// Only ACTION_DOWN is dispatched, which must both start AppsScreen and finish Player.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(AppsScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(player.isFinishing());
		AppsScreen screen = Robolectric.buildActivity(AppsScreen.class, next).setup().get();
		assertEquals(screen.getString(R.string.apps_screen),
				((TextView) screen.findViewById(R.id.screenName)).getText().toString());
	}
}

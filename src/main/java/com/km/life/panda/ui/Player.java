/*
 * Drives an animated character screen whose image reacts to touches, a shake of the device, idle
 * time, and a record-and-play-back voice feature. Three timer tasks started in onStart (talking,
 * dance, bored), plus a hurt timer per touch, change shared flags and the frame index
 * currentBottom, then post messages to a UI-thread Handler that picks the bitmap to show. Bitmaps
 * are decoded in a background task on every start and recycled in onStop, and nothing is drawn
 * while loading is true. Recording writes raw 16-bit mono samples to a temp file, and playback
 * reads them back at twice the rate while the talking frames cycle.
 */
package com.km.life.panda.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.km.common.AudioClip;
import com.km.life.panda.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the accelerometer listener in onStart, so onSensorChanged receives the shake
 * events that start the dance.
 */
public class Player extends Activity implements SensorEventListener {
	
	private final static String TAG = "KM";

	/**
	 * Read and written by the timer threads, the audio tasks and the UI thread. The Handler checks
	 * them in the order talking, hurt, dance, bored, so when several are set the first one wins.
	 */
	public static boolean talkingActive = false, talkingDone = false, hurtActive = false, danceActive = false,
			boredActive = false;
	
	/**
	 * Frame counter for the bored animation, kept apart from currentBottom so it survives the
	 * other animations resetting that index.
	 */
	int boredCurrent = 0;

	int[] talkingAnimation = { R.drawable.talking1, R.drawable.talking2 };
	int[] hurtAnimation = { R.drawable.hurt1, R.drawable.hurt2, R.drawable.hurt3 };
	int[] danceAnimation = { R.drawable.dancing0, R.drawable.dancing1, R.drawable.dancing2, R.drawable.dancing3,
			R.drawable.dancing4 };
	int[] boredAnimation = { R.drawable.bored0 };

	/**
	 * Filled by ImageLoaderTask on each start and recycled in onStop, so they are usable only
	 * while loading is false.
	 */
	Bitmap[] talkingBMP, hurtBMP, danceBMP, boredBMP;

	/**
	 * Starts true and is set again in onStart; the Handler, touches and BoredThread all wait while
	 * it is set.
	 */
	boolean loading = true;
	Bitmap normal;
	ImageView bottomImgView;
	Button playButton, recordButton;
	/**
	 * Frame index shared by every animation; each animation sets it to 0 when it starts so it
	 * indexes that animation's own array.
	 */
	int currentBottom = 0;
	Timer talkingTiming, soundPoller, hurtTiming;
	File recordingFile;
	AudioClip ouch, dance;
	int danceTimes = 0;
	Bitmap loadingImg;
	/**
	 * Volatile because the Recorder thread loops on it while the UI thread clears it to stop
	 * recording.
	 */
	volatile boolean recording = false;
	boolean reset = false;
	/**
	 * Time of the last animation or loading step, which BoredThread measures idle time from.
	 */
	private long lastActive = System.currentTimeMillis();

	Handler handler = null;

	private SensorManager sensorManager;
	private Sensor sensor;
	private PowerManager.WakeLock mWakeLock;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		bottomImgView = this.findViewById(R.id.bottomRightView);
		bottomImgView.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),
				talkingAnimation[currentBottom]));
		bottomImgView.invalidate();

		// createTempFile gives each screen instance its own file name inside this directory.
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sdcard/snake/");
		path.mkdirs();
		try {
			recordingFile = File.createTempFile("recording", ".pcm", path);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}

		playButton = this.findViewById(R.id.playButton);
		recordButton = this.findViewById(R.id.recordButton);

		playButton.setEnabled(false);
		
		bottomImgView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only a press that arrives while no talking, dance, recording or loading is going
				// on starts the hurt animation.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !talkingActive && !danceActive && !recording
						&& !loading) {

					// Ignore touches near the top and bottom edges of the image
					if ((bottomImgView.getHeight() - event.getY()) < 50 || event.getY() < 30) {
						return false;
					}

					boredActive = false;
					playButton.setEnabled(false);
					recordButton.setEnabled(false);
					hurtActive = true;
					currentBottom = 0;

					Log.i(TAG, "Height =" + bottomImgView.getHeight() + " Y=" + event.getY());

					// Each accepted touch cancels the previous touch's timer and starts its own.
					// Further touches are not blocked by hurtActive, so overlapping touches restart
					// the frame count at 0.
					if (hurtTiming != null) {
						hurtTiming.cancel();
					}
					hurtTiming = new Timer();
					// The first frame shows now; each tick then moves on one frame.
					handler.sendMessage(handler.obtainMessage());
					hurtTiming.schedule(new HurtThread(), 250, 250);

					try {
						ouch.play();
					} catch (Exception e) {
					}

					return true;
				}
				return false;
			}
		});

		// Built on the main thread in onCreate, so handleMessage runs on the UI thread; the timer
		// and audio threads only change state and post an empty message here.
		this.handler = new Handler() {
			public void handleMessage(Message msg) {

				if (loading)
					return;

				Log.i(TAG, "currentBottom =" + currentBottom + ", talkingActive=" + talkingActive + ", hurtActive="
						+ hurtActive + ", danceActive= " + danceActive + " ,boredActive=" + boredActive
						+ ", reset=" + reset);
				try {
					if (talkingActive) {
						bottomImgView.setImageBitmap(talkingBMP[currentBottom]);

						bottomImgView.invalidate();
					} else if (hurtActive) {
						bottomImgView.setImageBitmap(hurtBMP[currentBottom]);
						bottomImgView.invalidate();
					} else if (danceActive) {
						bottomImgView.setImageBitmap(danceBMP[currentBottom]);
						bottomImgView.invalidate();
					} else if (boredActive) {
						bottomImgView.setImageBitmap(boredBMP[currentBottom]);
						bottomImgView.invalidate();
					} else if (reset) {
						bottomImgView.setImageBitmap(normal);
						bottomImgView.invalidate();
						reset = false;

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		try {
			dance = this.getAudioClip(R.raw.dance);
		} catch (Throwable t) {
			Log.i(TAG, "Error Creating Sounds", t);
		}

		try {
			ouch = this.getAudioClip(R.raw.ouch);
		} catch (Throwable t) {
			Log.i(TAG, "Error Creating Sounds", t);
		}

		this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		// Only the first accelerometer is used; without one, sensor stays null and shaking never
		// starts the dance.
		List<Sensor> sensors = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			this.sensor = sensors.get(0);
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Dolphin Life");

	}

	public void moreApps(View view) {

		Log.v(TAG, "Select More Apps");
		this.startActivity(new Intent(this, MoreApps.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.startActivity(new Intent(this, AppsScreen.class));
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected AudioClip getAudioClip(int id) {
		return new AudioClip(this, id);
	}

	@Override
	public void onStart() {
		super.onStart();

		this.loading = true;
		loadingImg = BitmapFactory.decodeResource(this.getResources(), R.drawable.loading);
		bottomImgView.setImageBitmap(loadingImg);
		// A cancelled java.util.Timer cannot take new tasks, and onStop cancels this one, so each
		// start builds a new one.
		talkingTiming = new Timer();
		talkingTiming.schedule(new TalkingThread(), new Date(), 250);
		talkingTiming.schedule(new DanceThread(), new Date(), 250);
		talkingTiming.schedule(new BoredThread(), new Date(), 1000);

		if (this.sensor != null) {
			this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		if (!this.mWakeLock.isHeld()) {
			this.mWakeLock.acquire();
		}
		currentBottom = 0;

		// Bitmaps are decoded again on each start because onStop recycles them.
		new ImageLoaderTask().execute();
	}

	private class ImageLoaderTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			danceBMP = new Bitmap[danceAnimation.length];
			for (int f = 0; f < danceAnimation.length; f++) {
				danceBMP[f] = BitmapFactory.decodeResource(Player.this.getResources(), danceAnimation[f]);
			}
			Log.i(TAG, "Loaded dance");
			// normal is the same object as dance frame 0, so recycling the dance array also frees
			// it.
			normal = danceBMP[0];
			Log.i(TAG, "Loaded Normal");

			// Index 0 shares the resting frame, so a talking cycle alternates between the resting
			// pose and the talking frame.
			talkingBMP = new Bitmap[talkingAnimation.length + 1];
			talkingBMP[0] = danceBMP[0];
			for (int f = 1; f < talkingAnimation.length; f++) {
				talkingBMP[f] = BitmapFactory.decodeResource(Player.this.getResources(), talkingAnimation[f]);
			}
			Log.i(TAG, "Loaded Talking");

			// Hurt sequence: hurt frames, the normal frame, then the hurt frames again
			hurtBMP = new Bitmap[(hurtAnimation.length * 2) + 1];
			for (int f = 0; f < hurtAnimation.length; f++) {
				hurtBMP[f] = BitmapFactory.decodeResource(Player.this.getResources(), hurtAnimation[f]);
			}
			// With three hurt frames the array holds 7 entries: h1 h2 h3 normal h1 h2 h3.
			hurtBMP[hurtAnimation.length] = normal;
			for (int f = 0; f < hurtAnimation.length; f++) {
				hurtBMP[hurtAnimation.length + 1 + f] = hurtBMP[f];
			}
			Log.i(TAG, "Loaded Hurt");

			boredBMP = new Bitmap[boredAnimation.length];
			for (int f = 0; f < boredAnimation.length; f++) {
				boredBMP[f] = BitmapFactory.decodeResource(Player.this.getResources(), boredAnimation[f]);
			}
			Log.i(TAG, "Loaded bored");
			lastActive = System.currentTimeMillis();
			// Cleared only after every array is filled, so the Handler and touch listener never
			// index a half-built array.
			loading = false;
			return null;
		}

		@Override
		protected void onPostExecute(String results) {
			// Runs on the UI thread after the background decode, replacing the loading image.
			bottomImgView.setImageBitmap(normal);
			bottomImgView.invalidate();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
		}
		// Leaving the screen ends a recording in progress, as the Stop button does.
		if (recording) {
			// recordButton is passed because onRecord casts its argument to the button whose label
			// it switches.
			onRecord(recordButton);
		}
		try {
			talkingTiming.cancel();
		} catch (Throwable t) {
		}
		try {
			soundPoller.cancel();
		} catch (Throwable t) {
		}

		try {
			this.sensorManager.unregisterListener(this);
		} catch (Throwable t) {
		}

		try {
			dance.pause();
		} catch (Throwable t) {
		}
		try {
			dance.stop();
		} catch (Throwable t) {
		}

		try {
			loadingImg.recycle();
			loadingImg = null;
		} catch (Throwable t) {
		}

		normal = null;
		try {
			// Starts at 1 because index 0 is dance frame 0, which the dance loop below recycles.
			for (int f = 1; f < talkingBMP.length; f++) {
				talkingBMP[f].recycle();
				talkingBMP[f] = null;
			}
		} catch (Throwable t) {
		}
		try {
			for (int f = 0; f < hurtBMP.length; f++) {
				// Only the first (7 - 1) / 2 = 3 entries own decoded bitmaps; the middle one is
				// normal and the rest repeat the first three, so they are only cleared.
				if (f < (hurtBMP.length - 1) / 2) {
					hurtBMP[f].recycle();
				}
				hurtBMP[f] = null;
			}
		} catch (Throwable t) {
		}
		try {
			for (int f = 0; f < danceBMP.length; f++) {
				danceBMP[f].recycle();
				danceBMP[f] = null;
			}
		} catch (Throwable t) {
		}
		try {
			for (int f = 0; f < boredBMP.length; f++) {
				boredBMP[f].recycle();
				boredBMP[f] = null;
			}
		} catch (Throwable t) {
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each onCreate makes its own temp recording file, so it is deleted with the screen.
		recordingFile.delete();
	}

	int frequency = 11025;
	/**
	 * Playback at 22050 Hz plays the 11025 Hz recording in half the time.
	 */
	int outfrequency = frequency * 2;
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	public void onRecord(View view) {
		this.boredActive = false;
		Button recButton = (Button) view;
		// Acts as a toggle: the first press starts a recording and the second stops it.
		if (recording) {
			recording = false;
			recButton.setText("Record");
			recordAvailable = true;
			playButton.setEnabled(true);
			Log.e(TAG, "Stopped Recording");
		} else {
			recording = true;
			currentBottom = 0;
			recButton.setText("Stop");
			playButton.setEnabled(false);
			// Makes the Handler draw the resting frame at once, since no animation flag is set
			// while recording.
			reset = true;
			this.handler.sendMessage(this.handler.obtainMessage());
			// The Recorder thread keeps reading the microphone until recording is cleared.
			new Recorder().execute();
			Log.e(TAG, "Started Recording");
		}
	}

	private final static int FORCE_THRESHOLD = 900;

	private long lastUpdate = -1, currentTime = -1;
	private float current_x, current_y, current_z, last_x, last_y, last_z, currentForce;
	private final int DATA_X = 0, DATA_Y = 1, DATA_Z = 2;

	public void onPlay(View view) {
		this.boredActive = false;
		talkingActive = true;
		// Both buttons stay disabled until the playback ends, so it neither overlaps another
		// playback nor a recording.
		playButton.setEnabled(false);
		recordButton.setEnabled(false);

		new RecordPlayer().execute();
		Log.e(TAG, "Started Playing");

	}

	private class RecordPlayer extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			// bufferSize is in bytes, so bufferSize / 4 shorts fill half of it; a 4096-byte
			// minimum gives 1024 samples, 2048 bytes, per write.
			int bufferSize = AudioTrack.getMinBufferSize(outfrequency, channelConfiguration, audioEncoding);
			short[] audiodata = new short[bufferSize / 4];

			try {
				DataInputStream dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(recordingFile)));

				// Played back at twice the recording rate
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						outfrequency, channelConfiguration, audioEncoding, bufferSize, AudioTrack.MODE_STREAM);
				audioTrack.play();

				// readShort reads the big-endian samples the Recorder wrote with writeShort, one
				// chunk of audiodata at a time until the file is used up.
				while (dis.available() > 0) {
					int i = 0;
					while (dis.available() > 0 && i < audiodata.length) {
						audiodata[i] = dis.readShort();
						i++;
					}
					audioTrack.write(audiodata, 0, audiodata.length);
					currentTime = System.currentTimeMillis();
				}

				// Clearing talkingActive stops TalkingThread from advancing, and reset makes the
				// Handler draw the resting frame on its next message.
				talkingActive = false;
				reset = true;

				try {
					audioTrack.stop();
					audioTrack.release();
				} catch (Throwable t) {
				}

				dis.close();
			} catch (Throwable t) {
				Log.e(TAG, "Playback Failed");
				// A failed playback ends the talking too, else touches and shakes stay blocked.
				talkingActive = false;
				reset = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			// Runs on the UI thread, so the buttons are touched there and not from the worker
			// thread.
			playButton.setEnabled(true);
			recordButton.setEnabled(true);
		}

	}

	private boolean recordAvailable = false;

	private class Recorder extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			try {
				DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
						recordingFile)));

				int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
						channelConfiguration, audioEncoding, bufferSize);
				// bufferSize counts bytes but is used here as a count of shorts, so each read asks
				// for up to that many samples.
				short[] buffer = new short[bufferSize];
				audioRecord.startRecording();

				while (recording) {
					// read returns the number of shorts read, or a negative error code, in which
					// case the loop writes nothing for that pass.
					int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
					for (int i = 0; i < bufferReadResult; i++) {
						dos.writeShort(buffer[i]);
					}
					currentTime = System.currentTimeMillis();
				}

				audioRecord.stop();
				audioRecord.release();

				dos.close();
			} catch (Throwable t) {
				Log.e(TAG, "Recording Failed:", t);
			}
			return null;
		}

		protected void onPostExecute(Void results) {

		}
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (event.values.length < 3)
				return;
			// A shake is ignored while any other animation, playback or recording is running.
			if (talkingActive || hurtActive || recording || danceActive)
				return;

			currentTime = System.currentTimeMillis();
			// Handles at most one reading per 100 ms; on the first event lastUpdate is -1, so
			// diffTime is huge and the force comes out near zero.
			if ((currentTime - lastUpdate) > 100) {
				long diffTime = (currentTime - lastUpdate);
				lastUpdate = currentTime;

				current_x = event.values[DATA_X];
				current_y = event.values[DATA_Y];
				current_z = event.values[DATA_Z];
				// The change in the summed axes per millisecond, scaled by 10000: a change of 10
				// over 100 ms gives 10 / 100 * 10000 = 1000, above 900, so the dance starts.
				currentForce = Math.abs(current_x + current_y + current_z - last_x - last_y - last_z) / diffTime
						* 10000;
				// A strong shake starts the dance
				if (currentForce > FORCE_THRESHOLD) {
					boredActive = false;
					currentBottom = 0;
					danceActive = true;
					// The sound loops until DanceThread stops it after the last dance cycle.
					dance.loop();
				}
				last_x = current_x;
				last_y = current_y;
				last_z = current_z;
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private class TalkingThread extends TimerTask {

		@Override
		public void run() {
			// talkingDone ends talking by asking the Handler for the resting frame.
			if (talkingDone) {
				talkingDone = false;
				reset = true;
				handler.sendMessage(handler.obtainMessage());
			} else if (!talkingActive && !hurtActive && !danceActive && !recording &&!boredActive && currentBottom != 0) {
				Log.e(TAG, "reset in talking=");
				currentBottom = 0;
				handler.sendMessage(handler.obtainMessage());
			}else if (!talkingActive) {
				if (!hurtActive && !danceActive && !recording &&!boredActive && currentBottom != 0) {
					Log.e(TAG, "reset in talking=");
					currentBottom = 0;
					handler.sendMessage(handler.obtainMessage());
				}
			} else {
				// With two talking frames the index goes 0, 1, 0, 1, one step per 250 ms tick.
				lastActive = System.currentTimeMillis();
				currentBottom++;
				if (currentBottom == talkingAnimation.length) {
					currentBottom = 0;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}
	
	private class BoredThread extends TimerTask {

		@Override
		public void run() {
			// Idle time is not counted while recording or loading, so the bored animation cannot
			// start then.
			if(recording || loading){
				lastActive = System.currentTimeMillis();
				return;
			}
				
			// After 10 seconds without activity, show the bored animation
			if(((System.currentTimeMillis()-lastActive)>=10000) && !talkingActive && !hurtActive && !danceActive){
				
				
				// With one bored frame the counter goes to 1 and wraps to 0 at once, so frame 0 is
				// always shown.
				boredCurrent++;
				if(boredCurrent == boredAnimation.length){
					boredCurrent = 0;
				}
				currentBottom = boredCurrent;
				
				boredActive = true;
				// Restarting the idle clock means the bored frame is sent again only after another
				// 10 seconds.
				lastActive = System.currentTimeMillis();
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}

	private class DanceThread extends TimerTask {

		@Override
		public void run() {
			if (danceActive) {
				lastActive = System.currentTimeMillis();
				// Five frames per cycle, and the dance stops at the ninth wrap: 45 ticks of 250
				// ms, about 11 seconds.
				currentBottom++;
				if (currentBottom == danceAnimation.length) {
					currentBottom = 0;
					danceTimes++;
				}
				if (danceTimes >= 9) {
					danceActive = false;
					danceTimes = 0;
					try {
						dance.pause();
					} catch (Throwable t) {
					}
					try {
						dance.stop();
					} catch (Throwable t) {
					}
					// reset makes the Handler draw the resting frame once danceActive is false.
					reset = true;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}

	private class HurtThread extends TimerTask {

		@Override
		public void run() {
			if (hurtActive) {
				// The touch showed frame 0 already; ticks move through frames 1 to 6, and the
				// seventh tick reaches 7, the array length, and ends the animation.
				currentBottom++;
				lastActive = System.currentTimeMillis();
				if (hurtActive && currentBottom >= hurtBMP.length) {
					// Cancels this task's own timer; the next accepted touch creates a new one.
					cancel();
					hurtActive = false;
					// The buttons are UI views, so they are re-enabled on the UI thread and not on
					// this timer thread.
					Player.this.runOnUiThread(new Runnable() {
						public void run() {
							// Play is enabled again only once a recording has been finished.
							if (recordAvailable) {
								playButton.setEnabled(true);
							}
							recordButton.setEnabled(true);
						}
					});

					reset = true;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		}
	}

}

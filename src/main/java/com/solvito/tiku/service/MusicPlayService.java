/*
 * Plays one audio source at a time, from a file path or an http/https URL, driven by broadcast
 * commands and reporting back by broadcast. InnerReceiver turns PLAY, PAUSE, STOP, SEEKTO and
 * PLAY_STOP_SERVICE intents into calls to play, pause, stop, seekTo or stopSelf, all acting on one
 * MediaPlayer. The player's listeners report play state, duration and buffering, while a worker
 * thread sends the position every second during playback and otherwise waits on itself. Code that
 * starts or resumes playback notifies that thread, and onDestroy clears isLooper before its final
 * notify so the loop ends.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	/**
	 * Keeps the worker thread's outer loop alive; cleared only in onDestroy.
	 */
	private boolean isLooper;
	/**
	 * Gates the once-a-second progress broadcasts; cleared on PLAY_STOP_SERVICE and in onDestroy.
	 */
	private boolean needUpdate;
	private InnerReceiver receiver;
	private Thread workThread;
	/**
	 * True only after pause() has actually paused the player, which lets play(false) and seekTo
	 * resume instead of reloading.
	 */
	private boolean isPause;
	/**
	 * Last buffering percentage from the player, reset to 0 for each new source; seekTo uses it to
	 * bound seeks.
	 */
	private int bufferedPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	/**
	 * Set by each new-media PLAY intent; when true, totalDuration and startMills come from the
	 * intent.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent broadcast = new Intent(
						"com.solvito.tgjiaoshi.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", 4);
				sendBroadcast(broadcast);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false lets MediaPlayer go on to call the completion listener, so an
				// error also reaches listeners as playState 4.
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// An analysis clip starts at startMills and keeps the duration from the intent;
				// any other source takes its duration from the prepared player.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}

				player.start();
				// Wakes the progress thread, which waits whenever the player is not playing.
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent broadcast = new Intent(
						"com.solvito.tgjiaoshi.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", 1);
				// The duration is sent only when it was read from the player.
				if (!isFromAnaly)
					broadcast.putExtra("playduration", totalDuration);
				sendBroadcast(broadcast);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				bufferedPercent = percent;

				Intent intent = new Intent(
						"com.solvito.tgjiaoshi.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Broadcasts the position every second while the player runs; once it stops or
					// needUpdate is cleared, the thread falls through to the wait below.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.tgjiaoshi.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);

						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Inside the thread, this is the thread object, the same monitor the other
					// methods lock before notify; the isLooper check keeps it from waiting again
					// once onDestroy has cleared the flag.
					synchronized (this) {
						try {
							if (isLooper)
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.tgjiaoshi.tiku.action.PAUSE");
		filter.addAction("com.solvito.tgjiaoshi.tiku.action.STOP");
		filter.addAction("com.solvito.tgjiaoshi.tiku.action.PLAY");
		filter.addAction("com.solvito.tgjiaoshi.tiku.action.SEEKTO");
		filter.addAction("com.solvito.tgjiaoshi.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.tgjiaoshi.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.tgjiaoshi.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter,
				"com.solvito.custom.permission", null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before the notify so the woken thread leaves both loops instead of
		// waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	public void play(boolean newMedia) {
		// Resuming a paused track keeps its position; every other case reloads currentPath from
		// the start.
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				// An empty path returns here after the reset, leaving isPause and the worker
				// thread as they were.
				if (currentPath.equals("")) {
					return;
				}
				bufferedPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Remote sources prepare in the background and start in onPrepared; local files
				// are prepared and started here.
				if (currentPath.contains("http:") || currentPath.contains("https:")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// A source that fails to load reports playState 4, as a player error does.
				Intent broadcast = new Intent(
						"com.solvito.tgjiaoshi.tiku.action.PLAY_STATE");
				broadcast.putExtra("playState", 4);
				sendBroadcast(broadcast);
			}

		}
		// If the player is still preparing, the woken thread finds it not playing and waits again
		// until onPrepared notifies it.
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		// Only a playing player is paused, so isPause never marks a stopped or idle player.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		// Clearing isPause makes the next PLAY reload the source rather than resume it.
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Seeks are limited to the buffered part. For example, with totalDuration 200000 and 50%
		// buffered, bufferedEnd is 100000. For an analysis clip with startMills 30000, length is
		// 230000 and bufferedEnd is 115000. Local files may seek anywhere below length.
		// Out-of-range times are ignored.
		int bufferedEnd = totalDuration * bufferedPercent / 100;
		int length = totalDuration;
		if (isFromAnaly) {
			bufferedEnd = (totalDuration + startMills) * bufferedPercent / 100;
			length = totalDuration + startMills;
		}
		// The substring test matches both http and https sources.
		if (!currentPath.contains("http")) {
			bufferedEnd = length;
		}
		if (time >= 0 && time < length) {
			if (time < bufferedEnd) {
				player.seekTo(time);
				// A seek made while paused also resumes playback and wakes the progress thread.
				if (isPause) {
					player.start();
					isPause = false;
					synchronized (workThread) {
						try {
							workThread.notify();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.tgjiaoshi.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true, so a PLAY intent without it loads newmediapath as a
				// new source.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia) {
					player.reset();
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					// For other media, totalDuration keeps its previous value until onPrepared
					// reads the new one.
					if (isFromAnaly) {
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			} else if ("com.solvito.tgjiaoshi.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.tgjiaoshi.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.tgjiaoshi.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.tgjiaoshi.tiku.action.PLAY_STOP_SERVICE"
					.equals(action)) {
				// Progress updates stop before stopSelf, which leads to onDestroy ending the
				// worker thread.
				needUpdate = false;
				stopSelf();
			}
		}

	}
}

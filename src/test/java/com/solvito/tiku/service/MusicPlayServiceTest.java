/*
 * Runs MusicPlayService under Robolectric and sends it commands as broadcasts. It checks the
 * service's private MediaPlayer through ShadowMediaPlayer, as well as the PLAY_STATE,
 * PLAY_UPDATE_PROGRESS and CURRENT_MUSIC_CHANGED broadcasts the service sends back. Main-looper
 * time is fake and is advanced with idle or idleFor. Progress, however, comes from the service's
 * own thread and is awaited in real time.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String ACTION = "com.solvito.tgjiaoshi.tiku.action.";
    private static final String LOCAL = "/sdcard/a.mp3";
    private static final String REMOTE = "http://127.0.0.1/b.mp3";
    private static final String SECURE = "https://127.0.0.1/c.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicPlayService> controller;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // Each MediaInfo gives a 200000 ms duration and a preparation delay: 0 ms here and 500 ms
        // for the two streams. That is why the stream tests idle 500 ms before the player plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(200000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(200000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(200000, 500));
        controller = Robolectric.buildService(MusicPlayService.class).create();
        // Read once, so the tests rely on the service keeping this same player across every
        // command.
        player = ReflectionHelpers.getField(controller.get(), "player");
    }

    /**
     * Extras come as name, value pairs. The value's type picks the putExtra overload, and anything
     * that is not a String or Boolean is cast to Integer.
     */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra((String) extras[i], (String) value);
            else if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
            else intent.putExtra((String) extras[i], (Integer) value);
        }
        app.sendBroadcast(intent, "com.solvito.custom.permission");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action) {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> (ACTION + action).equals(i.getAction())).collect(Collectors.toList());
    }

    private void buffered(int percent) {
        MediaPlayer.OnBufferingUpdateListener listener =
                ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitProgress() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (sent("PLAY_UPDATE_PROGRESS").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void playsLocalAtOnceAndRemoteWhenPrepared() {
        send("PLAY", "newmediapath", LOCAL);
        assertTrue(player.isPlaying());
        Intent state = sent("PLAY_STATE").get(0);
        // Local media prepare synchronously and play at once, reporting playState 1 with the
        // 200000 ms duration.
        assertEquals(1, state.getIntExtra("playState", 0));
        assertEquals(200000, state.getIntExtra("playduration", 0));

        send("PLAY", "newmediapath", REMOTE);
        // A stream is prepared asynchronously, so it plays only once 500 ms of looper time have
        // passed.
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(player.isPlaying());
        assertEquals(2, sent("PLAY_STATE").size());

        send("PLAY", "newmediapath", SECURE);
        assertFalse("an https stream is prepared asynchronously too", player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(player.isPlaying());
        assertEquals(3, sent("PLAY_STATE").size());
    }

    @Test
    public void analysisClipStartsAtItsOffsetWithoutDuration() {
        // An analysis clip starts at playstartmills, here 30000 ms into the track, and its state
        // carries no playduration.
        send("PLAY", "newmediapath", LOCAL, "fromanaly", true, "playduration", 60000,
                "playstartmills", 30000);
        assertTrue(player.isPlaying());
        assertEquals(30000, player.getCurrentPosition());
        assertFalse(sent("PLAY_STATE").get(0).hasExtra("playduration"));
    }

    @Test
    public void pauseThenPlayResumesTheSameTrackAndStopStops() {
        send("PLAY", "newmediapath", LOCAL);
        send("SEEKTO", "currentProgress", 50000);
        send("PAUSE");
        assertEquals(State.PAUSED, shadowOf(player).getState());
        // newmedia false resumes the paused track at 50000 ms instead of loading it again.
        send("PLAY", "newmedia", false);
        assertTrue(player.isPlaying());
        assertEquals(50000, player.getCurrentPosition());
        send("STOP");
        assertEquals(State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seeksOnlyInsideTheBufferedOrLocalLength() {
        send("PLAY", "newmediapath", REMOTE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // 50% of the 200000 ms stream is 100000 ms buffered. A seek to 150000 lies past that and
        // is ignored, while 90000 lies inside and is taken.
        buffered(50);
        send("SEEKTO", "currentProgress", 150000);
        assertEquals(0, player.getCurrentPosition());
        send("SEEKTO", "currentProgress", 90000);
        assertEquals(90000, player.getCurrentPosition());

        send("PLAY", "newmediapath", LOCAL);
        send("PAUSE");
        // A local file is seekable over its whole length, but 200000, equal to the duration, is
        // refused while 199000 is accepted.
        send("SEEKTO", "currentProgress", 200000);
        assertEquals(0, player.getCurrentPosition());
        send("SEEKTO", "currentProgress", 199000);
        assertEquals(199000, player.getCurrentPosition());
        assertTrue("a seek while paused resumes", player.isPlaying());

        send("PLAY", "newmediapath", LOCAL, "fromanaly", true, "playduration", 60000,
                "playstartmills", 30000);
        // 89000 lies inside the clip, which runs from 30000 to 30000 + 60000 = 90000 ms, and is
        // accepted.
        send("SEEKTO", "currentProgress", 89000);
        assertEquals(89000, player.getCurrentPosition());
    }

    @Test
    public void reportsProgressAndBuffering() throws Exception {
        send("PLAY", "newmediapath", LOCAL);
        awaitProgress();
        assertTrue(sent("PLAY_UPDATE_PROGRESS").get(0).hasExtra("currentProgress"));
        // The buffering percent is passed on as secondaryProgress.
        buffered(30);
        assertEquals(30, sent("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));
    }

    @Test
    public void endOfTrackAndErrorSendState4() {
        send("PLAY", "newmediapath", LOCAL);
        // 201 s of looper time runs past the 200 s track, so completion sends the second
        // PLAY_STATE, with playState 4.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(201));
        assertEquals(4, sent("PLAY_STATE").get(1).getIntExtra("playState", 0));
        send("PLAY", "newmediapath", LOCAL);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The replay added the third PLAY_STATE, so the error's playState 4 is the fourth one.
        assertEquals(4, sent("PLAY_STATE").get(3).getIntExtra("playState", 0));
    }

    @Test
    public void stopServiceStopsItselfAndReleases() throws Exception {
        send("PLAY", "newmediapath", LOCAL);
        awaitProgress();
        // PLAY_STOP_SERVICE makes the service stop itself. Destroying it then releases the player
        // to END and unregisters its receivers.
        send("PLAY_STOP_SERVICE");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertEquals(State.END, shadowOf(player).getState());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
        // The progress thread must end on destroy even though playback was running; join waits at
        // most 3 s for it.
        worker.join(3000);
        assertFalse("destroyed while playing, the progress worker ends", worker.isAlive());
    }

    @Test
    public void emptyPathLeavesThePlayerReset() {
        send("PLAY", "newmediapath", LOCAL);
        send("PLAY", "newmediapath", "");
        // An empty path resets the player and gives it no new source, which leaves it IDLE.
        assertEquals(State.IDLE, shadowOf(player).getState());
    }
}

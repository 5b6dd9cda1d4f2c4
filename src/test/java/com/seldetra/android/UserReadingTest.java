/*
 * Records, plays back and uploads a user's own reading on a story screen, under Robolectric.
 * `field` reads the fragment's private recorder by reflection. A create listener collects every
 * MediaPlayer the screen makes, and the Telephony shadow fakes a ringing call. The upload goes to
 * StoryServer, and the test reads the server's answer from the posted notification, then compares
 * the stored file with the bytes it wrote.
 */
package com.seldetra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UserReadingTest
{
	/**
	 * Looks the name up on StoryFragment itself, so `owner` must be a StoryFragment and the field
	 * must be declared there, not inherited; `setAccessible` lets a private field be read.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field field = StoryFragment.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void recordPlayBackAndUploadYourOwnReading() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoryActivity story = StoryScreenTest.tapTitle(main, 0).get();
		StoryFragment fragment = (StoryFragment)story.getFragmentManager().findFragmentById(R.id.content_frag);
		// The recording is expected at a fixed name in the app's files directory.
		String recording = new File(story.getFilesDir(), "User_Audio_Content.3gp").getAbsolutePath();

		story.findViewById(R.id.FIABA_user_record).performClick();
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder)field(fragment, "mRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(recording, recorder.getOutputPath());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
		// A second click on the same button stops the recording and releases the recorder.
		story.findViewById(R.id.FIABA_user_record).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

		// Play back, stop; play again, and a ringing call stops it.
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Gives the shadow player a length of 3000 ms for the recording's path, so it can accept
		// that file as a source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Players are kept in creation order: index 0 is the first playback and index 1 the one
		// stopped by the call.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		View play = story.findViewById(R.id.FIABA_user_play);
		play.performClick();
		assertEquals(DataSource.toDataSource(recording), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
		// Clicking play while playing stops playback and releases the player, which leaves it in
		// END.
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		play.performClick();
		// A ringing call alone must end the second playback, with no click.
		shadowOf((TelephonyManager)story.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

		// Upload: the button is off until the server has answered in a notification.
		byte[] voice = { 35, 33, 65, 77, 82, 10, 1, 2, 3 };
		// These bytes are written over the recording so that the uploaded file can be compared
		// byte for byte.
		Files.write(new File(recording).toPath(), voice);
		StoryServer.ensureRunning();
		View upload = story.findViewById(R.id.FIABA_user_upload);
		upload.performClick();
		// The button stays off until the answer arrives, and waiting for it to come back on is how
		// the test knows the upload finished.
		assertFalse(upload.isEnabled());
		EndlessListTest.idleUntil(upload::isEnabled);
		List<Notification> notes = shadowOf((NotificationManager)story.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		String answer = notes.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(answer, answer.startsWith("Reading received: ") && answer.endsWith("_209_nd.3gp"));
		// The stored file's name is the part of the notification text after the prefix.
		File stored = new File(StoryServer.UPLOADS, answer.substring("Reading received: ".length()));
		assertArrayEquals(voice, Files.readAllBytes(stored.toPath()));
	}
}

/*
 * Opens the story that holds one link of each kind and checks that its body splits into text views
 * and player rows. A streamed link plays in a MediaPlayer, while an mp3 link and a YouTube link
 * open in another app. The mp3 row can also download a local copy and delete it again. The clicks
 * show each play button's id as 1000000 plus the row index, and the mp3 row's download button as
 * 2000001. One test rewrites the story text to check how links are cut out, and another turns the
 * network off.
 */
package com.seldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaRowsTest
{
	private static final String SOUNDCLOUD = "https://soundcloud.com/story-reader/three-voices-song";
	private static final String MP3 = "https://dl.dropbox.com/s/tvoices2/three-voices-reading.mp3";
	private static final String YOUTUBE = "https://www.youtube.com/watch?v=Zx9Yw8Vu7Ts";

	/** Opens "The Three Voices", fifth in All, whose text holds one link of each kind. */
	private static StoryActivity openThreeVoices()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Taps row 4 of All and builds the StoryActivity from the intent it starts.
		return StoryScreenTest.tapTitle(main, 4).get();
	}

	@Test
	public void eachLinkBecomesAPlayerRowThatPlaysOrDownloadsIt()
	{
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The shadow player needs media info for the data source before it can prepare and play
		// it: here 60 s long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUNDCLOUD), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Records every player created, so the test can check that pausing and resuming keep to
		// one player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		StoryActivity story = openThreeVoices();

		// Text, row, text, row, text, row, text.
		LinearLayout body = (LinearLayout)story.findViewById(R.id.FIABA_body_layout);
		assertEquals(7, body.getChildCount());
		String[] texts = { "First it is sung:", "Then it is read aloud:", "And last it is played by puppets:", "Which one did you like best?" };
		for (int i = 0; i < texts.length; i++)
		{
			// The even children, 0, 2, 4 and 6, are the text views. Each must hold its text and no
			// trace of a link.
			String html = shadowOf((WebView)body.getChildAt(2 * i)).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains(texts[i]));
			assertFalse(html, html.contains("soundcloud") || html.contains(".mp3") || html.contains("watch?v"));
		}

		// Row 2, the YouTube link, opens in a viewer app.
		story.findViewById(1000002).performClick();
		Intent youtube = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals(Uri.parse(YOUTUBE), youtube.getData());

		// With no local copy yet, row 1 opens the remote mp3 as audio.
		story.findViewById(1000001).performClick();
		Intent remote = shadowOf(story).getNextStartedActivity();
		assertEquals(Uri.parse(MP3), remote.getData());
		assertEquals("audio/*", remote.getType());

		View download = story.findViewById(2000001);
		TextView label = (TextView)((View)download.getParent()).findViewById(R.id.FIABA_download_multimedia_label);
		download.performClick();
		// The click queues a download of the mp3 with the download manager.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager)story.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
		assertEquals(Uri.parse(MP3), request.getUri());
		File copy = new File(request.getDestination().getPath());
		// The file name carries the story id, 26, and the row index, 1.
		assertEquals("audio_26_1.mp3", copy.getName());
		// The label turns to Delete as soon as the download is requested.
		assertEquals("Delete", label.getText().toString());
		// The download finishes: play now opens the local copy, and delete removes it.
		assertTrue(copy.getParentFile().isDirectory() || copy.getParentFile().mkdirs());
		// The test creates the file itself, so that the row finds a local copy.
		try { assertTrue(copy.createNewFile()); } catch (java.io.IOException e) { throw new AssertionError(e); }
		story.findViewById(1000001).performClick();
		assertEquals(Uri.fromFile(copy), shadowOf(story).getNextStartedActivity().getData());
		download.performClick();
		// A second click on the same button deletes the copy and restores the label.
		assertFalse(copy.exists());
		assertEquals("Download", label.getText().toString());

		View play = story.findViewById(1000000);
		play.performClick();
		// Runs pending main-thread work before the player is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(SOUNDCLOUD), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());
		// The second click pauses and the third resumes the same player; no second one is created.
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
		play.performClick();
		assertTrue(players.get(0).isPlaying());
		assertEquals(1, players.size());
	}

	@Test
	public void eachPassCutsTheFirstLinkAndAnMp3LinkEndsAfterItself()
	{
		// Edits the stored story before the screen opens it. The adapter is closed again before
		// the screen opens its own.
		DatabaseAdapter db = new DatabaseAdapter(org.robolectric.RuntimeEnvironment.getApplication()).open();
		db.updateFiaba(26, "The Three Voices", "Seen: " + YOUTUBE + " Sung: {soundcloud}" + SOUNDCLOUD + "{/soundcloud} Read, as song.mp3: "
			+ MP3 + " Words: https://dl.dropbox.com/s/tvoices2/words.txt The end.");
		db.close();
		StoryActivity story = openThreeVoices();

		LinearLayout body = (LinearLayout)story.findViewById(R.id.FIABA_body_layout);
		// Five texts and four rows. Each link is cut out in turn, the .txt link too. The mp3 link
		// ends at its .mp3, so the words after it stay text, while "song.mp3" with no link in
		// front stays in the text.
		assertEquals(9, body.getChildCount());
		String[] texts = { "Seen:", "Sung:", "Read, as song.mp3:", "Words:", "The end." };
		for (int i = 0; i < texts.length; i++)
		{
			String html = shadowOf((WebView)body.getChildAt(2 * i)).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains(texts[i]) && !html.contains("https://"));
		}
		// With the YouTube link now first, row 0 opens it and row 2 opens the mp3.
		story.findViewById(1000000).performClick();
		assertEquals(Uri.parse(YOUTUBE), shadowOf(story).getNextStartedActivity().getData());
		story.findViewById(1000002).performClick();
		assertEquals(Uri.parse(MP3), shadowOf(story).getNextStartedActivity().getData());
	}

	@Test
	public void offlineWithNoCopyARowHidesItsButtonsAndSaysSo()
	{
		StoryScreenTest.goOffline(org.robolectric.RuntimeEnvironment.getApplication());
		StoryActivity story = openThreeVoices();
		for (int id : new int[] { 1000001, 2000001 })
			assertEquals(View.GONE, story.findViewById(id).getVisibility());
		TextView label = (TextView)((View)story.findViewById(2000001).getParent()).findViewById(R.id.FIABA_download_multimedia_label);
		assertEquals("No connection", label.getText().toString());
	}
}

/*
 * Opens stories from the main list and checks what the story screen shows and what its items do.
 * tapTitle clicks a list row and builds StoryActivity from the intent MainActivity started for a
 * result. goOffline clears every network the shadow ConnectivityManager reports. shownHtml reads
 * the HTML last loaded into the story's web view. All three are shared with the other tests. The
 * tests cover the body and news flag, text size, share and help, the favourites round trip, and
 * images online and offline.
 */
package com.seldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class StoryScreenTest
{
	/** Taps row position of the shown list and returns the StoryActivity that it starts. */
	static ActivityController<StoryActivity> tapTitle(MainActivity activity, int position)
	{
		ListView list = ((TitlesFragment)activity.getFragmentManager().findFragmentById(R.id.titles_frag)).getListView();
		// performItemClick needs a row view, so it comes from the adapter, with the position given
		// as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Without the story pane, MainActivity starts StoryActivity for a result, with category
		// and position in the intent.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(StoryActivity.class, started).setup();
	}

	/** Turns every network off, as Story.hasConnection reads them. */
	static void goOffline(Context context)
	{
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setActiveNetworkInfo(null);
		// Confirms that Story.hasConnection now sees no network.
		assertFalse(Story.hasConnection(context));
	}

	static String shownHtml(Activity activity)
	{
		WebView body = (WebView)activity.findViewById(R.id.FIABA_BODY);
		return shadowOf(body).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void tappingATitleShowsTheStoryAndClearsItsNewsFlag()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoryActivity story = tapTitle(main, 0).get();

		String html = shownHtml(story);
		// The body opens with the title in H2 and the author in EM.
		assertTrue(html, html.contains("<H2>The Last Chestnut</H2><EM>Paolo Serra</EM>"));
		assertTrue(html.contains("kept the last chestnut of autumn"));
		// The light theme's page background.
		assertTrue(html.contains("bgcolor='#fdf8ec'"));
		assertTrue(story.findViewById(R.id.adView_story) instanceof com.google.android.gms.ads.AdView);
		DatabaseAdapter db = new DatabaseAdapter(story).openReadOnly();
		// Opening the story sets its news flag, column 9, to 0 in the database.
		assertEquals("0", db.fetchFiaba(Story.getCategory(0).getEntry(0).getStoryid()).getString(9));
		db.close();

		shadowOf(story).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(story).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Home starts MainActivity with CLEAR_TOP, so the existing list comes back instead of a
		// new one on top of the stack.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void storyItemsCycleTheTextSizeShareTheLinkAndOpenHelp()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoryActivity story = tapTitle(main, 0).get();
		WebView body = (WebView)story.findViewById(R.id.FIABA_BODY);
		// Each click moves the zoom one step from 100: three clicks give 150, 200, then 100 again.
		for (int zoom : new int[] { 150, 200, 100 })
		{
			shadowOf(story).clickMenuItem(R.id.menu_char);
			assertEquals(zoom, body.getSettings().getTextZoom());
		}

		shadowOf(story).clickMenuItem(R.id.menu_share);
		Intent send = shadowOf(story).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text quotes the title and adds a link that carries an id.
		assertEquals("Read \"The Last Chestnut\" at http://localhost:18089/android/link.php?id=209", send.getStringExtra(Intent.EXTRA_TEXT));

		// Help goes through MainActivity's fallback to StoryActivity.onStoryItemSelected.
		shadowOf(main).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertTrue(helpActivity.findViewById(android.R.id.content).isShown());
	}

	@Test
	public void favouritingAStoryAddsItToTheFavouritesTabAndUnfavouritingTheLastRemovesTheTab()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<StoryActivity> story = tapTitle(main, 0);
		shadowOf(story.get()).clickMenuItem(R.id.menu_favourite);
		story.pause().stop().destroy();
		// Favouriting sets RESULT_OK, which reaches MainActivity once the screen is finished.
		assertEquals(Activity.RESULT_OK, shadowOf(story.get()).getResultCode());
		shadowOf(main).receiveResult(story.getIntent(), Activity.RESULT_OK, null);
		// Delivering the result makes MainActivity refresh its tabs, which adds Favourites as the
		// fourth tab.
		assertEquals("Favourites", main.getActionBar().getTabAt(3).getText());
		main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
		// The favourite already in the bundled data, plus the one just added.
		assertEquals(2, StartTest.shownRows(main).size());

		// Unfavourite both, from the Favourites tab.
		for (int i = 0; i < 2; i++)
		{
			// Each pass reopens Favourites and taps its first row, since the list shrinks after
			// every removal.
			main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
			story = tapTitle(main, 0);
			shadowOf(story.get()).clickMenuItem(R.id.menu_favourite);
			// Here the result is delivered without finishing the story screen, which is enough for
			// the refresh.
			shadowOf(main).receiveResult(story.getIntent(), Activity.RESULT_OK, null);
		}
		// With no favourite left, both the tab and its section go, leaving three tabs.
		assertEquals(3, main.getActionBar().getTabCount());
		assertFalse(Story.getCategoryByText(R.string.section_favourite, main) > -1);
		// The shown story's section is gone; turned, the screen still shows it and acts on it.
		story.recreate();
		shadowOf(story.get()).clickMenuItem(R.id.menu_favourite);
		// Favouriting again brings section 3 back, and its first entry is the story still shown.
		assertTrue(shownHtml(story.get()).contains("<H2>" + Story.getCategory(3).getEntry(0).getTitle() + "</H2>"));
	}

	@Test
	public void storyImagesBecomeAbsoluteOnlineAndAreDroppedOffline()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// "The Lantern Keeper", the last of All, holds an images/stories/ image.
		Intent lantern = new Intent(main, StoryActivity.class).putExtra("category", 0).putExtra("position", 29);
		String online = shownHtml(Robolectric.buildActivity(StoryActivity.class, lantern).setup().get());
		// Online, the relative image path becomes absolute on the site and is followed by two line
		// breaks.
		assertTrue(online, online.contains("<img src=\"http://localhost:18089/images/stories/lantern.png\" alt=\"A lantern\" style=\"\" /><br /><br />"));

		goOffline(main);
		String offline = shownHtml(Robolectric.buildActivity(StoryActivity.class, lantern).setup().get());
		// Offline, the image tag is dropped while the text around it stays.
		assertFalse(offline.contains("<img"));
		assertTrue(offline.contains("the children of the village carried the lantern"));
	}
}

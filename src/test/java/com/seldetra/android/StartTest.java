/*
 * Builds MainActivity through its whole start and reads the action bar tabs and the rows the title
 * list shows. shownRows, also used by other tests, skips rows whose adapter item is null and joins
 * each title and author with a dash. The second test hides the action bar and checks that the
 * list's layout settles with no top margin.
 */
package com.seldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity as a user opens it. Run alone (see README), it prints the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void firstScreenShowsTheSectionsAsTabsAndTheTitlesOfEach()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getActionBar();
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.add(bar.getTabAt(i).getText().toString());
		System.out.println("Tabs: " + String.join(" | ", tabs));
		List<String> rows = shownRows(activity);
		for (String row : rows)
			System.out.println("  " + row);

		assertEquals(List.of("All", "Classics", "Multimedia", "Favourites"), tabs);
		// All shows 25 of its 30 stories at first; the rest arrive as the list loads more.
		assertEquals(25, rows.size());
		assertEquals("The Last Chestnut - Paolo Serra", rows.get(0));

		// Selecting Classics fills the list with that section's six stories.
		bar.selectTab(bar.getTabAt(1));
		assertEquals("The Lion and the Mouse, Retold - Retold by Ada Quill", shownRows(activity).get(0));
		assertEquals(6, shownRows(activity).size());
	}

	@Test
	public void withTheActionBarHiddenTheListMovesToTheTopAndSettles()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = ((TitlesFragment)activity.getFragmentManager().findFragmentById(R.id.titles_frag)).getListView();
		// An array, so that the listener's lambda can count the layout passes.
		int[] passes = { 0 };
		// Showing the bar again ends an endless relayout, so that the test ends either way.
		list.getViewTreeObserver().addOnGlobalLayoutListener(() -> { if (++passes[0] > 10) activity.getActionBar().show(); });
		activity.getActionBar().hide();
		// One second of looper time. Ten passes or fewer mean the layout settled, with the top
		// margin back at 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(passes[0] <= 10);
		assertEquals(0, ((FrameLayout.LayoutParams)list.getLayoutParams()).topMargin);
	}

	/** The title and author of each story row in the list, as shown. */
	static List<String> shownRows(MainActivity activity)
	{
		TitlesFragment titles = (TitlesFragment)activity.getFragmentManager().findFragmentById(R.id.titles_frag);
		ListAdapter adapter = titles.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// A null item marks a row with no story, such as the loading row at the end of a page.
			if (adapter.getItem(i) == null)
				continue;
			// Each row is built anew from the adapter with no recycled view, so rows off screen
			// are read too.
			View row = adapter.getView(i, null, titles.getListView());
			rows.add(((TextView)row.findViewById(R.id.list_title)).getText() + " - " + ((TextView)row.findViewById(R.id.list_author)).getText());
		}
		return rows;
	}
}

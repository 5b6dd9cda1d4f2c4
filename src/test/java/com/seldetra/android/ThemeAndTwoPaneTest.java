/*
 * Checks the theme item and the two-pane layout. The theme test restarts MainActivity from the
 * intent the item starts, then checks the list icons, the title contrast and the story colours in
 * the dark theme. The two-pane test runs on a large landscape screen, where the story shows beside
 * the titles and the story items act on it.
 */
package com.seldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ThemeAndTwoPaneTest
{
	@Test
	public void theThemeItemRestartsTheListInTheOtherThemeAndStoriesFollowIt()
	{
		MainActivity light = Robolectric.buildActivity(MainActivity.class).setup().get();
		// List entries carry the light icon before the switch and the dark one after it.
		assertEquals(R.drawable.list_text_light, Story.getCategory(0).getEntry(0).getImage());
		shadowOf(light).clickMenuItem(R.id.menu_toggleTheme);
		// The item finishes this screen and starts a new one with the other theme in the extra.
		assertTrue(light.isFinishing());
		Intent restart = shadowOf(light).getNextStartedActivity();

		MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(R.drawable.list_text_dark, Story.getCategory(0).getEntry(0).getImage());
		ListView list = ((TitlesFragment)dark.getFragmentManager().findFragmentById(R.id.titles_frag)).getListView();
		int title = ((TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.list_title)).getCurrentTextColor();
		TypedValue background = new TypedValue();
		dark.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// The contrast ratio, (brighter luminance + 0.05) / (darker luminance + 0.05), must reach
		// 4.5. The title sits as the brighter colour on the dark background.
		assertTrue((Color.luminance(title) + 0.05) / (Color.luminance(background.data) + 0.05) >= 4.5);
		StoryActivity story = StoryScreenTest.tapTitle(dark, 0).get();
		String html = StoryScreenTest.shownHtml(story);
		// The story screen follows the theme passed on in the intent.
		assertTrue(html, html.contains("bgcolor='#1c1f24'") && html.contains("color:#e8e4dc"));

		shadowOf(dark).clickMenuItem(R.id.menu_toggleTheme);
		// From the dark theme, the item asks for the light one.
		assertEquals(R.style.StoryTheme, shadowOf(dark).getNextStartedActivity().getIntExtra("theme", 0));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void onALargeLandscapeScreenTheStoryShowsBesideTheTitles()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment titles = main.getFragmentManager().findFragmentById(R.id.titles_frag);
		ListView list = ((TitlesFragment)titles).getListView();
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// With the story pane present, onItemSelected shows the story there and starts no
		// activity.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertTrue(StoryScreenTest.shownHtml(main).contains("<H2>The Well of Echoes</H2>"));
		// The tapped row stays checked.
		assertEquals(2, list.getCheckedItemPosition());

		shadowOf(main).clickMenuItem(R.id.menu_toggleTitles);
		// The toggle only commits a transaction, so pending transactions are run before isHidden
		// is read.
		main.getFragmentManager().executePendingTransactions();
		assertTrue(titles.isHidden());
		shadowOf(main).clickMenuItem(R.id.menu_toggleTitles);
		main.getFragmentManager().executePendingTransactions();
		assertFalse(titles.isHidden());

		// In two-pane mode the favourite item acts on the story shown, the one from row 2, and
		// MainActivity refreshes the tabs itself.
		shadowOf(main).clickMenuItem(R.id.menu_favourite);
		int favourites = Story.getTabByText(main.getActionBar(), R.string.tab_favourite, main);
		main.getActionBar().selectTab(main.getActionBar().getTabAt(favourites));
		// The bundled favourite plus the one just added.
		assertEquals(2, StartTest.shownRows(main).size());
		assertTrue(StartTest.shownRows(main).contains("The Well of Echoes - Tomas Reed"));
	}
}

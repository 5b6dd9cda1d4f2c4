/*
 * Runs the update menu item under Robolectric and checks the stories kept in Story's static
 * categories. `update` clicks the item, then waits until `Story.isUpdating` is false. The first
 * test needs StoryServer running and checks the lists, the shown rows and the database. The second
 * test goes offline and expects a dialog and an unchanged list.
 */
package com.seldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	/**
	 * Reads the titles of category `category` at call time, so it gives the list as it stood after
	 * the last finished update.
	 */
	private static List<String> titles(int category)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < Story.getCategory(category).getEntryCount(); i++)
			titles.add(Story.getCategory(category).getEntry(i).getTitle());
		return titles;
	}

	private static void update(MainActivity main)
	{
		shadowOf(main).clickMenuItem(R.id.menu_update);
		// The update ends after the click returns, so reading the lists before `Story.isUpdating`
		// clears would see the old entries.
		EndlessListTest.idleUntil(() -> !Story.isUpdating);
	}

	@Test
	public void theUpdateItemAddsTheServersNewStoriesAndReplacesAResentOne() throws Exception
	{
		StoryServer.ensureRunning();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		update(main);

		List<String> all = titles(0);
		// Category 0 holds every story: 30 before any update (as the offline test shows) and 33
		// after this one.
		assertEquals(33, all.size());
		assertEquals(List.of("The Humming Bridge - Tomas Reed", "The Crow and the Pitcher, Retold - Retold by Ada Quill", "The Lighthouse Cat - Mira Holt"),
			StartTest.shownRows(main).subList(0, 3));
		assertTrue(titles(1).contains("The Crow and the Pitcher, Retold"));
		assertTrue(titles(2).contains("The Humming Bridge"));
		assertFalse(all.contains("The Forgotten Gate"));
		// The resent story is present once, so the update replaced it rather than adding a second
		// copy.
		assertEquals(all.indexOf("The Stubborn Kettle"), all.lastIndexOf("The Stubborn Kettle"));
		// The story id links the list entry to its database row; column 3 of that row must hold
		// the resent text.
		int kettle = Story.getCategory(0).getEntry(all.indexOf("The Stubborn Kettle")).getStoryid();
		DatabaseAdapter db = new DatabaseAdapter(main).openReadOnly();
		assertTrue(db.fetchFiaba(kettle).getString(3).contains("told it about the stars"));
		db.close();

		update(main);
		// A second update against the same server leaves the count at 33, so stories already held
		// are not added again.
		assertEquals(33, titles(0).size());
	}

	@Test
	public void withoutAConnectionTheUpdateItemSaysSoAndChangesNothing() throws Exception
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StoryScreenTest.goOffline(main);
		update(main);
		StoryAlertDialog alert = (StoryAlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		// The tag shows that the dialog is the update's own no-connection alert.
		assertEquals("update", alert.getTag());
		assertTrue(alert.isShowing());
		assertEquals(30, titles(0).size());
	}
}

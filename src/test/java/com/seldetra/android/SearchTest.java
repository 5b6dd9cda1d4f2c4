/*
 * Drives MainActivity's search item as a user would. search opens the prompt, types the text,
 * presses OK and runs the main looper. The single test follows one sequence: a Search tab appears,
 * a second search replaces it, one match opens the story, and no match removes the tab.
 */
package com.seldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	private static void search(MainActivity main, String text)
	{
		shadowOf(main).clickMenuItem(R.id.menu_search);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(prompt).getView()).setText(text);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the OK click before the test reads the tabs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theSearchItemFillsASearchTabOpensASingleMatchOrSaysThereIsNone()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = main.getActionBar();

		search(main, "Lena");
		// The text is kept in the application's gSearch. The five matches fill a fifth tab,
		// Search, which is selected.
		assertEquals("Lena", ((StoryApplication)main.getApplication()).gSearch);
		assertEquals(5, bar.getTabCount());
		assertEquals("Search", bar.getSelectedTab().getText());
		assertEquals(5, StartTest.shownRows(main).size());

		// A second search replaces the tab.
		search(main, "retold");
		// Still five tabs, now showing the six retold stories, not a sixth tab.
		assertEquals(5, bar.getTabCount());
		assertEquals("Search", bar.getSelectedTab().getText());
		assertEquals(6, StartTest.shownRows(main).size());
		assertTrue(StartTest.shownRows(main).get(0).endsWith("Retold by Ada Quill"));

		search(main, "chestnut");
		// One match selects no tab and opens that story in StoryActivity, from All, at the story's
		// position there.
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(StoryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(0, opened.getIntExtra("category", -1));
		assertEquals("The Last Chestnut", Story.getCategory(0).getEntry(opened.getIntExtra("position", -1)).getTitle());

		search(main, "zebra");
		// No match shows the alert tagged search and removes the Search tab, leaving four.
		assertEquals("search", ((StoryAlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getTag());
		assertEquals(4, bar.getTabCount());
		assertEquals(-1, Story.getTabByText(bar, R.string.tab_search, main));
	}
}

/*
 * Each test gets its own DatabaseAdapter, opened before it runs and closed after it. The tests
 * read sections, titles, search, single stories, maxima and authors, then check writes and deletes
 * against the counts that follow. One test removes the database file so that copying the bundled
 * asset fails, and another runs the web update against the server that StoryServer starts.
 */
package com.seldetra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DatabaseAdapter's public calls on the bundled database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest
{
	/**
	 * Set before each test. The copy-failure test replaces it, so that close still finds an open
	 * adapter to close.
	 */
	private DatabaseAdapter db;

	@Before
	public void openTheBundledDatabase()
	{
		db = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close()
	{
		db.close();
	}

	/**
	 * Reads the row count, then closes the cursor, so no query checked through count leaves a
	 * cursor open.
	 */
	private static int count(Cursor cursor)
	{
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void readsTheBundledStoriesBySectionTitleSearchAndId()
	{
		assertEquals(30, count(db.fetchAllFiaba()));
		// Section 0 returns every story, the same 30 as fetchAllFiaba.
		assertEquals(30, count(db.fetchAllFiabaSection(0)));
		assertEquals(6, count(db.fetchAllFiabaSection(7)));
		assertEquals(1, count(db.fetchAllFiabaSection(-1)));
		// Section -2 is the multimedia set: the last test adds an audio story and a video story,
		// and its count grows from 4 to 6.
		assertEquals(4, count(db.fetchAllFiabaSection(-2)));
		// The string form, with a null second argument, gives the same 6 rows as section 7.
		assertEquals(6, count(db.fetchFiaba("7", null)));
		assertEquals(6, count(db.fetchAllFiabaTitle("retold")));
		assertEquals(5, count(db.fetchAllFiabaCerca("Lena Brook")));
		// Title or author, and an empty text matches every story.
		assertEquals(3, count(db.fetchAllFiabaCerca("Mouse")));
		// No new text is needed to make the empty search match all 30 stories.
		assertEquals(30, count(db.fetchAllFiabaCerca("")));

		Cursor story = db.fetchFiaba(1);
		assertEquals("The Lantern Keeper", story.getString(2));
		assertTrue(story.getString(3).contains("images/stories/"));
		story.close();
		assertEquals(0, count(db.fetchFiaba(999)));

		// maxFiaba gives the highest original id in a section, and 0 for a section with no
		// stories, as for section 5 here.
		assertEquals(706, db.maxFiaba(7));
		assertEquals(0, db.maxFiaba(5));
		// The day part of the newest date. In the last test, the later of a new story's two dates
		// moves it forward.
		assertEquals("2025-08-03", db.maxFiabaDate());
		// The order of getAuthors is not asserted, so the names are sorted before they are
		// compared.
		String[] authors = db.getAuthors();
		Arrays.sort(authors);
		assertArrayEquals(new String[] { "Ines Varga", "Lena Brook", "Mira Holt", "Paolo Serra", "Retold by Ada Quill", "Tomas Reed" }, authors);
	}

	@Test
	public void writesFlagsUpdatesAndDeletes()
	{
		assertEquals(1, db.getFavourite(2));
		assertTrue(db.updateFavourite(2, 0));
		assertEquals(0, db.getFavourite(2));
		// Column 9 is the news flag, read back as text.
		assertTrue(db.updateNews(30, 0));
		assertEquals("0", db.fetchFiaba(30).getString(9));
		assertTrue(db.updateFiaba(3, "The Singing Kettle", "It sang."));
		assertEquals("The Singing Kettle", db.fetchFiaba(3).getString(2));

		assertTrue(db.deleteFiaba(3));
		// The second delete finds no row and answers false.
		assertFalse(db.deleteFiaba(3));
		assertTrue(db.deleteFiabaOriginalID(104));
		// deleteFiabaFrom removes the rows above the given original id in the section, so the
		// maximum falls from 706 to 705.
		assertTrue(db.deleteFiabaFrom(705, 7));
		assertEquals(705, db.maxFiaba(7));
		assertTrue(db.deleteFiabaFrom(900));
		assertEquals(0, db.maxFiaba(9));
		// The count falls from 30 to 25. Story 3, the row with original id 104 and the row with
		// original id 706 account for three, so deleteFiabaFrom(900) removed the other two and
		// left section 9 empty.
		assertEquals(25, count(db.fetchAllFiaba()));
	}

	@Test
	public void aFailedCopyOfTheBundledDatabaseIsToldAndTriedAgainOnTheNextOpen()
	{
		Context app = RuntimeEnvironment.getApplication();
		db.close();
		// With the file gone, the next open copies the bundled database again.
		app.deleteDatabase("data.sqlite");
		// The system's assets lack the bundled database.
		Resources system = new Resources(AssetManager.getSystem(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
		Context noAsset = new ContextWrapper(app) { @Override public Resources getResources() { return system; } };
		try
		{
			// Without the asset, open throws SQLException. fail catches an open that returns
			// instead.
			new DatabaseAdapter(noAsset).open();
			fail();
		}
		catch (SQLException expected)
		{
		}
		// An open with the real resources copies the database again and reads all 30 stories.
		db = new DatabaseAdapter(app).open();
		assertEquals(30, count(db.fetchAllFiaba()));
	}

	@Test
	public void anUpdateLeavesTheCallersOpenAdapterUsable() throws Exception
	{
		// db_aggiornaWeb fetches from the local server, which ensureRunning starts unless
		// something already listens. Afterwards the adapter opened before the test still reads,
		// now with three more stories.
		StoryServer.ensureRunning();
		db.db_aggiornaWeb();
		assertEquals(33, count(db.fetchAllFiaba()));
	}

	@Test
	public void aNewStoryTakesItsMediaKindFromTheAudioAndVideoSections()
	{
		long text = db.createFiaba("Plain", "Words.", "1", "120", "A", "1", "2026-01-01 10:00:00", "2026-01-02 10:00:00", 1, 0, 0);
		long audio = db.createFiaba("Heard", "Sounds.", "8", "803", "A", "1", "2026-01-01 10:00:00", "2026-01-01 10:00:00", 1, 0, 0);
		long video = db.createFiaba("Seen", "Pictures.", "9", "903", "A", "1", "2026-01-01 10:00:00", "2026-01-01 10:00:00", 1, 0, 0);
		// Column 11 is the media kind: 0 for the plain section 1, 1 for section 8, 2 for section
		// 9.
		assertEquals("0", db.fetchFiaba(text).getString(11));
		assertEquals("1", db.fetchFiaba(audio).getString(11));
		assertEquals("2", db.fetchFiaba(video).getString(11));
		assertEquals(6, count(db.fetchAllFiabaSection(-2)));
		assertEquals("2026-01-02", db.maxFiabaDate());
	}
}

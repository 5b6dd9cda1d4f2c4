/*
 * Checks the paged title list. The first page of All holds 25 stories plus a loading row. Asking
 * the adapter for that row's view starts a load that appends the rest of the section, and a load
 * that finds nothing more drops the row. idleUntil lets such loads finish by sleeping and running
 * the main looper in turns.
 */
package com.seldetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndlessListTest
{
	@Test
	public void scrollingToTheEndShowsALoadingRowThenAppendsTheRestOfTheSection()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = ((TitlesFragment)activity.getFragmentManager().findFragmentById(R.id.titles_frag)).getListView();
		ListAdapter adapter = list.getAdapter();
		// 25 story rows plus the loading row make 26.
		assertEquals(26, adapter.getCount());

		View loading = adapter.getView(25, null, list);
		assertEquals(View.GONE, loading.findViewById(R.id.list_title).getVisibility());
		// 31 is all 30 stories plus the loading row, which stays until a load finds nothing left.
		idleUntil(() -> adapter.getCount() == 31);
		assertEquals(30, StartTest.shownRows(activity).size());
		assertEquals("The Lantern Keeper - Mira Holt", StartTest.shownRows(activity).get(29));

		// The section is all shown: the next load drops the loading row.
		adapter.getView(30, null, list);
		idleUntil(() -> adapter.getCount() == 30);
	}

	/** Runs the main looper while background work goes on, until the condition holds (5 s at most). */
	static void idleUntil(BooleanSupplier condition)
	{
		// At most 100 tries of 50 ms each. The final assert fails the test if the condition never
		// held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			try { Thread.sleep(50); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}

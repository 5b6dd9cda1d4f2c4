/*
 * Shows one story, addressed by a category index and a position within it in Story's section list,
 * both passed as intent extras. onCreate applies the theme before inflating the layout, passes the
 * pair to the content fragment and may load an ad. The options menu is trimmed to story actions,
 * and item handling goes through static helpers that the main screen's story pane calls too. The
 * theme and the scroll offset are saved and restored when the screen is recreated.
 */
package com.seldetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StoryActivity extends Activity
{
	private int mThemeId = 0;
	private int mCategory = 0;
	private int mPosition = 0;
	private Menu mMenu;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// When extras exist, their theme wins over the saved state.
			mThemeId = extras.getInt("theme");
		}
		else if (savedInstanceState != null)
		{
			mThemeId = savedInstanceState.getInt("theme");
		}

		// A theme id of 0 keeps the theme declared for the activity; setTheme must run before
		// setContentView so that the inflated views use it.
		if (mThemeId != 0)
		{
			setTheme(mThemeId);
		}

		setContentView(R.layout.story_activity);

		if (extras != null)
		{
			mCategory = extras.getInt("category");
			mPosition = extras.getInt("position");

			// The fragment is declared in the layout, so it already exists here; it is told which
			// story to show only when extras are present.
			StoryFragment aStoryFrag = (StoryFragment)getFragmentManager().findFragmentById(R.id.content_frag);
			aStoryFrag.updateContent(mCategory, mPosition);
		}
		
		// The ad view is loaded only when the resource flag is true; otherwise mAdView stays null.
		if (getResources().getBoolean(R.bool.advFlag))
		{
			mAdView = (AdView) findViewById(R.id.adView_story);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater aInflater = getMenuInflater();
		aInflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		// The prepared menu is kept because setFavourite later changes its favourite icon, and the
		// items removed here belong to the main screen.
		mMenu = menu;
		mMenu.removeItem(R.id.menu_update);
		mMenu.removeItem(R.id.menu_search);
		mMenu.removeItem(R.id.menu_toggleTitles);
		mMenu.removeItem(R.id.menu_toggleTheme);
		prepareFavouriteItem(this, mMenu, mCategory, mPosition);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the favourite item's icon for the story at this category and position; the main
	 * screen's story pane uses it too.
	 */
	static void prepareFavouriteItem(Activity aActivity, Menu aMenu, int aCategory, int aPosition)
	{
		DatabaseAdapter aDatabaseAdapter = new DatabaseAdapter(aActivity);
		aDatabaseAdapter.open();
		// A stored flag of 0 gives the "not favourite" icon, and any other value gives the
		// favourite icon; a null menu skips only the icon update.
		int preferito = aDatabaseAdapter.getFavourite(Story.getCategory(aCategory).getEntry(aPosition).getStoryid());
		aDatabaseAdapter.close();

		TypedValue outValue = new TypedValue();
		if (preferito == 0)
			aActivity.getTheme().resolveAttribute(R.attr.menuIconFavouriteNo, outValue, true);
		else
			aActivity.getTheme().resolveAttribute(R.attr.menuIconFavourite, outValue, true);

		if (aMenu != null)
		{
			MenuItem favouriteItem = aMenu.findItem(R.id.menu_favourite);
			favouriteItem.setIcon(outValue.resourceId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (onStoryItemSelected(this, mMenu, mCategory, mPosition, item))
		{
			// A favourite change can move or drop the favourites section, so the story is
			// addressed again in the "all" section, here and where a recreated screen reads it.
			if (item.getItemId() == R.id.menu_favourite)
			{
				StoryFragment aStoryFrag = (StoryFragment)getFragmentManager().findFragmentById(R.id.content_frag);
				mCategory = 0;
				mPosition = Story.getCategory(0).getEntryById(aStoryFrag._storyid);
				getIntent().putExtra("category", mCategory).putExtra("position", mPosition);
				aStoryFrag.mCategory = mCategory;
				aStoryFrag.mCurPosition = mPosition;
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The story items for the story at this category and position; the main screen's story pane
	 * uses them too. Returns false for any other item.
	 */
	static boolean onStoryItemSelected(Activity aActivity, Menu aMenu, int aCategory, int aPosition, MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_share:
				// The shared text uses the entry's original id, not its story id, along with its
				// title.
				String mTitle = Story.getCategory(aCategory).getEntry(aPosition).getTitle();
				int mId = Story.getCategory(aCategory).getEntry(aPosition).getOriginalid();

				String sharedString = aActivity.getResources().getString(R.string.menu_share_1) + mTitle + aActivity.getResources().getString(R.string.menu_share_2) + "/android/link.php?id=" + mId;
				String sharedTitle = "\"" + mTitle + "\" - " + aActivity.getResources().getString(R.string.menu_share_title);

				Intent aIntent = new Intent();
				aIntent.setAction(Intent.ACTION_SEND);
				aIntent.putExtra(Intent.EXTRA_TEXT, sharedString);
				aIntent.putExtra(Intent.EXTRA_SUBJECT, sharedTitle);
				aIntent.setType("text/plain");
				aActivity.startActivity(aIntent);

				return true;

			case R.id.menu_favourite:
				setFavourite(aActivity, aMenu, aCategory, aPosition, Story.getCategory(aCategory).getEntry(aPosition).getStoryid());
				// RESULT_OK reaches a caller that started this screen for a result once it
				// finishes.
				aActivity.setResult(Activity.RESULT_OK);

				return true;

			case R.id.menu_char:
				// This item works only when the calling activity's layout holds a StoryFragment
				// with the content_frag id.
				StoryFragment aStoryFrag = (StoryFragment)aActivity.getFragmentManager().findFragmentById(R.id.content_frag);
				aStoryFrag.changeCharDimension();

				return true;

			case R.id.menu_help:
				Intent HelpIntent = new Intent(aActivity, HelpActivity.class);
				aActivity.startActivity(HelpIntent);

				return true;
		}

		return false;
	}

	/**
	 * Toggles the database flag and mirrors the change in the in-memory favourites section. A
	 * missing section is created at the end, and an emptied one is removed. aMenu must be the menu
	 * that onPrepareOptionsMenu has prepared.
	 */
	private static void setFavourite(Activity aActivity, Menu aMenu, int aCategory, int aPosition, int StoryId)
	{
		DatabaseAdapter aDatabaseAdapter = new DatabaseAdapter(aActivity);
		aDatabaseAdapter.open();

		// The flag is read from the database before it is written, and 0 selects the add branch.
		int preferito = aDatabaseAdapter.getFavourite(StoryId);
		int iconId = 0;
		int idx;

		// The favourites section is found by its title, and -1 means there is none yet.
		int favouriteTab = Story.getCategoryByText(R.string.tab_favourite, aActivity);
		// The entry is taken before the list changes, because aCategory may be the favourites
		// section itself, and removal shifts positions there.
		StoryEntry aCurrentEntry = Story.getCategory(aCategory).getEntry(aPosition);

		if (preferito == 0)
		{
			aDatabaseAdapter.updateFavourite(StoryId, 1);
			iconId = R.attr.menuIconFavourite;

			if (favouriteTab == -1)
			{
				String favouriteTitle = aActivity.getResources().getString(R.string.tab_favourite);
				Story.addCategory(favouriteTitle, aCurrentEntry);
			}
			else
			{
				Story.getCategory(favouriteTab).addEntry(aCurrentEntry);
			}
		}
		else
		{
			aDatabaseAdapter.updateFavourite(StoryId, 0);
			iconId = R.attr.menuIconFavouriteNo;

			// The entry is found by story id in the favourites section rather than by aPosition,
			// because aCategory may be another section, such as "all".
			idx = Story.getCategory(favouriteTab).getEntryById(aCurrentEntry.getStoryid());
			Story.getCategory(favouriteTab).removeEntryAt(idx);
			if (Story.getCategory(favouriteTab).getEntryCount() < 1)
			{
				// Removing the emptied section shifts any section after it, such as search
				// results, down one index.
				Story.removeCategory(favouriteTab);
			}
		}

		aDatabaseAdapter.close();

		TypedValue outValue = new TypedValue();
		// The icon is resolved from the theme attribute chosen in the branch above and set on the
		// menu kept by onPrepareOptionsMenu.
		aActivity.getTheme().resolveAttribute(iconId, outValue, true);
		MenuItem favouriteItem = aMenu.findItem(R.id.menu_favourite);
		favouriteItem.setIcon(outValue.resourceId);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("theme", mThemeId);

		StoryFragment aStoryFrag = (StoryFragment)getFragmentManager().findFragmentById(R.id.content_frag);
		// The scroll offset is saved as the pair x, y under the key that onRestoreInstanceState
		// reads.
		outState.putIntArray("SCROLL_POSITION", new int[]{aStoryFrag.mScrollView.getScrollX(), aStoryFrag.mScrollView.getScrollY()});
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		final int[] position = savedInstanceState.getIntArray("SCROLL_POSITION");
		final StoryFragment frag = (StoryFragment)getFragmentManager().findFragmentById(R.id.content_frag);
		
		if (position != null)
		{
			// scrollTo is posted so that it runs after pending layout; before layout the content
			// has no height, and the scroll would be clamped to zero.
			frag.mScrollView.post(new Runnable()
			{
				public void run()
				{
					frag.mScrollView.scrollTo(position[0], position[1]);
				}
			});
		}
	}
}

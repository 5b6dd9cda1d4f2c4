/*
 * Keeps one static list of story sections that every screen reads by index, and rebuilds it from
 * the database on demand. initializeDirectory adds the "all" section first, then classics, then
 * multimedia and favourites when present, then re-appends any search section already in the list.
 * searchFiaba swaps in query results, and addCategory and removeCategory let the favourite toggle
 * edit the list in place. The list is null until initializeDirectory first runs, and both database
 * methods do nothing while isUpdating is true.
 */
package com.seldetra.android;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import java.util.ArrayList;

public class Story
{
	public static Boolean isUpdating = false;
	private static ArrayList<StorySection> _categories;

	public static void initializeDirectory(Context aContext)
	{
		if (!isUpdating)
		{
			DatabaseAdapter dbAdapter = new DatabaseAdapter(aContext);
			Cursor aCursor;
			ArrayList<StoryEntry> entries;
			boolean xiaomiFlag = aContext.getResources().getBoolean(R.bool.xiaomiFlag);
			
			int imgResId;

			dbAdapter.openReadOnly();
			
			StorySection searchSection = null;
			// The search section is taken from the old list before that list is replaced below, so
			// search results survive a reload and are appended again at the end.
			if (_categories != null && (Story.getCategoryByText(R.string.section_search, aContext) > -1))
				searchSection = _categories.get(Story.getCategoryByText(R.string.section_search, aContext));
				
			aCursor = dbAdapter.fetchAllFiabaSection(0);
			entries = new ArrayList<StoryEntry>();
			_categories = new ArrayList<StorySection>();

			aCursor.moveToFirst();
			while (!aCursor.isAfterLast())
			{
				imgResId = fnImmagine(Integer.parseInt(aCursor.getString(10)), aContext);
				// Cursor columns map to title 2, author 4, story id 0, original id 3, favourite 9
				// and multimedia code 10; each numeric column goes through Integer.parseInt, so a
				// non-numeric value throws NumberFormatException.
				entries.add(new StoryEntry(aCursor.getString(2), aCursor.getString(4), Integer.parseInt(aCursor.getString(0)), imgResId, Integer.parseInt(aCursor.getString(3)), Integer.parseInt(aCursor.getString(9)), Integer.parseInt(aCursor.getString(10))));
				aCursor.moveToNext();
			}

			String aTitle = aContext.getResources().getString(R.string.section_all);
			// The "all" section is always added first, so index 0 always holds every story;
			// StoryActivity relies on this when it readdresses a story by id.
			_categories.add(new StorySection(aTitle, entries));
			aCursor.close();

			// Classic       
			aCursor = dbAdapter.fetchAllFiabaSection(7);
			entries = new ArrayList<StoryEntry>();

			aCursor.moveToFirst();
			while (!aCursor.isAfterLast())
			{
				imgResId = fnImmagine(Integer.parseInt(aCursor.getString(10)), aContext);
				entries.add(new StoryEntry(aCursor.getString(2), aCursor.getString(4), Integer.parseInt(aCursor.getString(0)), imgResId, Integer.parseInt(aCursor.getString(3)), Integer.parseInt(aCursor.getString(9)), Integer.parseInt(aCursor.getString(10))));
				aCursor.moveToNext();
			}

			aTitle = aContext.getResources().getString(R.string.section_classics);
			_categories.add(new StorySection(aTitle, entries));
			aCursor.close();

			// Multimedia 
			if (!xiaomiFlag)
			{
				// This block is skipped when the boolean resource read above is true, and the
				// section is added only when it has rows, so the indexes of the sections after it
				// vary.
				aCursor = dbAdapter.fetchAllFiabaSection(-2);
				entries = new ArrayList<StoryEntry>();

				aCursor.moveToFirst();
				while (!aCursor.isAfterLast())
				{
					imgResId = fnImmagine(Integer.parseInt(aCursor.getString(10)), aContext);
					entries.add(new StoryEntry(aCursor.getString(2), aCursor.getString(4), Integer.parseInt(aCursor.getString(0)), imgResId, Integer.parseInt(aCursor.getString(3)), Integer.parseInt(aCursor.getString(9)), Integer.parseInt(aCursor.getString(10))));
					aCursor.moveToNext();
				}

				if (entries.size() > 0)
				{
					aTitle = aContext.getResources().getString(R.string.section_multimedia);
					_categories.add(new StorySection(aTitle, entries));
				}
				aCursor.close();
			}

			// Preferiti
			aCursor = dbAdapter.fetchAllFiabaSection(-1);
			entries = new ArrayList<StoryEntry>();

			aCursor.moveToFirst();
			while (!aCursor.isAfterLast())
			{
				imgResId = fnImmagine(Integer.parseInt(aCursor.getString(10)), aContext);
				entries.add(new StoryEntry(aCursor.getString(2), aCursor.getString(4), Integer.parseInt(aCursor.getString(0)), imgResId, Integer.parseInt(aCursor.getString(3)), Integer.parseInt(aCursor.getString(9)), Integer.parseInt(aCursor.getString(10))));
				aCursor.moveToNext();
			}

			// An empty favourites section is left out; StoryActivity.setFavourite creates one at
			// the end of the list when the first favourite is added.
			if (entries.size() > 0)
			{
				aTitle = aContext.getResources().getString(R.string.section_favourite);
				_categories.add(new StorySection(aTitle, entries));
			}
			
			aCursor.close();
			dbAdapter.close();
			
			if (searchSection != null)
				_categories.add(searchSection);
		}
	}
	
	public static boolean searchFiaba(Context aContext, String searchString, ActionBar aActionBar)
	{		
		Boolean retVal = false;
		if (!isUpdating)
		{
			DatabaseAdapter dbAdapter = new DatabaseAdapter(aContext);
			Cursor aCursor;
			ArrayList<StoryEntry> entries;
			
			int imgResId;

			dbAdapter.openReadOnly();
			
			aCursor = dbAdapter.fetchAllFiabaCerca(searchString);
			entries = new ArrayList<StoryEntry>();

			aCursor.moveToFirst();
			while (!aCursor.isAfterLast())
			{
				imgResId = fnImmagine(Integer.parseInt(aCursor.getString(10)), aContext);
				entries.add(new StoryEntry(aCursor.getString(2), aCursor.getString(4), Integer.parseInt(aCursor.getString(0)), imgResId, Integer.parseInt(aCursor.getString(3)), Integer.parseInt(aCursor.getString(9)), Integer.parseInt(aCursor.getString(10))));
				aCursor.moveToNext();
			}
			
			// The position of the action bar tab titled with the search string is used as the
			// index to remove from the section list, which drops the previous results before new
			// ones are added.
			int searchIndex = Story.getTabByText(aActionBar, R.string.tab_search, aContext);
			if (searchIndex > -1)
				_categories.remove(searchIndex);
						
			// Results become a section only with two or more matches: one match adds nothing and
			// returns false, even though the old section was already removed.
			if (entries.size() > 1)
			{
				_categories.add(new StorySection(aContext.getResources().getString(R.string.tab_search), entries));
				retVal = true;
			}
			
			aCursor.close();
			dbAdapter.close();
		}
		
		return retVal;
	}

	/**
	 * Checks Wi-Fi, then mobile, then the active network, and returns true as soon as any of them
	 * reports itself connected.
	 */
	public static boolean hasConnection(Context aContext)
	{
		ConnectivityManager cm = (ConnectivityManager)aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected())
		{
			return true;
		}

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.isConnected())
		{
			return true;
		}
		
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns the index of the first tab whose text equals the resolved string, or -1 when no tab
	 * matches.
	 */
	public static int getTabByText(ActionBar aActionBar, int stringId, Context aContext)
	{
		String sectionName = aContext.getResources().getString(stringId);
		for (int i = 0; i < aActionBar.getTabCount(); i++)
		{
			if (aActionBar.getTabAt(i).getText().equals(sectionName))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Sections are identified by their localized title, so the first section whose name equals the
	 * resolved string wins, and -1 means none.
	 */
	public static int getCategoryByText(int stringId, Context aContext)
	{
		String sectionName = aContext.getResources().getString(stringId);
		for (int i = 0; i < getCategoryCount(); i++)
		{
			if (_categories.get(i).getName().equals(sectionName))
			{
				return i;
			}
		}
		
		return -1;
	}	

	// multimedia: 0->testo singolo, 1->audio, 2->video
	private static int fnImmagine(int multimedia, Context aContext)
	{
		TypedValue outValue = new TypedValue();
		
		switch(multimedia){
			case 1: //audio
				aContext.getTheme().resolveAttribute(R.attr.listIconAudio, outValue, true);
				break;
			case 2: //video
				aContext.getTheme().resolveAttribute(R.attr.listIconVideo, outValue, true);
				break;
			default: 
				aContext.getTheme().resolveAttribute(R.attr.listIconText, outValue, true);
				break;
		}

		return outValue.resourceId;
	}

	/**
	 * Appends a new section holding only the given entry at the end of the list, after any search
	 * section.
	 */
	public static void addCategory(String title, StoryEntry aEntry)
	{		
		ArrayList<StoryEntry> entries = new ArrayList<StoryEntry>();
		entries.add(aEntry);
		_categories.add(new StorySection(title, entries));
	}

	public static void removeCategory(int position)
	{
		// Removing a section shifts every later section down one index.
		_categories.remove(position);
	}
	
	public static int getCategoryCount()
	{
		return _categories.size();
	}

	public static StorySection getCategory(int pos)
	{
		return _categories.get(pos);
	}
}

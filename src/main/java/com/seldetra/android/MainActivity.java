package com.seldetra.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The start: the titles of each section in action bar tabs. A tapped title opens StoryActivity,
 * which answers RESULT_OK when the favourites changed; where the layout holds the story pane
 * beside the titles, the story shows there and the story items act on it.
 */
public class MainActivity extends Activity implements TitlesFragment.OnItemSelectedListener
{
	private static final int REQUEST_STORY = 1;
	private int mThemeId = 0;
	private int mCategory = 0;
	private int mPosition = 0;
	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme item restarts this screen with the other theme in this extra.
		mThemeId = getIntent().getIntExtra("theme", 0);
		if (mThemeId != 0)
		{
			setTheme(mThemeId);
		}
		setContentView(R.layout.main);
	}

	private TitlesFragment getTitlesFragment()
	{
		return (TitlesFragment)getFragmentManager().findFragmentById(R.id.titles_frag);
	}

	private StoryFragment getStoryFragment()
	{
		return (StoryFragment)getFragmentManager().findFragmentById(R.id.content_frag);
	}

	public void onItemSelected(int category, int position)
	{
		StoryFragment aStoryFrag = getStoryFragment();
		if (aStoryFrag != null)
		{
			mCategory = category;
			mPosition = position;
			aStoryFrag.updateContent(category, position);
			invalidateOptionsMenu();
			return;
		}

		Intent aIntent = new Intent(this, StoryActivity.class);
		aIntent.putExtra("theme", mThemeId);
		aIntent.putExtra("category", category);
		aIntent.putExtra("position", position);
		startActivityForResult(aIntent, REQUEST_STORY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_STORY && resultCode == RESULT_OK)
		{
			getTitlesFragment().refreshTab();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// populateTitles takes the list back after a configuration change.
		return getTitlesFragment().getListAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		mMenu = menu;
		if (getStoryFragment() != null)
		{
			StoryActivity.prepareFavouriteItem(this, menu, mCategory, mPosition);
		}
		else
		{
			// The story items act on a shown story, and no story is shown here.
			menu.removeItem(R.id.menu_favourite);
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_char);
			menu.removeItem(R.id.menu_toggleTitles);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_toggleTheme:
				Intent aIntent = new Intent(this, MainActivity.class);
				aIntent.putExtra("theme", (mThemeId == R.style.StoryThemeDark) ? R.style.StoryTheme : R.style.StoryThemeDark);
				finish();
				startActivity(aIntent);
				return true;

			case R.id.menu_toggleTitles:
				Fragment aTitles = getTitlesFragment();
				FragmentTransaction aTransaction = getFragmentManager().beginTransaction();
				if (aTitles.isHidden())
					aTransaction.show(aTitles);
				else
					aTransaction.hide(aTitles);
				aTransaction.commit();
				return true;

			case R.id.menu_update:
				if (Story.hasConnection(this))
					new StoryUpdate().execute();
				else
					showAlert("update", R.string.update_noconnection);
				return true;

			case R.id.menu_search:
				new StoryPromptDialog(this, R.string.search_title, R.string.search_message)
				{
					@Override
					public boolean onOkClicked(String input)
					{
						search(input);
						return true;
					}
				}.show();
				return true;
		}

		// Help, and the story items of the story pane.
		if (StoryActivity.onStoryItemSelected(this, mMenu, mCategory, mPosition, item))
		{
			if (item.getItemId() == R.id.menu_favourite)
				getTitlesFragment().refreshTab();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Two or more matches fill the Search tab, which is selected; one match opens that story;
	 * none is told in an alert.
	 */
	private void search(String text)
	{
		((StoryApplication)getApplication()).gSearch = text;
		boolean found = Story.searchFiaba(this, text, getActionBar());
		TitlesFragment aTitles = getTitlesFragment();
		aTitles.refreshTab();
		if (found)
		{
			getActionBar().selectTab(getActionBar().getTabAt(Story.getTabByText(getActionBar(), R.string.tab_search, this)));
			return;
		}

		DatabaseAdapter aDatabaseAdapter = new DatabaseAdapter(this);
		aDatabaseAdapter.openReadOnly();
		Cursor aCursor = aDatabaseAdapter.fetchAllFiabaCerca(text);
		int storyId = (aCursor.getCount() == 1 && aCursor.moveToFirst()) ? aCursor.getInt(0) : -1;
		aCursor.close();
		aDatabaseAdapter.close();

		if (storyId > -1)
			aTitles.setPositionByStoryId(storyId, 0);
		else
			showAlert("search", R.string.search_none);
	}

	private void showAlert(String tag, int messageId)
	{
		StoryAlertDialog aAlert = new StoryAlertDialog(this);
		aAlert.setTag(tag);
		aAlert.setMessage(getString(messageId));
		aAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_ok), (DialogInterface.OnClickListener)null);
		aAlert.show();
	}

	/**
	 * Fetches the stories changed on the server off the UI thread, holding the sections still
	 * meanwhile, then rebuilds the sections, the tabs and the list.
	 */
	private class StoryUpdate extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			Story.isUpdating = true;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			new DatabaseAdapter(getApplicationContext()).db_aggiornaWeb();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			Story.isUpdating = false;
			Story.initializeDirectory(MainActivity.this);
			// refreshTab selects All, which fills the list anew only when another tab was selected.
			getTitlesFragment().refreshTab();
			getTitlesFragment().populateTitles(0, MainActivity.this);
		}
	}
}

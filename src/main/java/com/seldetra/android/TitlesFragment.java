/*
 * Shows the titles of one story category as a list, with one action bar tab per category, and
 * reports selections to the host activity through OnItemSelectedListener. onAttach requires the
 * activity to implement that listener. onActivityCreated then builds the tabs, restores the saved
 * category and position, and fills the list. When the layout also holds a content fragment, the
 * list switches to single-choice dual-pane mode. Selecting a tab refills the list through
 * populateTitles, which reuses an adapter retained across configuration change or builds a
 * StoryListAdapter holding the first 25 entries.
 */
package com.seldetra.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TitlesFragment extends ListFragment implements ActionBar.TabListener {
    /**
     * Set in onAttach; it receives every selection from a click or from selectPosition.
     */
    OnItemSelectedListener mListener;
    private int mCategory = 0;
    private int mCurPosition = 0;
    private boolean mDualFragments = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnItemSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity named, so a host lacking the interface fails at attach
            // time.
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* A content fragment in the layout means dual pane */

        StoryFragment content = (StoryFragment) getFragmentManager().findFragmentById(R.id.content_frag);

        if (content != null) {
            /* in case of double fragment set boolean data */
            mDualFragments = true;
        }
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        /* Enable menu */
        setHasOptionsMenu(true);
        // The directory must be ready before the loop below reads the category count and names.
        Story.initializeDirectory(getActivity());
        /* Add tab for each category */
        for (int i = 0; i < Story.getCategoryCount(); i++) {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText(Story.getCategory(i).getName());
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }
        /* Restore state if exists */
        if (savedInstanceState != null) {
            mCategory = savedInstanceState.getInt("category");
            mCurPosition  = savedInstanceState.getInt("listPosition");
            // Selecting this tab calls onTabSelected on this listener for the restored category.
            actionBar.selectTab(actionBar.getTabAt(mCategory));
        }
        /* Populate list with the current category */
        populateTitles(mCategory, getActivity());
        /* If double pane enabled and there is a default position set it*/
        ListView listView = getListView();
        listView.setCacheColorHint(Color.TRANSPARENT);
        // Single choice lets setItemChecked in selectPosition keep the shown row highlighted
        // beside the content pane.
        if (mDualFragments) {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        if (mDualFragments) {
            selectPosition(mCurPosition);
        }
        // The same field instance is removed in onDestroyView, so both calls must use
        // layoutListener.
        getListView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /*
    * Refresh tabs by performing an update
     */
    public void refreshTab() {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.selectTab(actionBar.getTabAt(0));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Remove favourite tab if exists
        int position = Story.getTabByText(actionBar, R.string.tab_favourite, getActivity());
        // A value above -1 means a tab with that text was found.
        if (position > -1) {
            actionBar.removeTabAt(position);
        }
        // Remove tab search if exist
        position = Story.getTabByText(actionBar, R.string.tab_search, getActivity());
        if (position > -1) {
            actionBar.removeTabAt(position);
        }
        // Add tabs for the categories from index 3 on
        for (int i = 3; i < Story.getCategoryCount(); i++) {
            ActionBar.Tab tab = getActivity().getActionBar().newTab();
            tab.setText(Story.getCategory(i).getName());
            tab.setTabListener(this);
            getActivity().getActionBar().addTab(tab);
        }
    }
    /*
    * Keep the list below the action bar, or at the top when it is hidden
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {

            int actionBarHeight = getActivity().getActionBar().getHeight();

            ListView list  = getListView();
            // The cast requires the list's parent to be a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) list.getLayoutParams();


            // The margin is set only when it differs, because setLayoutParams requests a new
            // layout, which calls this listener again.
            if (getActivity().getActionBar().isShowing() && params.topMargin != actionBarHeight) {
                params.topMargin = actionBarHeight;
                list.setLayoutParams(params);

            }
            if (!getActivity().getActionBar().isShowing() && params.topMargin != 0) {
                params.topMargin = 0;
                list.setLayoutParams(params);
            }

        }

    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getListView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }


    /*
     * Select the entry with the given story id in a category
     */

    public int setPositionByStoryId(int storyId, int category) {
        StorySection section = Story.getCategory(category);
        int temp = -1;
        // The scan continues after a match, so selectPosition can run more than once and the last
        // match's index is returned; with no match nothing is selected and -1 is returned.
        for (int i = 0; i < section.getEntryCount(); i++) {
            if (section.getEntry(i).getStoryid() == storyId) {
                selectPosition(i);
                temp = i;
            }
        }
        return (temp);
    }


    public void populateTitles(int category, Context context) {
        StorySection sezione = Story.getCategory(category);
        ArrayList<Map<String, Object>> curPage = new ArrayList<Map<String, Object>>();
        // An adapter kept across a configuration change is reused with its loaded rows and its
        // placeholder is set spinning; otherwise a fresh adapter gets the first page.
        StoryListAdapter adapter = (StoryListAdapter) getActivity().getLastNonConfigurationInstance();

        if (adapter == null) {
            int finitura = 25;
            // The first page holds the smaller of 25 and the entry count: 10 entries give 10 rows,
            // 80 give 25, and the adapter pages in the rest.
            if (sezione.getEntryCount() < 25 ) {
                finitura = sezione.getEntryCount();
            }
            for(int i = 0; i < finitura; i++) {
                curPage.add(mapStory(sezione.getEntry(i).getTitle(), sezione.getEntry(i).getAuthor(), sezione.getEntry(i).getImage()));
            }
            adapter = new StoryListAdapter(context, category, curPage);
        }
        else {
            adapter.startProgressAnimation();
        }
        setListAdapter(adapter);
        // Clicks, selectPosition and the saved state all read this category.
        mCategory = category;
    }

    private Map<String, Object> mapStory(String title, String author, int image) {
        Map<String, Object> curStory = new HashMap<String, Object>();
        curStory.put("title", title);
        curStory.put("author", author);
        curStory.put("immagine", image);
        return (curStory);
    }

    /*
    * Handle item clicks and pass them to the listener
    */

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mListener.onItemSelected(mCategory, position);
        // Saved in onSaveInstanceState and selected again in dual pane after recreation.
        mCurPosition = position;
    }

    public void selectPosition(int position) {
        if (mDualFragments) {
            // The row is checked only in dual pane, but the listener is called in both modes.
            getListView().setItemChecked(position, true);
        }
        try {
            mListener.onItemSelected(mCategory, position);
        }
        /* in case of exception fall back to the first entry of the first category */
        catch (Exception exc) {
            mListener.onItemSelected(0, 0);
            /* Select first tab */
            getActivity().getActionBar().selectTab(getActivity().getActionBar().getTabAt(0));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("listPosition", mCurPosition);
        outState.putInt("category", mCategory);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The titles fragment is found by id and refilled for the tab's index; in dual pane its
        // first row is then selected so the content pane shows entry 0 of that category.
        TitlesFragment titlesFrag = (TitlesFragment) getFragmentManager().findFragmentById(R.id.titles_frag);
        titlesFrag.populateTitles(tab.getPosition(), getActivity());
        if (mDualFragments) {
            titlesFrag.selectPosition(0);
        }

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }




    /**
     * The host activity implements this; category is the tab index and position is the row within
     * that category's list.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected(int category, int position);
    }
}

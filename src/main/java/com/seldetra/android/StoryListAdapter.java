/*
 * Feeds a list view with the stories of one category, loading them in pages of up to 25 rows into
 * the same list that the wrapped SimpleAdapter displays. The endless base adapter shows the row
 * from getPendingView while it waits. It then asks cacheInBackground whether more entries remain
 * and calls appendCachedData to copy the next page from the category into mList. The placeholder's
 * title view is kept so startProgressAnimation can spin it with the shared rotation.
 */
package com.seldetra.android;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.SimpleAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class StoryListAdapter extends EndlessAdapter {
    ArrayList <Map<String, Object>> mList;
    private RotateAnimation mRotate = null;
    private View mPendingView = null;
    private int mCategory = 0;

    StoryListAdapter(Context context, int category, ArrayList <Map<String, Object>> list) {
        super(new SimpleAdapter(context, list,
                R.layout.story_list,
                new String[] { "title", "author", "immagine" },
                new int[] { R.id.list_title, R.id.list_author, R.id.list_image }));
        // Set class variable with the list received
        // The SimpleAdapter reads this same list, so rows appended in appendCachedData show up in
        // it.
        mList = list;
        mCategory = category;
        // One full turn about the view's own centre (0.5 of its width and height), 600 ms per
        // turn, repeated with no end.
        mRotate=new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mRotate.setDuration(600);
        mRotate.setRepeatMode(Animation.RESTART);
        mRotate.setRepeatCount(Animation.INFINITE);
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.story_list, null);
        // The placeholder's title view is hidden and kept in mPendingView, which is the view
        // startProgressAnimation rotates.
        mPendingView = row.findViewById(R.id.list_title);
        mPendingView.setVisibility(View.GONE);
        return(row);
    }

    @Override
    protected boolean cacheInBackground() {
        // Waits half a second, then returns true while fewer rows are shown than the category
        // holds; for example 25 shown of 40 gives true.
        SystemClock.sleep(500);
        boolean versoCaricare = (getWrappedAdapter().getCount() < (Story.getCategory(mCategory).getEntryCount()));
        return (versoCaricare);
    }

    @Override
    protected void appendCachedData() {
        try {
            StorySection sezione = Story.getCategory(mCategory);
            if (getWrappedAdapter().getCount() < sezione.getEntryCount()) {
                // Set variables
                int curStory = getWrappedAdapter().getCount();
                int incIndex = 25;
                // The page end is the current count plus 25, capped at the entry count. For
                // example, 25 shown of 40 gives 50 > 40, so rows 25 to 39 are added; 0 shown of 60
                // adds rows 0 to 24.
                if ((curStory + incIndex) > sezione.getEntryCount()) {
                    incIndex = sezione.getEntryCount();
                }
                else {
                    incIndex = curStory + incIndex;
                }
                while (curStory < incIndex) {
                    mList.add(mapStory(sezione.getEntry(curStory).getTitle(), sezione.getEntry(curStory).getAuthor(), sezione.getEntry(curStory).getImage()));
                    curStory++;
                }
            }
        }
        catch (Exception exc){
            // Nothing to do, just ignore it
        }
    }

    /**
     * These keys must match the from array given to the SimpleAdapter in the constructor, or that
     * column stays empty.
     */
    private Map<String, Object> mapStory(String title, String author, int image) {
        Map<String, Object> curStory = new HashMap<String, Object>();
        curStory.put("title", title);
        curStory.put("author", author);
        curStory.put("immagine", image);
        return (curStory);
    }

    void startProgressAnimation() {
        if (mPendingView != null) {
            mPendingView.startAnimation(mRotate);
        }
    }
}

// Replacement for CWAC's EndlessAdapter (not served here), written from StoryListAdapter's calls.
// It wraps an adapter and, while more may come, shows the row from getPendingView at the end. When
// that row is shown, cacheInBackground runs off the UI thread; then, on the UI thread,
// appendCachedData runs and the list is refreshed, and the row is dropped once cacheInBackground
// has returned false.
package com.commonsware.cwac.endless;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
    private final ListAdapter mWrapped;
    private View mPendingView = null;
    private boolean mKeepOnAppending = true;
    private boolean mLoading = false;

    public EndlessAdapter(ListAdapter wrapped) {
        mWrapped = wrapped;
    }

    protected abstract View getPendingView(ViewGroup parent);

    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
    }

    private boolean isPending(int position) {
        return position >= mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (mPendingView == null) {
            mPendingView = getPendingView(parent);
        }
        if (!mLoading) {
            mLoading = true;
            new AppendTask().execute();
        }
        return mPendingView;
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            appendCachedData();
            mKeepOnAppending = more;
            mLoading = false;
            notifyDataSetChanged();
        }
    }
}

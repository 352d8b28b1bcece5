package hk.obvotix.grandproperty;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and adds one pending row at the end while more data may come. Showing
 * that row starts one background load: cacheInBackground runs off the UI thread, then
 * appendCachedData on it; a false from cacheInBackground removes the pending row for good.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private View pendingView;
    private boolean keepOnAppending = true;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        // Passes the wrapped adapter's changes on, so the list redraws when appendCachedData adds
        // rows to it.
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected abstract View getPendingView(ViewGroup parent);

    /** Background thread; false means there is nothing more to load. */
    protected abstract boolean cacheInBackground();

    /** UI thread, after a cacheInBackground that returned true. */
    protected abstract void appendCachedData();

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    @Override
    public int getCount() {
        // The extra row is the pending row, counted until a load reports there is nothing more.
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < wrapped.getCount() ? wrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        // One type more than the wrapped adapter, which leaves room for the pending row.
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the pending view out of view recycling, so it is never
        // handed to wrapped.getView as a convertView.
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < wrapped.getCount() && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount())
            return wrapped.getView(position, convertView, parent);
        // pendingView also marks a load in progress: while it is non-null, repeated getView calls
        // for the last row start no second task.
        if (pendingView == null) {
            pendingView = getPendingView(parent);
            new AppendTask().execute();
        }
        return pendingView;
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return cacheInBackground();
        }

        @Override
        protected void onPostExecute(Boolean more) {
            keepOnAppending = more;
            // Cleared before notifyDataSetChanged, so the next showing of the last row builds a
            // new pending view and starts the next load.
            pendingView = null;
            if (more)
                appendCachedData();
            notifyDataSetChanged();
        }
    }
}

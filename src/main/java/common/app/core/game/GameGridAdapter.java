/*
 * Base adapter for grids where every cell uses the same layout. getView inflates a cell only when
 * no view is being reused, stores a ViewHolder in the view's tag and hands holder and item to the
 * subclass's bind. The ViewHolder looks each child view up once per id and then serves it from its
 * cache.
 */
package common.app.core.game;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A grid adapter whose rows are inflated from layoutId and filled by bind.
 */
public abstract class GameGridAdapter<T> extends BaseAdapter {
    public List<T> items;
    public int layoutId;

    public GameGridAdapter(List<T> items, int layoutId) {
        this.items = items;
        this.layoutId = layoutId;
    }

    public abstract void bind(ViewHolder viewHolder, T item);

    @Override
    public int getCount() {
        // A null list is shown as an empty grid.
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A reused view always carries the holder set when it was inflated, so the cast holds
            // for views made here.
            holder = (ViewHolder) convertView.getTag();
        }
        bind(holder, getItem(position));
        return convertView;
    }

    public static class ViewHolder {
        public View itemView;
        public SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * The first lookup of an id searches the cell and caches the result; later ones come from
         * the cache. A null result is looked up again on each call.
         */
        public View getView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }

        /**
         * The id must name a TextView in the cell, or the cast fails.
         */
        public void setText(int id, CharSequence text) {
            ((TextView) getView(id)).setText(text);
        }
    }
}

// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv): the data adapter an IndexableLayout shows as letter-grouped rows.
package me.yokeyword.indexablerv;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexableAdapter<T extends IndexableEntity> {
    private List<T> mDatas = new ArrayList<>();
    private OnItemContentClickListener<T> mContentClickListener;
    Runnable mObserver;

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    public void setDatas(List<T> datas) {
        mDatas = datas == null ? new ArrayList<T>() : datas;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return mDatas;
    }

    /** Rebuilds the layout's rows from the current data. */
    public void notifyDataSetChanged() {
        if (mObserver != null) mObserver.run();
    }

    public void setOnItemContentClickListener(OnItemContentClickListener<T> listener) {
        mContentClickListener = listener;
    }

    public OnItemContentClickListener<T> getOnItemContentClickListener() {
        return mContentClickListener;
    }

    public interface OnItemContentClickListener<T> {
        /** originalPosition indexes the list given to setDatas; currentPosition is the row in the layout. */
        void onItemClick(View v, int originalPosition, int currentPosition, T entity);
    }
}

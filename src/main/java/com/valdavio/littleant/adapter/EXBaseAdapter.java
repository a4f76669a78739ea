package com.valdavio.littleant.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List adapter over its own list of T; add, addAll and clear redraw the list.
 */
public abstract class EXBaseAdapter<T> extends BaseAdapter {

    private List<T> datas = new ArrayList<T>();

    public void add(T item) {
        datas.add(item);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        datas.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        datas.clear();
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

/*
 * Shows the photos of one album as a grid of image and checkbox cells. Each time its checkbox mode
 * changes, it reports the change to the observer given at construction, and the album list adapter
 * maps that to its own checkbox mode. Cell views are inflated and tagged in getCoustomView.
 * getPreviewIcon and getCheckBox hand the tagged image and checkbox back to the base adapter.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.allarel.R;
import com.calberio.nassdk.adapter.HLBaseFileItemAdapter;
import com.calberio.nassdk.file.FileItem;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AggregationAlbumGridAdapter extends HLBaseFileItemAdapter implements Observer {
    /**
     * Carries this grid's actions to the single observer added in the constructor.
     */
    Observable observable = new AggregationAlbumGridAdapterObservable();

    /**
     * The observer is registered at construction, so each grid reports only to the album adapter
     * that created it.
     */
    public AggregationAlbumGridAdapter(List list, Context context, Observer observer) {
        super(list, context);
        observable.addObserver(observer);
    }

    @Override
    public View getCoustomView(int position, View convertView, ViewGroup parent) {
        GridViewItemHolder holder;
        if (convertView == null) {
            holder = new GridViewItemHolder();
            convertView = View.inflate(context, R.layout.grid_item, null);
            holder.ivItem = (ImageView) convertView.findViewById(R.id.iv_item);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (GridViewItemHolder) convertView.getTag();
        }

        return convertView;
    }

    @Override
    public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
        // Needs a view built by getCoustomView, since it reads that view's GridViewItemHolder tag.
        GridViewItemHolder holder = (GridViewItemHolder) convertView.getTag();
        return holder.ivItem;
    }

    @Override
    public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
        GridViewItemHolder holder = (GridViewItemHolder) convertView.getTag();
        return holder.checkBox;
    }

    @Override
    public Intent getContactIntent(FileItem contactFileItem) {
        return null;
    }

    class GridViewItemHolder {
        ImageView ivItem;
        CheckBox checkBox;
    }

    class AggregationAlbumGridAdapterObservable extends Observable {

        @Override
        public void notifyObservers() {
            hasChanged();
            super.notifyObservers();
        }
    }

    @Override
    public void setCheckboxMode(boolean checkBoxMode) {
        // The base mode is updated first, so the grid's own state is current before the album list
        // is told.
        super.setCheckboxMode(checkBoxMode);
        // 通知Album
        if (checkBoxMode) {
            // The album adapter's observer maps this action to setCheckboxMode(true) on the album
            // list.
            observable.notifyObservers(AggregationAlbumAdapter.AggregationAlbumAction.SET_CHECKMODE_TRUE);
        } else {
            observable.notifyObservers(AggregationAlbumAdapter.AggregationAlbumAction.SET_CHECKMODE_FALSE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}

/*
 * Shows albums as rows, each with a title, a title checkbox and a nested photo grid, and keeps
 * album checks and photo checks in step. getCoustomView creates an album's grid adapter on the
 * album's first bind, stores it on the album and reuses it after that. Checking or unchecking an
 * album goes through the base checked list and then tells that album's grid to select or clear
 * all. A grid that reports all selected puts its album back into the checked list on its next
 * bind. getCheckedList returns the items gathered from the grids, not the albums.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.view.MyGridView;
import com.calberio.nassdk.adapter.HLBaseFileItemWithHeaderAndBottomAdapter;
import com.calberio.nassdk.file.FileItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AggregationAlbumAdapter extends HLBaseFileItemWithHeaderAndBottomAdapter {
    /**
     * Each grid adapter bound in getCoustomView is registered here, so album-level changes can
     * reach every grid.
     */
    AggregationAlbumAdapterObservable observalbe = new AggregationAlbumAdapterObservable();
    /**
     * Handed to each new grid adapter, which registers it on its own observable so the grid can
     * report actions back to this list.
     */
    Observer observer = new Observer() {
        @Override
        public void update(Observable observable, Object object) {
            // The cast assumes every payload is an AggregationAlbumAction. Any other object would
            // throw ClassCastException.
            AggregationAlbumAction action = (AggregationAlbumAction) object;
            switch (action) {
                case SET_CHECKMODE_TRUE:
                    AggregationAlbumAdapter.this.setCheckboxMode(true);
                    break;
                case SET_CHECKMODE_FALSE:
                    AggregationAlbumAdapter.this.setCheckboxMode(false);
                    break;
                // Both selection actions only reload the rows, so the next bind re-reads each
                // grid's select-all state.
                case SET_SELECT_ALL:
                case SET_SELECT_UNALL:
                    AggregationAlbumAdapter.this.reloadData();
                    break;
            }
        }
    };

    public AggregationAlbumAdapter(List<AggregationAlbum> list, Context context, View viewForPopWinodow) {
        super(list, context, viewForPopWinodow);
    }

    @Override
    public View getCoustomView(int position, View convertView, ViewGroup parent) {
        // The base list holds AggregationAlbum objects, as the constructor's parameter type
        // requires.
        AggregationAlbum aggregationAlbum = (AggregationAlbum) getItem(position);
        AggregationViewHolder holder;
        // A new row inflates the layout and caches its three views in the tag. A recycled row
        // reuses the cached holder.
        if (convertView == null) {
            holder = new AggregationViewHolder();
            convertView = View.inflate(context, R.layout.list_grid_view_item, null);
            holder.gridView = (MyGridView) convertView.findViewById(R.id.grid_view);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.checkBoxTitle = (CheckBox) convertView.findViewById(R.id.checkBox_title);
            convertView.setTag(holder);
        } else {
            holder = (AggregationViewHolder) convertView.getTag();
        }

        holder.tvDate.setText(aggregationAlbum.getTitle());
        AggregationAlbumGridAdapter gridAdapter = aggregationAlbum.getPhotosAdapter();
        // The grid adapter is created only once per album. Later binds reuse it, so photo checks
        // are kept when a row leaves the screen and comes back.
        if (gridAdapter == null) {
            gridAdapter = new AggregationAlbumGridAdapter(aggregationAlbum.getPhotos(), context, observer);
            aggregationAlbum.setPhotosAdapter(gridAdapter);
        }
        // The grid follows the list's current checkbox mode on every bind, so toggling the mode
        // and reloading shows the change in all visible grids.
        gridAdapter.setCheckboxMode(isCheckboxMode());
        holder.gridView.setAdapter(gridAdapter);
        // Runs on every bind of the row. The addObserver override keeps a single entry per grid.
        observalbe.addObserver(gridAdapter);

        // 全部选中后的逻辑
        if (gridAdapter.isSelectAll()) {
            addCheckedItem(aggregationAlbum);
        }

        // Works the other way: if the album is already checked, its grid is forced to select all.
        // For example, an album checked earlier but rebound into a fresh row shows all its photos
        // checked.
        if (isChecked(aggregationAlbum)) {
            gridAdapter.setCheckSelectAll();
        }
        return convertView;
    }

    @Override
    public void setCheckboxMode(boolean checkBoxMode) {
        super.setCheckboxMode(checkBoxMode);
    }

    @Override
    public void addCheckedItem(Object obj) {
        super.addCheckedItem(obj);

        // 通知Grid
        AggregationAlbum album = (AggregationAlbum) obj;
        AggregationAlbumGridAdapter gridAdapter = album.getPhotosAdapter();
        gridAdapter.setCheckSelectAll();
    }

    @Override
    public void removeCheckedItem(Object obj) {
        super.removeCheckedItem(obj);

        // 通知Grid
        AggregationAlbum album = (AggregationAlbum) obj;
        AggregationAlbumGridAdapter gridAdapter = album.getPhotosAdapter();
        // Mirrors addCheckedItem: unchecking the album clears every photo in its grid.
        gridAdapter.setCheckSelectUnAll();
    }

    /**
     * The base adapter's checked list holds titles. The result here is the union of the photos
     * checked in each grid; an album not yet bound has no grid and adds nothing.
     */
    @Override
    public List getCheckedList() {
        // 父适配器里面的Checklist为标题
        List list = getList();

        // 存放文件的checklist
        List checkedList = new ArrayList();
        // Albums are visited in list order, so photos come out grouped by album. For example,
        // album A with two checked photos and an unbound album B give just A's two photos.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            AggregationAlbum obj = (AggregationAlbum) iterator.next();

            // 从Grid中获取已勾选的结果
            AggregationAlbumGridAdapter gridAdapter = obj.getPhotosAdapter();
            if (gridAdapter == null) {
                continue;
            }
            List _list = gridAdapter.getCheckedList();
            checkedList.addAll(_list);
        }

        return checkedList;
    }

    /**
     * Albums have no single preview icon, so none is returned.
     */
    @Override
    public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public Intent getCutToActivityIntent() {
        return null;
    }

    @Override
    public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
        // Relies on the tag set in getCoustomView, so the view must have been built by this
        // adapter.
        AggregationViewHolder holder = (AggregationViewHolder) convertView.getTag();
        return holder.checkBoxTitle;
    }

    @Override
    public Intent getContactIntent(FileItem contactFileItem) {
        return null;
    }

    /**
     * Actions a grid adapter reports to this list. The two selection values only trigger
     * reloadData.
     */
    enum AggregationAlbumAction {
        SET_CHECKMODE_TRUE,
        SET_CHECKMODE_FALSE,
        SET_SELECT_ALL,
        SET_SELECT_UNALL
    }

    class AggregationViewHolder {
        MyGridView gridView;
        TextView tvDate;
        CheckBox checkBoxTitle;
    }

    /**
     * Observable for the grids of this list.
     */
    class AggregationAlbumAdapterObservable extends Observable {

        @Override
        public void addObserver(Observer observer) {
            // Deleting before adding keeps one registration per grid, even though each row bind
            // adds the grid again.
            deleteObserver(observer);
            super.addObserver(observer);
        }

        @Override
        public void notifyObservers() {
            hasChanged();
            super.notifyObservers();
        }
    }
}

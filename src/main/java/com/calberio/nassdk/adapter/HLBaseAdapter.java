package com.calberio.nassdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List adapter over a plain list, with a checked set and a checkbox mode. The list and checked
 * set are raw because subclasses hold different item types (FileItem, Task, Disk, GridItem...).
 *
 * The list may be changed from worker threads (a folder loads on one); the change is made at once
 * and the redraw is posted to the main thread.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class HLBaseAdapter extends BaseAdapter {

    protected Context context;

    private List list;
    private final List checkedList = new ArrayList();
    private boolean checkboxMode = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HLBaseAdapter(Context context) {
        this(null, context);
    }

    /**
     * The adapter shows the given list itself, not a copy, so later changes to it by the caller
     * show after the next redraw. A null list starts empty.
     */
    public HLBaseAdapter(List list, Context context) {
        this.context = context;
        this.list = list != null ? list : new ArrayList();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List getList() {
        return list;
    }

    /**
     * Shows list from now on (null shows an empty list). Passing the current list back, as sorting
     * does, only redraws.
     */
    public void setList(List list) {
        if (list != this.list) {
            this.list = list != null ? list : new ArrayList();
        }
        reloadData();
    }

    public void addList(Object obj) {
        list.add(obj);
        reloadData();
    }

    public void addAllList(Collection items) {
        list.addAll(items);
        reloadData();
    }

    public void removeAllList(Collection items) {
        list.removeAll(items);
        reloadData();
    }

    /**
     * The checked items themselves: changes made to the returned list change the selection.
     */
    public List getCheckedList() {
        return checkedList;
    }

    /**
     * Makes the items of checkedList the selection (copied; null clears it).
     */
    public void setCheckedList(List checkedList) {
        if (checkedList != this.checkedList) {
            this.checkedList.clear();
            if (checkedList != null) {
                this.checkedList.addAll(checkedList);
            }
        }
        reloadData();
    }

    public boolean isChecked(Object obj) {
        return checkedList.contains(obj);
    }

    /**
     * Checks obj; an item already checked stays checked once.
     */
    public void addCheckedItem(Object obj) {
        if (!checkedList.contains(obj)) {
            checkedList.add(obj);
        }
        reloadData();
    }

    public void addAllCheckedItem(Collection items) {
        for (Object obj : items) {
            if (!checkedList.contains(obj)) {
                checkedList.add(obj);
            }
        }
        reloadData();
    }

    public void removeCheckedItem(Object obj) {
        checkedList.remove(obj);
        reloadData();
    }

    public void removeAllCheckedItem(Collection items) {
        checkedList.removeAll(items);
        reloadData();
    }

    /**
     * True when the list is not empty and every item in it is checked.
     */
    public boolean isSelectAll() {
        return !list.isEmpty() && checkedList.size() >= list.size() && checkedList.containsAll(list);
    }

    public void setCheckSelectAll() {
        addAllCheckedItem(new ArrayList(list));
    }

    public void setCheckSelectUnAll() {
        checkedList.clear();
        reloadData();
    }

    public boolean isCheckboxMode() {
        return checkboxMode;
    }

    /**
     * Leaving checkbox mode drops the selection.
     */
    public void setCheckboxMode(boolean checkboxMode) {
        this.checkboxMode = checkboxMode;
        if (!checkboxMode) {
            checkedList.clear();
        }
        reloadData();
    }

    /**
     * Enters checkbox mode with obj checked (a long press on its row).
     */
    public void setCheckboxModeWithObj(Object obj) {
        setCheckboxMode(true);
        addCheckedItem(obj);
    }

    /**
     * Redraws: at once on the main thread, posted from any other thread.
     */
    public void reloadData() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyDataSetChanged();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Posts r to the main thread.
     */
    public void runOnUIThread(Runnable r) {
        mainHandler.post(r);
    }

    public void runOnUIThread(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }
}

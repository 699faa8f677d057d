/*
 * Shows picture FileItems in a grid and keeps four selections in step: each cell's check box, this
 * adapter's own checked list, a set shared with a parent adapter, and a header "select all" check
 * box. getView binds a recycled cell, loads its preview and wires the click, long-press and
 * check-change listeners. A check change is the only place that writes to both selections, so
 * clicks and long presses just flip the check box. setCheckSelectAll and setCheckSelectUnAll wrap
 * the base class versions so the shared set also follows bulk changes.
 */
package com.allarel.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.allarel.R;
import com.calberio.nassdk.adapter.HLBaseAdapter;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayServiceImpl;

import java.util.List;
import java.util.Set;

public class HLPhotoGridViewAdapter extends HLBaseAdapter {
    /**
     * Header check box owned by the caller. getView rebinds its listener on every call, so it must
     * be set, here or through setTitleHeaderCheckbox, before the grid draws a cell.
     */
    private CheckBox titleHeaderCheckbox;//有父类传递进来的．用来当选择效果全选时，同步状态
    /**
     * Set owned by the caller and written here on every check change. In checkbox mode getView
     * reads it to restore each cell's checked state.
     */
    private Set parentCheckedSet;

    public HLPhotoGridViewAdapter(List list, Set parentCheckedList, Context context, CheckBox checkBoxFromTitleHeader) {
        super(list, context);
        this.parentCheckedSet = parentCheckedList;
        this.titleHeaderCheckbox = checkBoxFromTitleHeader;//用来当选择效果全选时，同步状态
    }

    public HLPhotoGridViewAdapter(List list, Context context, Set parentCheckedList) {
        super(list, context);
        this.parentCheckedSet = parentCheckedList;
    }

    public HLPhotoGridViewAdapter(List list, Context context) {
        super(list, context);
    }

    public void setTitleHeaderCheckbox(CheckBox titleHeaderCheckbox) {
        this.titleHeaderCheckbox = titleHeaderCheckbox;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GridViewItemHolder gridViewHolder;
        // View holder pattern: a new cell is inflated once and its two views are cached in its
        // tag, so recycled cells skip findViewById.
        if (convertView == null) {
            gridViewHolder = new GridViewItemHolder();

            convertView = View.inflate(context, R.layout.grid_item, null);
            gridViewHolder.ivItem = (ImageView) convertView.findViewById(R.id.iv_item);
            gridViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            convertView.setTag(gridViewHolder);

        } else {
            gridViewHolder = (GridViewItemHolder) convertView.getTag();
        }
        final FileItem fileItem = (FileItem) getList().get(position);
        final int itemPosition = position;
        //触发显示缩略图接口
        PlayServiceImpl.getInstance().getFileItemPreView(context, fileItem, gridViewHolder.ivItem);
        if (isCheckboxMode()) {//如果是多选模式
            // Cleared first because a recycled cell still carries the listener of the item it
            // showed before. Restoring the state with that listener attached would add or remove
            // that other item.
            gridViewHolder.checkBox.setOnCheckedChangeListener(null);
            if (parentCheckedSet.contains(fileItem)) {
                gridViewHolder.checkBox.setChecked(true);
            } else {
                gridViewHolder.checkBox.setChecked(false);
            }
            gridViewHolder.checkBox.setVisibility(View.VISIBLE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click only flips the check box; the change listener bound further down
                    // then updates both selections.
                    if (!gridViewHolder.checkBox.isChecked()) {
                        gridViewHolder.checkBox.setChecked(true);
                    } else {
                        gridViewHolder.checkBox.setChecked(false);
                    }
                }
            });
        } else {
            gridViewHolder.checkBox.setVisibility(View.GONE);
            // Outside checkbox mode an empty listener replaces any toggling listener left from an
            // earlier binding, so a click does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        /*********************** 文件选中状态的同步  代码开始*******************/
        titleHeaderCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setCheckSelectAll();
                } else {
                    // Unchecking the header clears the selection only when everything was
                    // selected, because unchecking a single item also unchecks the header. For
                    // example, with four of four cells checked, unchecking one removes it first;
                    // if isSelectAll() then reports false, the other three stay checked.
                    if (isSelectAll()) {
                        setCheckSelectUnAll();
                    }
                }
            }
        });
        gridViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addAnimation(gridViewHolder.checkBox);
                    // The isChecked guard adds the item to each selection only once, even if the
                    // event repeats.
                    if (!isChecked(fileItem)) {//同步列表绑定的选中文件
                        addCheckedItem(fileItem);
                        //同步添加到父适配器的选中集合
                        parentCheckedSet.add(fileItem);

                    }
                } else {
                    addAnimation(gridViewHolder.checkBox);
                    if (isChecked(fileItem)) {//同步列表绑定的选中文件
                        removeCheckedItem(fileItem);
                        //同步从父适配器的选中集合移除
                        parentCheckedSet.remove(fileItem);
                    }
                    //当有其中一个不全选的时候，父适配器里的checkall的自动变成不选中
                    titleHeaderCheckbox.setChecked(false);
                }
            }
        });
        // A long press puts the whole adapter into checkbox mode and checks the pressed cell.
        // Returning true consumes the event, so the click listener bound for this cell does not
        // also run.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                gridViewHolder.checkBox.setVisibility(View.VISIBLE);
                setCheckboxMode(true);
                gridViewHolder.checkBox.setChecked(true);
                return true;
            }
        });
        /*********************** 文件选中状态的同步  代码结束*******************/
        getImageView(itemPosition, gridViewHolder.ivItem);
        return convertView;
    }

    @Override
    public void setCheckSelectAll() {
        //已选的列表中先减去子适配中已存在的文件,然后全添加才不会重复
        parentCheckedSet.removeAll(getCheckedList());
        super.setCheckSelectAll();
        // getCheckedList() is read again after the super call, so the set receives whatever the
        // base class now counts as checked.
        parentCheckedSet.addAll(getCheckedList());
    }

    @Override
    public void setCheckSelectUnAll() {
        //已选的列表中减去子适配中已存在的文件
        parentCheckedSet.removeAll(getCheckedList());
        // The removal above reads the checked list before the base call runs.
        super.setCheckSelectUnAll();
    }

    public ImageView getImageView(int position, ImageView ivItem) {
        FileItem fileItem = (FileItem) getList().get(position);
        ivItem.setImageURI(Uri.parse(fileItem.getPath()));
        return ivItem;
    }

    private void addAnimation(View view) {
        // Fourteen keyframes grow the view from half size past full size to 1.3, then settle it
        // back to 1.0, so every check or uncheck ends at normal scale.
        float[] vaules = new float[]{0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f};
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
                ObjectAnimator.ofFloat(view, "scaleY", vaules)

        );
        // Both axes play together over 150 ms, which is about 11.5 ms for each of the 13 steps
        // between keyframes.
        set.setDuration(150);
        set.start();
    }

    /**
     * Per-cell cache of the image view and check box, stored as the cell's tag.
     */
    static class GridViewItemHolder {
        ImageView ivItem;
        CheckBox checkBox;
    }

}

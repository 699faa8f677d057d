/*
 * Shows transfer tasks as rows with an icon, name, progress bar, percentage and transferred/total
 * size, and keeps each row live by subscribing it to its task as an Observer. Outside checkbox
 * mode a tap pauses, resumes or opens the task's file according to its state, and a long press
 * enters checkbox mode. Inside checkbox mode, taps and check boxes edit the checked list. Each
 * holder remembers the task and observer it is bound to, so a recycled row unsubscribes from its
 * old task before subscribing to the new one. The bottom popup deletes the checked tasks from both
 * the transfer service and the list.
 */
package com.allarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.activity.ContactActivity;
import com.allarel.activity.TransferActivity;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.adapter.HLBaseFileItemCoutomBottomAdapter;
import com.calberio.nassdk.callback.PlayCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.task.TaskState;
import com.calberio.nassdk.task.TaskType;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class HLTaskListAdapter extends HLBaseFileItemCoutomBottomAdapter {
    public HLTaskListAdapter(List list, Context context) {
        super(list, context);
    }

    public HLTaskListAdapter(List list, Context context, View parentViewforPopwindow) {
        super(list, context, parentViewforPopwindow);
    }

    /**
     * Callback stored by setListFileItemOnClickCallBack.
     */
    HlinkCallBack hcb;

    public void setListFileItemOnClickCallBack(HlinkCallBack hcb) {
        this.hcb = hcb;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row is rendered directly by getCoustomView.
        return getCoustomView(position, convertView, parent);
    }

    @Override
    public View getCoustomView(int position, View convertView, ViewGroup parent) {

        final TransferHolder transferHolder;
        // Inflates the row once and caches its six views in the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.transfer_list_item, null);
            transferHolder = new TransferHolder();
            transferHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            transferHolder.ivState = (ImageView) convertView.findViewById(R.id.iv_state);
            transferHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            transferHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            transferHolder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
            transferHolder.tvSize = (TextView) convertView.findViewById(R.id.tv_transfer_size);
            convertView.setTag(transferHolder);
        } else {
            transferHolder = (TransferHolder) convertView.getTag();
        }
        final Task task = (Task) getItem(position);
        final TransferHolder th = transferHolder;
        final CheckBox checkBox = getCheckBox(position, convertView, parent);

        // The icon is the preview of the task's source file.
        playService.
                getFileItemPreView(context, task.getSrcFileItem(), th.ivIcon);
        th.tvName.setText(task.getTransferName());
        // A recycled row is still an observer of the task it showed before. Removing that observer
        // keeps the old task's updates from writing into this row; on a first binding there is no
        // observer to remove.
        if (th.observer != null) {
            th.task.deleteObserver(th.observer);
        }
        th.task = task;
        th.observer = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Each notification carries a Task.TaskInfo. The views are changed inside
                // runOnUIThread, whichever thread delivers the update.
                final Task.TaskInfo info = (Task.TaskInfo) data;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The bar takes its progress from the notification, while the text reads
                        // it from the task; a value of 42 shows as "42%".
                        th.progress.setProgress(info.getProgress());
                        th.tvState.setText(task.getProgress() + "%");
                        th.tvSize.setText(Disk.convertFileSize(task.getTransferSize()) + "/" + Disk.convertFileSize(task.getTotalSize()));
                        // The state picks the action icon: a wait icon while waiting, pause while
                        // running, start while paused, a selected mark when finished, and stop on
                        // error.
                        switch (info.getState()) {
                            case TASK_STATE_WAITING: {
                                th.ivState.setImageResource(R.mipmap.ic_tasklist_wait);
                                break;
                            }
                            case TASK_STATE_RUNNING: {
                                th.ivState.setImageResource(R.mipmap.ic_tasklist_pause);
                                break;
                            }
                            case TASK_STATE_PAUSE: {
                                th.ivState.setImageResource(R.mipmap.ic_tasklist_start);
                                break;
                            }
                            case TASK_STATE_FINISH: {
                                // A finished task forces both the bar and the text to 100,
                                // whatever progress was reported.
                                th.progress.setProgress(100);
                                th.tvState.setText("100%");
                                th.ivState.setImageResource(R.drawable.ic_file_list_selected);
                                break;
                            }
                            case TASK_STATE_ERROR: {
                                // On error the size text is replaced by the error string.
                                th.tvSize.setText(R.string.task_error);
                                th.ivState.setImageResource(R.mipmap.ic_tasklist_stop);
                                break;
                            }
                        }
                    }
                });
            }
        };
        // Subscribed after the holder is updated, so the next binding of this row can find and
        // remove this observer.
        task.addObserver(th.observer);
        if (!isCheckboxMode()) {
            th.ivState.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap acts on the current status: waiting or running tasks pause, paused
                    // or failed tasks restart, and finished tasks open their result.
                    switch (task.getStatus()) {
                        case TASK_STATE_WAITING:
                        case TASK_STATE_RUNNING: {
                            task.pause();
                            break;
                        }
                        case TASK_STATE_PAUSE:
                        case TASK_STATE_ERROR: {
                            // Restarts the task, marks it running, redraws the row at once and
                            // reloads the list, without waiting for the next notification.
                            task.startTask(false);
                            task.setState(TaskState.TASK_STATE_RUNNING);
                            th.progress.setProgress(task.getProgress());
                            th.tvState.setText(task.getProgress() + "%");
                            th.ivState.setImageResource(R.mipmap.ic_tasklist_pause);
                            th.tvSize.setText(Disk.convertFileSize(task.getTransferSize()) + "/" + Disk.convertFileSize(task.getTotalSize()));
                            reloadData();
                            break;
                        }
                        case TASK_STATE_FINISH: {
                            // Downloads open the local copy at the destination folder joined with
                            // the source name; a destination "/sdcard/Download" and source "a.jpg"
                            // give "/sdcard/Download/a.jpg". Uploads open the source item itself.
                            FileItem item = null;
                            if (task.getType() == TaskType.TASK_TYPE_SMB_DOWNLOAD) {
                                item = new LocalFileItem(task.getDestFileItem().getPath() + "/" + task.getSrcFileItem().getName());
                            } else if (task.getType() == TaskType.TASK_TYPE_SMB_UPLOAD) {
                                item = task.getSrcFileItem();
                            } else if (task.getType() == TaskType.TASK_TYPE_REMOTE_UPLOAD) {
                                item = task.getSrcFileItem();
                            } else if (task.getType() == TaskType.TASK_TYPE_REMOTE_DOWNLOAD) {
                                item = new LocalFileItem(task.getDestFileItem().getPath() + "/" + task.getSrcFileItem().getName());
                            }
                            // A folder is not played. Instead the context is cast to
                            // TransferActivity and its pager moves to page 2, so finished folders
                            // need this adapter to run inside that activity.
                            if (item.isDir()) {
                                ((TransferActivity) context).setCurrentPager(2);
                                return;
                            }
                            // Files are handed to playService with an empty callback.
                            playService.
                                    play(context, item, new PlayCallBack() {
                                        @Override
                                        public void onFinished(Object obj) {

                                        }
                                    });
                            break;
                        }
                    }
                }
            });

            // A long press enters checkbox mode with this task. Returning true consumes the event.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setCheckboxModeWithObj(task);
                    return true;
                }
            });
        } else {
            // In checkbox mode the check box takes the place of the state icon.
            th.ivState.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap toggles the task in the checked list.
                    if (isChecked(task)) {
                        removeCheckedItem(task);
                    } else {
                        addCheckedItem(task);
                    }
                }
            });

            // Set before setChecked below, so restoring a state that differs from the recycled box
            // fires this listener. The listener then adds or removes this same task to match.
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        addCheckedItem(task);
                    }else{
                        removeCheckedItem(task);
                    }
                }
            });
            if(isChecked(task)){
                checkBox.setChecked(true);
            }else{
                checkBox.setChecked(false);

            }
        }
        return convertView;
    }

    @Override
    public ImageView getPreviewIcon(int position, View convertView, ViewGroup parent) {
        // No preview icon is supplied; icons are loaded in getCoustomView instead.
        return null;
    }

    @Override
    public CheckBox getCheckBox(int position, View convertView, ViewGroup parent) {
        // Looked up on each call, so convertView must not be null.
        return (CheckBox) convertView.findViewById(R.id.file_checkbox);
    }

    @Override
    public Intent getContactIntent(FileItem contactFileItem) {
        // The item is cached by ParamsCached, and only its key goes into the "fileItem" extra for
        // ContactActivity.
        String key = ParamsCached.putPrams(contactFileItem);
        Intent it = new Intent(context, ContactActivity.class);
        it.putExtra("fileItem", key);
        return it;
    }

    @Override
    public void setNomalConvertViewOnClickProcess(int position, View convertView, ViewGroup parent) {
        // Same inflation as getCoustomView; the holder gives the click handler the views it needs
        // to refresh.
        final TransferHolder transferHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.transfer_list_item, null);
            transferHolder = new TransferHolder();
            transferHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            transferHolder.ivState = (ImageView) convertView.findViewById(R.id.iv_state);
            transferHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            transferHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            transferHolder.tvState = (TextView) convertView.findViewById(R.id.tv_state);
            transferHolder.tvSize = (TextView) convertView.findViewById(R.id.tv_transfer_size);
            convertView.setTag(transferHolder);
        } else {
            transferHolder = (TransferHolder) convertView.getTag();
        }
        final Task task = (Task) getList().get(position);
        final TransferHolder th = transferHolder;
        // A second tap handler keyed on getTaskState(). Running tasks pause, paused tasks restart
        // with an immediate redraw, finished tasks open their result as in getCoustomView, failed
        // tasks only get startTask(false), and waiting matches no case and does nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskState taskState = task.getTaskState();
                switch (taskState) {
                    case TASK_STATE_RUNNING:

                    {
                        task.pause();
                        break;
                    }

                    case TASK_STATE_PAUSE:

                    {
                        task.startTask(false);
                        task.setState(TaskState.TASK_STATE_RUNNING);
                        th.progress.setProgress(task.getProgress());
                        th.tvState.setText(task.getProgress() + "%");
                        th.ivState.setImageResource(R.mipmap.ic_tasklist_pause);
                        th.tvSize.setText(Disk.convertFileSize(task.getTransferSize()) + "/" + Disk.convertFileSize(task.getTotalSize()));
                        reloadData();
                        break;
                    }

                    case TASK_STATE_FINISH:

                    {

                        // Same choice of item as in getCoustomView: the local copy for downloads,
                        // the source item for uploads.
                        FileItem item = null;
                        if (task.getType() == TaskType.TASK_TYPE_SMB_DOWNLOAD) {
                            item = new LocalFileItem(task.getDestFileItem().getPath() + "/" + task.getSrcFileItem().getName());
                        } else if (task.getType() == TaskType.TASK_TYPE_SMB_UPLOAD) {
                            item = task.getSrcFileItem();
                        } else if (task.getType() == TaskType.TASK_TYPE_REMOTE_UPLOAD) {
                            item = task.getSrcFileItem();
                        } else if (task.getType() == TaskType.TASK_TYPE_REMOTE_DOWNLOAD) {
                            item = new LocalFileItem(task.getDestFileItem().getPath() + "/" + task.getSrcFileItem().getName());
                        }
                        // Needs a TransferActivity context, as in getCoustomView.
                        if (item.isDir()) {
                            ((TransferActivity) context).setCurrentPager(2);
                            return;
                        }
                        playService.
                                play(context, item, new PlayCallBack() {
                                    @Override
                                    public void onFinished(Object obj) {

                                    }
                                });
                        break;
                    }

                    // Unlike the paused case, this only restarts the task and redraws nothing
                    // here.
                    case TASK_STATE_ERROR: {
                        task.startTask(false);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public PopupWindow initBottom() {
        // Builds a full-width popup that holds the delete action for checked tasks.
        View view = View.inflate(context, R.layout.transfer_bottom, null);
        PopupWindow popWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout llDetele = (LinearLayout) view.findViewById(R.id.ll_delete);
        llDetele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List checkedList = getCheckedList();
                // With nothing checked, a toast asks for a selection and nothing is removed.
                if (checkedList.isEmpty()) {
                    HLToastUtil.createToast(context, R.string.select_task).show();
                    return;
                }
               // The tasks are removed from the transfer service first, then from the adapter's
               // list, and checkbox mode ends last.
               transferService.removeTasks(checkedList);
                removeAllList(checkedList);
                setCheckboxMode(false);
            }
        });
        return popWindow;

    }

    /**
     * Views of one row, plus the task and observer it is currently subscribed to; getCoustomView
     * uses those last two to unsubscribe before rebinding the row.
     */
    static class TransferHolder {
        public ImageView ivIcon;
        public ImageView ivState;
        public ProgressBar progress;
        public TextView tvName;
        public TextView tvState;
        public TextView tvSize;
        public Task task;
        public Observer observer;
    }
}

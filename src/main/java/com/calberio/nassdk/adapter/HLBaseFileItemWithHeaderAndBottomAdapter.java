/*
 * Builds and wires the bottom editing bar shown while list items are checked: download, share,
 * delete and cut buttons, plus a more menu with copy, rename and set-as-wallpaper. initBottom
 * creates the bar and attaches each button's listener. Each listener reads getCheckedList when it
 * is clicked, checks the selection, and then opens a confirm, input or progress popup over
 * parentView. Rename, wallpaper and delete do their slow work through ThreadManager.exec and come
 * back through runOnUIThread to refresh the list, close popups and leave checkbox mode. The
 * progress popups share the progressPopWindow, ivLoading, tvLoadMsg and tvCancel fields, so only
 * the most recently built one is reachable through them.
 */
package com.calberio.nassdk.adapter;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calberio.HlinkCallBack;
import com.calberio.device.api.DeviceRequestCallback;
import com.calberio.device.api.DeviceResponse;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.R;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.EditTextInputUtils;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.NetStateUtils;
import com.calberio.nassdk.view.FileEditBottomPopwindow;
import com.calberio.nassdk.view.HLCenterTextView;
import com.calberio.network.api.ApiError;
import com.calberio.network.api.ApiException;
import com.calberio.utils.ThreadManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe: 拥有底部编辑按钮（initBottom）的适配器
 */
public abstract class HLBaseFileItemWithHeaderAndBottomAdapter extends HLBaseFileItemCoutomBottomAdapter {

    /**
     * Created by initBottom and returned from it; the more-menu listener reads its more icon and
     * its height from it, so initBottom must run before any of these clicks can happen.
     */
    private FileEditBottomPopwindow fileEditBottomPopwindow;
    /**
     * Delete confirmation popup, rebuilt on every delete click; dismissConfirmDialogPopWindow
     * closes whichever instance was built last.
     */
    private PopupWindow confirmPopWindow;
    /**
     * Progress popup shared by wallpaper, delete and share; each of them builds a new instance
     * into this field, so dismissProgressPopWindow only reaches the latest one.
     */
    private PopupWindow progressPopWindow;
    /**
     * Loading image of the current progress popup; every builder casts its background to
     * AnimationDrawable, so the layout must give it one.
     */
    private ImageView ivLoading;
    /**
     * Status text of the current progress popup, set to delete counts such as 2/5 or to share
     * percentages.
     */
    private TextView tvLoadMsg;
    /**
     * Cancel button of the current progress popup; hidden for wallpaper and delete, shown only for
     * share, where it stops the transfer.
     */
    private TextView tvCancel;
    /**
     * Rows of the more menu, reassigned each time the menu is opened.
     */
    private TextView tvWallPaper, tvRename, tvCopy;
    /**
     * Polling timer for the batch delete; created on demand and set back to null when a final
     * state arrives, so the next delete gets a fresh one.
     */
    private Timer timer = null;

    /**
     * Every constructor only forwards its arguments to the matching superclass constructor; the
     * popups and listeners are created later, when initBottom runs.
     */
    public HLBaseFileItemWithHeaderAndBottomAdapter(Context context) {
        super(context);
    }

    public HLBaseFileItemWithHeaderAndBottomAdapter(Context context, View parentViewForPopwindow) {
        super(context, parentViewForPopwindow);
    }

    public HLBaseFileItemWithHeaderAndBottomAdapter(FileItem rootFileItem, Context context) {
        super(rootFileItem, context);
    }

    public HLBaseFileItemWithHeaderAndBottomAdapter(FileItem rootFileItem, Context context, View parentViewForPopwindow) {
        super(rootFileItem, context, parentViewForPopwindow);
    }

    public HLBaseFileItemWithHeaderAndBottomAdapter(FileItem rootFileItem, Context context, View parentViewForPopwindow, FileType fileType) {
        super(rootFileItem, context, parentViewForPopwindow, fileType);
    }

    public HLBaseFileItemWithHeaderAndBottomAdapter(FileItem rootFileItem, Context context, FileType justShowFileType) {
        super(rootFileItem, context, justShowFileType);
    }

    public HLBaseFileItemWithHeaderAndBottomAdapter(List<FileItem> fileItemList, Context context) {
        super(fileItemList, context);
    }

    public HLBaseFileItemWithHeaderAndBottomAdapter(List fileItemList, Context context, View parentViewForPopwindow) {
        super(fileItemList, context, parentViewForPopwindow);
    }

    /**
     * 初始化底部文件编辑弹窗
     */
    @Override
    public PopupWindow initBottom() {
        // Inflates the bar layout; the popup gets full width and a fixed height of 67dp, converted
        // to pixels for the device density.
        View bootomView = View.inflate(context, R.layout.file_edit_bottom, null);
        //设置弹窗宽高
        fileEditBottomPopwindow = new FileEditBottomPopwindow(bootomView, RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 67f));

        // Download, delete and cut are wired in every mode, while share depends on the remote
        // check below.
        initDownload(fileEditBottomPopwindow.getLlDownload());
        if (SingletonSetting.getInstance().isRemote()) {  // 远程时隐藏分享
            fileEditBottomPopwindow.getLlShare().setVisibility(View.GONE);
        } else {
            fileEditBottomPopwindow.getLlShare().setVisibility(View.VISIBLE);
            // The share listener is attached only in this local branch, so in remote mode the
            // share row is neither visible nor wired.
            initShare(fileEditBottomPopwindow.getLlShare());
        }
        initDetele(fileEditBottomPopwindow.getLlDelete());
        initCut(fileEditBottomPopwindow.getLlCut());

        // Each tap on more builds a fresh menu popup: the icon switches to its selected drawable,
        // the copy and wallpaper rows are shown or hidden for the current user and selection, and
        // each row gets a new listener bound to this popup instance.
        fileEditBottomPopwindow.setMoreListener(new View.OnClickListener() {

            private ImageView ivMore;
            private PopupWindow morePopWindow;

            @Override
            public void onClick(View v) {
                ivMore = fileEditBottomPopwindow.getIvMore();

                ivMore.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_photo_more_select));
                View view = View.inflate(context, R.layout.popwindow_more_photo, null);
                tvWallPaper = (TextView) view.findViewById(R.id.tv_wallpaper);
                tvRename = (TextView) view.findViewById(R.id.tv_rename);
                tvCopy = (TextView) view.findViewById(R.id.tv_copy);
                View line_copy = view.findViewById(R.id.line_copy);
                View line_wallpaper = view.findViewById(R.id.line_wallpaper);

                // 访客隐藏复制
                if (SingletonSetting.getInstance().getUserName() != null && SingletonSetting.getInstance().getUserName().equals("guest")) {
                    tvCopy.setVisibility(View.GONE);
                    line_copy.setVisibility(View.GONE);
                } else {
                    tvCopy.setVisibility(View.VISIBLE);
                    line_copy.setVisibility(View.VISIBLE);
                }
                // With nothing checked this block is skipped and the wallpaper row keeps the
                // visibility it has in the layout. One checked IMG_FILE shows the row; two images,
                // or a single item of another type, hide it.
                if (getCheckedList().size() != 0) {
                    FileItem f = (FileItem) getCheckedList().get(0);
                    // 如果已经选中了图片文件，那么显示设置壁纸
                    if (getCheckedList().size() == 1 && f.getFileType() == FileType.IMG_FILE) {  // 设置壁纸只支持图片文件
                        tvWallPaper.setVisibility(View.VISIBLE);
                        line_wallpaper.setVisibility(View.VISIBLE);
                    } else {
                        tvWallPaper.setVisibility(View.GONE);
                        line_wallpaper.setVisibility(View.GONE);
                    }
                }
                // Focusable and outside-touchable with a non-null background, so a tap outside or
                // the back key dismisses the menu; the dismiss listener then undims the screen and
                // restores the deselected icon.
                morePopWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                morePopWindow.setFocusable(true);
                morePopWindow.setOutsideTouchable(true);
                morePopWindow.setBackgroundDrawable(new BitmapDrawable());
                morePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        backgroundAlpha(1f);
                        ivMore.setImageDrawable(context.getResources().getDrawable(R.drawable.btn_photo_more_deselect));
                    }
                });
                // 设置动画
                morePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
                // Anchored at the bottom of parentView and lifted by the bar's height, so the menu
                // sits just above the edit bar instead of covering it.
                morePopWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, fileEditBottomPopwindow.getHeight());
                // Dims the window while the menu is open; every popup in this class pairs such a
                // call with backgroundAlpha(1f) in its dismiss listener.
                backgroundAlpha(0.5f);
                // Copy reuses the destination intent the subclass gives for cut and adds the
                // boolean extra copyto set to true; with nothing checked it only shows a toast and
                // leaves the menu open.
                tvCopy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getCheckedList().size() == 0) {
                            HLToastUtil.createToast(context, R.string.please_select_need_copy_file).show();
                            return;
                        }
                        Intent cutToActivityIntent = getCutToActivityIntent();
                        cutToActivityIntent.putExtra("copyto", true);
                        context.startActivity(cutToActivityIntent);
                        morePopWindow.dismiss();
                        setCheckboxMode(false);
                    }
                });
                // Rename needs exactly one checked item: none or several give a toast and keep the
                // menu open, while one item opens the rename popup, toggles the keyboard and then
                // closes the more menu.
                tvRename.setOnClickListener(new View.OnClickListener() {
                    private PopupWindow renamePopWindow;

                    @Override
                    public void onClick(View v) {
                        if (getCheckedList().isEmpty()) {
                            HLToastUtil.createToast(context, R.string.rename_toast).show();
                        } else if (getCheckedList().size() != 1) {
                            HLToastUtil.createToast(context, R.string.select_only_one_rename).show();
                        } else {
                            FileItem fileItem = (FileItem) getCheckedList().get(0);
                            showRenamePopWindow(fileItem);
                            showOrHideKeyBoard();
                            morePopWindow.dismiss();
                        }
                    }

                    /**
                     * 弹出键盘
                     */
                    private void showOrHideKeyBoard() {
                        // toggleSoftInput flips the keyboard's current state rather than forcing
                        // it open; the call is posted through runOnUIThread with 0 as its second
                        // argument, and the rename popup is already showing when it is made.
                        runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }, 0);
                    }

                    /**
                     * 显示重命名弹窗
                     */
                    private void showRenamePopWindow(final FileItem fileItem) {
                        // Reuses the new-folder layout; its title is overwritten with the rename
                        // string.
                        View view = View.inflate(context, R.layout.newforder_popwindow, null);
                        renamePopWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        final EditText etRename = (EditText) view.findViewById(R.id.et_newforder);
                        TextView tvCancel2 = (TextView) view.findViewById(R.id.tv_cancel2);
                        TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
                        ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
                        TextView tvNewReTitle = (TextView) view.findViewById(R.id.tv_newfolder_rename_title);
                        tvNewReTitle.setText(context.getResources().getString(R.string.rename));
                        // Both EditTextInputUtils filters are installed on the field before any
                        // text is set in it, and long-press is turned off for it.
                        EditTextInputUtils.setEditTextInhibitInputSpace(etRename);
                        EditTextInputUtils.setEditTextInhibitInputSpeChat(context, etRename);
                        etRename.setLongClickable(false);
                        renamePopWindow.setFocusable(true);
                        renamePopWindow.setOutsideTouchable(true);
                        renamePopWindow.setBackgroundDrawable(new BitmapDrawable());
                        backgroundAlpha(0.5f);
                        renamePopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        renamePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                backgroundAlpha(1f);
                            }
                        });
                        // Directory names may end with a slash, which is dropped for display:
                        // "Photos/" is shown as "Photos".
                        String name = fileItem.getName();
                        if (name.endsWith("/")) {
                            name = name.substring(0, name.length() - 1);
                        }
                        etRename.setText(name);
                        // The dot index comes from the original name. For photo.jpg it is 5, so
                        // characters 0 to 5 ("photo") are pre-selected and typing replaces only
                        // the base name. For a.txt it is 1, which fails the > 1 test, so like
                        // directories and dotless names the whole text is selected on focus.
                        int lastIndexOf = fileItem.getName().lastIndexOf(".");

                        if (!fileItem.isDir() && lastIndexOf > 1) {
                            etRename.setSelection(0, lastIndexOf);
                        } else {
                            etRename.setSelectAllOnFocus(true);
                        }
                        tvNewReTitle.setText(R.string.rename);
                        // 设置动画
                        renamePopWindow.setAnimationStyle(R.style.popwindow_anim_style);
                        // Shown at the very bottom with no offset; the SOFT_INPUT_ADJUST_RESIZE
                        // mode set above lets the popup resize when the keyboard opens.
                        renamePopWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                        ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The clear icon only empties the field; the popup stays open.
                                etRename.setText("");
                            }
                        });

                        tvCancel2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                renamePopWindow.dismiss();
                            }
                        });


                        tvConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The first check catches an empty field and the second a field of
                                // only spaces; both show the same toast and keep the popup open.
                                if (TextUtils.isEmpty(etRename.getText())) {
                                    HLToastUtil.createToast(context, R.string.input_file_name).show();
                                    return;
                                }
                                if (TextUtils.isEmpty(etRename.getText().toString().trim())) {
                                    HLToastUtil.createToast(context, R.string.input_file_name).show();
                                    return;
                                }

                                //对新名字做有效性判断
                                boolean showDialog = SingletonSetting.getInstance().checkNewfolderName(context, etRename, getList());
                                // A true result from checkNewfolderName, which is given the field
                                // and the current list, ends the confirm here and leaves the popup
                                // open.
                                if (showDialog) {
                                    return;
                                }
                                // Files also need a non-blank part before the last dot: "abc.txt"
                                // passes with "abc", while ".txt" and " .txt" leave an empty or
                                // blank base and are refused. A name without a dot is checked
                                // whole, and directories skip this check.
                                if (!fileItem.isDir()) {
                                    String str = etRename.getText().toString();
                                    int lastIndexOf = str.lastIndexOf(".");
                                    String name = lastIndexOf >= 0 ? str.substring(0, lastIndexOf) : str;
                                    if (TextUtils.isEmpty(name.toString().trim())) {
                                        HLToastUtil.createToast(context, R.string.input_file_name).show();
                                        return;
                                    }
                                }
                                // The rename runs on a worker thread; once fileItem.rename
                                // returns, the list refresh, popup close, exit from checkbox mode
                                // and success toast are posted to the UI thread.
                                ThreadManager.exec(new Runnable() {
                                    @Override
                                    public void run() {
                                        fileItem.rename(etRename.getText().toString());
                                        runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyDataSetChanged();
                                                refresh();
                                                renamePopWindow.dismiss();
                                                setCheckboxMode(false);
                                                HLToastUtil.createToast(context, R.string.rename_suc).show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
                // Exactly one checked image is required. The type is checked again here, even
                // though the row is only shown for a single image, and both the several-items and
                // wrong-type refusals use the select_only_one toast.
                tvWallPaper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getCheckedList().isEmpty()) {
                            HLToastUtil.createToast(context, R.string.select_wall_paper).show();
                        } else if (getCheckedList().size() != 1) {
                            HLToastUtil.createToast(context, R.string.select_only_one).show();
                        } else {
                            final FileItem fileItem = (FileItem) getCheckedList().get(0);
                            if (fileItem.getFileType() != FileType.IMG_FILE) {
                                HLToastUtil.createToast(context, R.string.select_only_one).show();
                            } else {
                                // The menu closes and the progress popup appears before the worker
                                // starts, so the spinner is visible during the decode and the
                                // wallpaper call.
                                morePopWindow.dismiss();
                                showSerWallPaperProgressPopWindow();
                                ThreadManager.exec(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean isSuccess = false;
                                        Drawable drawable = null;
                                        InputStream in = null;
                                        try {
                                            in = fileItem.getInputStream();
                                            // The stream is decoded into a Drawable with the file
                                            // name as its source name; a null result skips
                                            // setBitmap and leaves isSuccess false.
                                            drawable = Drawable.createFromStream(in, fileItem.getName());
                                            WallpaperManager wm = WallpaperManager.getInstance(context);
                                            if (drawable != null) {
                                                // WallpaperManager.setBitmap takes a Bitmap, so the
                                                // Drawable is drawn into one first.
                                                wm.setBitmap(drawableToBitmap(drawable));
                                                isSuccess = true;
                                            }
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        } finally {
                                            // The stream is closed in finally so that both paths
                                            // release it. The result is posted from finally as
                                            // well, so the spinner also closes after an
                                            // IOException, showing the failure toast.
                                            if (in != null) {
                                                try {
                                                    in.close();
                                                } catch (IOException e2) {
                                                    e2.printStackTrace();
                                                }
                                            }
                                            // isSuccess is reassigned above, so it is copied into
                                            // a final local that the anonymous Runnable can
                                            // capture.
                                            final boolean fIsSuccess = isSuccess;
                                            runOnUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressPopWindow.dismiss();
                                                    setCheckboxMode(false);
                                                    if (fIsSuccess) {
                                                        HLToastUtil.createToast(context, R.string.has_set_to_wall_paper).show();
                                                    } else {
                                                        HLToastUtil.createToast(context, R.string.set_to_wall_paper_failed).show();
                                                    }
                                                }
                                            });
                                        }


                                    }
                                });
                            }
                        }
                    }

                    /**
                     * 显示进度弹窗
                     */
                    private void showSerWallPaperProgressPopWindow() {
                        // Builds a 67dp progress popup with its cancel button hidden, because the
                        // wallpaper job offers no cancel path, and starts the loading animation
                        // before showing it.
                        View view2 = View.inflate(context, R.layout.file_edit_bottom_progress, null);
                        progressPopWindow = new PopupWindow(view2, RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 67f));
                        progressPopWindow.setFocusable(true);
                        progressPopWindow.setOutsideTouchable(true);
                        progressPopWindow.setBackgroundDrawable(new BitmapDrawable());

                        backgroundAlpha(0.5f);
                        progressPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                backgroundAlpha(1f);
                            }
                        });
                        // 设置动画
                        progressPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
                        // 监听事件
                        progressPopWindow.setTouchInterceptor(new View.OnTouchListener() {
                            // Consumes an outside touch only while the popup is not focusable;
                            // otherwise it returns false and the popup's own outside-touch
                            // handling runs.
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {// 点击弹窗外部
                                    if (!progressPopWindow.isFocusable()) {// 弹窗无焦点时拦截该事件
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                        ivLoading = (ImageView) view2.findViewById(R.id.iv_loading);
                        tvLoadMsg = (TextView) view2.findViewById(R.id.tv_loadingmsg);
                        tvCancel = (TextView) view2.findViewById(R.id.tv_cancel);
                        tvCancel.setVisibility(View.GONE);
                        tvLoadMsg.setText(R.string.setting_wall_paper);
                        // The cast requires the loading image's background to be an
                        // AnimationDrawable and fails otherwise.
                        final AnimationDrawable anim = (AnimationDrawable) ivLoading.getBackground();
                        anim.start();
                        progressPopWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                    }

                    //drawable 转bitmap
                    private Bitmap drawableToBitmap(Drawable drawable) {
                        // Uses the drawable's intrinsic size. ARGB_8888 (4 bytes per pixel) is
                        // chosen unless the drawable reports OPAQUE, in which case RGB_565 (2
                        // bytes per pixel) is used: an opaque 1080x1920 image takes about 4 MB
                        // instead of about 8 MB.
                        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bitmap);
                        // The bounds are set to the bitmap's size before drawing; otherwise the
                        // drawable would paint within whatever bounds it already had.
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight());

                        drawable.draw(canvas);
                        return bitmap;
                    }

                });
            }
        });

        // Returned as a PopupWindow; when to show it is left to the caller.
        return fileEditBottomPopwindow;
    }

    /**
     * 设置剪切到按钮
     */
    private void initCut(LinearLayout llCut) {
        // Cut needs at least one checked item. It then opens the subclass's destination screen and
        // leaves checkbox mode straight away, without waiting for that screen's result.
        llCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCheckedList().size() == 0) {
                    HLToastUtil.createToast(context, R.string.please_select_need_cut_file).show();
                    return;
                }
                context.startActivity(getCutToActivityIntent());
                setCheckboxMode(false);
            }

        });
    }

    /**
     * 获取剪切到的activity
     */
    public abstract Intent getCutToActivityIntent();


    /**
     * Wires the download button. It checks the selection and refuses folders in remote mode. It
     * then either queues the checked files with transferService.downloadFiles, or asks first when
     * on mobile data and the wifi-only setting is on.
     */
    public void initDownload(View viewDownload) {
        viewDownload.setOnClickListener(new View.OnClickListener() {

            // Holds the mobile-data warning popup while it is open; its dismiss listener sets it
            // back to null.
            private PopupWindow downloadToastPopwindow;

            @Override
            public void onClick(View v) {
                //判空
                if (getCheckedList().isEmpty()) {
                    HLToastUtil.createToast(context, R.string.download_toast).show();
                } else {
                    //远程时不支持文件夹下载，给出提示
                    if (SingletonSetting.getInstance().isRemote()) {
                        // In remote mode one folder anywhere in the selection cancels the whole
                        // download: the toast shows, checkbox mode ends and no file is queued.
                        List<FileItem> cList = getCheckedList();
                        for (int i = 0; i < cList.size(); i++) {
                            FileItem f = cList.get(i);
                            if (f.getFileType() == FileType.DIR) {
                                HLToastUtil.createToast(context, R.string.pause_no_support_folder_upload_and_download).show();
                                setCheckboxMode(false);
                                return;
                            }
                        }
                    }

                    // A result of 1 from getAPNType is treated as wifi and 0 as no network. Any
                    // other value goes through the mobile-data setting.
                    if (NetStateUtils.getAPNType(context) != 1 && NetStateUtils.getAPNType(context) != 0) { //没有使用wifi
                        // isWifiEnvironment is the user's setting for mobile data, read fresh on
                        // each click, so a change to it takes effect on the next download.
                        boolean wifiEnvironment = SingletonSetting.getInstance().isWifiEnvironment();
                        if (!wifiEnvironment) { //允许在流量环境下传输文件，直接加入下载列表
                            transferService.downloadFiles(getCheckedList(), null);
                            setCheckboxMode(false);
                            HLToastUtil.createToast(context, R.string.add_transfer_list).show();
                        } else {  //不允许在流量环境下传输文件，提示用户
                            showNetStateDownloadToastPopwindow();
                        }
                    } else { //使用了wifi
                        // getAPNType is read once more here: 0 gives the no-network toast and
                        // keeps the selection and checkbox mode, while 1 queues the download at
                        // once.
                        int apnType = NetStateUtils.getAPNType(context);
                        if (apnType == 0) {//没有网络
                            HLToastUtil.createToast(context, R.string.current_net_is_no).show();
                        } else {   //wifi网络
                            transferService.downloadFiles(getCheckedList(), null);
                            setCheckboxMode(false);
                            HLToastUtil.createToast(context, R.string.add_transfer_list).show();
                        }

                    }
                    // Reached on every click with a non-empty selection, except when the
                    // remote-folder check returned early.
                    Log.i("HLBaseFileItem", "setDownloadListener");
                }

            }

            // The warning popup is 148dp tall. Cancel leaves checkbox mode without downloading;
            // confirm queues the checked files, leaves checkbox mode, shows the queued toast and
            // closes.
            private void showNetStateDownloadToastPopwindow() {
                View view = View.inflate(context, R.layout.show_net_state_dialog, null);
                downloadToastPopwindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 148f));
                downloadToastPopwindow.setFocusable(true);
                downloadToastPopwindow.setOutsideTouchable(true);
                //设置点击弹窗外
                downloadToastPopwindow.setBackgroundDrawable(new BitmapDrawable());
                backgroundAlpha(0.5f);
                downloadToastPopwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        backgroundAlpha(1f);
                        // Cleared on dismiss, so a new popup is built the next time the warning is
                        // needed.
                        downloadToastPopwindow = null;
                    }
                });

                TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
                TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
                HLCenterTextView tvToastTitle = (HLCenterTextView) view.findViewById(R.id.tv_net_state_toast_title);
                tvToastTitle.setText(context.getResources().getString(R.string.net_state_download_toast));
                // 取消下载
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadToastPopwindow.dismiss();
                        setCheckboxMode(false);
                    }
                });
                //提示时点击确定直接加入下载列表
                tvConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checked list is read when confirm is tapped, not when the warning
                        // opened, so checkbox mode must still be on; it is left only after the
                        // files are queued.
                        transferService.downloadFiles(getCheckedList(), null);
                        setCheckboxMode(false);
                        HLToastUtil.createToast(context, R.string.add_transfer_list).show();
                        downloadToastPopwindow.dismiss();
                    }
                });

                downloadToastPopwindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    /**
     * Share allows exactly one checked item and no folder; since the size is already fixed at 1,
     * the loop checks just that one item. A selection that passes goes to the share progress
     * popup, which starts the transfer.
     */
    public void initShare(View viewShare) {
        viewShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判空
                if (getCheckedList().isEmpty()) {
                    HLToastUtil.createToast(context, R.string.share_toast).show();
                } else if (getCheckedList().size() != 1) {
                    HLToastUtil.createToast(context, R.string.choiceOnlyOne).show();
                } else {
                    //分享不支持文件夹。
                    for (int i = 0; i < getCheckedList().size(); i++) {
                        FileItem fileItem = (FileItem) getCheckedList().get(i);
                        if (fileItem.isDir()) {
                            HLToastUtil.createToast(context, R.string.share_cannot_share_folder_toast).show();
                            return;
                        }
                    }
                    showShareProgessPopwindow();
                }
            }
        });
    }

    /**
     * 设置删除按钮
     */
    public void initDetele(View viewDetele) {
        // With nothing checked, delete only shows a toast; otherwise a confirm popup asks first.
        viewDetele.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判空
                if (getCheckedList().isEmpty()) {
                    HLToastUtil.createToast(context, R.string.delete_toast).show();
                } else {
                    showDeleteConfirmDialogPopWindow();
                }
            }

            // Builds a new 148dp confirm popup on every call, dims with backgroundAlpha(0.3f), and
            // when showing it also lowers the activity window's alpha through setBackgroud.
            private void showDeleteConfirmDialogPopWindow() {
                //1.加载popupwindow布局
                View view = View.inflate(context, R.layout.file_edit_bottom_dialog, null);
                confirmPopWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 148f));
                confirmPopWindow.setFocusable(true);
                confirmPopWindow.setOutsideTouchable(true);
                //3.设置点击弹窗外
                confirmPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                backgroundAlpha(0.3f);
                confirmPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        backgroundAlpha(1f);
                    }
                });

                TextView tvCancelDelete = (TextView) view.findViewById(R.id.tv_cancel);
                TextView tvConfirm = (TextView) view.findViewById(R.id.tv_confirm);
                // 取消删除
                tvCancelDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel only closes the confirm popup; its dismiss listener restores
                        // backgroundAlpha, and the selection and checkbox mode stay as they were.
                        dismissConfirmDialogPopWindow();
                    }
                });
                //确认删除
                tvConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Order: dismissHeaderAndBootomPopwindow runs first, then the confirm
                        // popup closes, and the progress popup is shown last.
                        dismissHeaderAndBootomPopwindow();
                        dismissConfirmDialogPopWindow();
                        showDeletePorgressPopWindow();
                    }

                    // Builds the delete progress popup, copies the selection and starts deleting
                    // on a worker thread, either as one batch request to the device or as one
                    // detele call per item.
                    private void showDeletePorgressPopWindow() {
                        View view2 = View.inflate(context, R.layout.file_edit_bottom_progress, null);
                        progressPopWindow = new PopupWindow(view2, RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 67f));
                        progressPopWindow.setFocusable(true);
                        progressPopWindow.setOutsideTouchable(true);
                        progressPopWindow.setBackgroundDrawable(new BitmapDrawable());
                        progressPopWindow.setOutsideTouchable(true);
                        backgroundAlpha(0.5f);
                        progressPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                backgroundAlpha(1f);
                            }
                        });
                        // 设置动画
                        progressPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
                        // 监听事件
                        progressPopWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {// 点击弹窗外部
                                    if (!progressPopWindow.isFocusable()) {// 弹窗无焦点时拦截该事件
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                        // These fields now point at the delete popup's views; the later count
                        // updates go through tvLoadMsg.
                        ivLoading = (ImageView) view2.findViewById(R.id.iv_loading);
                        tvLoadMsg = (TextView) view2.findViewById(R.id.tv_loadingmsg);
                        tvCancel = (TextView) view2.findViewById(R.id.tv_cancel);
                        tvCancel.setVisibility(View.GONE);

                        final AnimationDrawable anim = (AnimationDrawable) ivLoading.getBackground();
                        anim.start();
                        progressPopWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

                        // Copies the checked items into a new list, so the worker has its own
                        // snapshot even after setCheckboxMode(false) or other UI steps change the
                        // checked list.
                        final List cklist = new ArrayList<FileItem>(getCheckedList());

                        // 删除操作
                        tvLoadMsg.setText(context.getResources().getString(R.string.deteleing) + "1/" + cklist.size());
                        // The text starts at 1/N before any work is done, for example 1/4 for four
                        // items; in the batch branch it never advances past that.
                        ThreadManager.exec(new Runnable() {
                            @Override
                            public void run() {
                                // isVersionCode picks the path: true sends every path in one
                                // moveTo request and polls its state, while false deletes the
                                // items one by one on this thread.
                                if (SingletonSetting.getInstance().isVersionCode()) {
                                    final FileItem[] array = (FileItem[]) cklist.toArray(new FileItem[cklist.size()]);
                                    List<String> listPath = new ArrayList<>();
                                    for (int i = 0; i < array.length; i++) {//将文件路径保存到集合中
                                        // Every occurrence of "_guest" in a path is replaced with
                                        // "/guest", so "x_guest/a.jpg" becomes "x/guest/a.jpg";
                                        // other paths are added unchanged.
                                        String relativePath = array[i].getRelativePath();
                                        if (relativePath.contains("_guest")) {
                                            relativePath = relativePath.replace("_guest", "/guest"); //转换访客目录路径
                                        }
                                        listPath.add(relativePath);
                                    }
                                    // The current device is read once and kept final, so the
                                    // polling task keeps querying the same device even if the
                                    // current device changes.
                                    final NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
                                    String[] strings = listPath.toArray(new String[listPath.size()]);
                                    // Sends every path in one call with an empty string and the
                                    // fixed arguments 2 and 0; the callback's result decides
                                    // whether polling starts.
                                    nas.moveTo(strings,
                                            "",
                                            2,
                                            0,
                                            new DeviceRequestCallback() {
                                                @Override
                                                public void success(DeviceResponse response) {
                                                    // Only the result "101" starts polling; null or any
                                                    // other result returns without touching the UI, and
                                                    // the progress popup stays as it is.
                                                    String result = response.getResult();
                                                    if (result == null) return;
                                                    if (result.equals("101")) { //开始轮询删除状态

                                                        // A timer still held from an earlier delete is
                                                        // reused; a new one is made only when the field is
                                                        // null.
                                                        if (timer == null) {
                                                            timer = new Timer();
                                                        }
                                                        // java.util.Timer runs the task first after 1000 ms
                                                        // and then every 2000 ms on its own thread, and each
                                                        // run sends one queryFileState request.
                                                        timer.schedule(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                // 查询当前文件列表的状态
                                                                nas.queryFileState(new DeviceRequestCallback() {
                                                                    @Override
                                                                    public void success(DeviceResponse response) {
                                                                        String result = response.getResult();
                                                                        if (result == null) return;
                                                                        //{"progress":0,"state":10}
                                                                        try {
                                                                            // The reply is parsed as a JSON object; a missing
                                                                            // state or progress key makes getInt throw
                                                                            // JSONException, which is printed, and the next tick
                                                                            // queries again.
                                                                            JSONObject json = new JSONObject(result);
                                                                            int status = json.getInt("state");
                                                                            json.getInt("progress");
                                                                            // States 1–3 and unknown states keep polling. States
                                                                            // 0 (task gone, i.e. done), 10 and 11 stop polling and
                                                                            // finish the UI.
                                                                            switch (status) {
                                                                                case 1:
                                                                                case 2:
                                                                                case 3:
                                                                                    break;
                                                                                case 0://查询不到任务，执行完成
                                                                                case 10:
                                                                                case 11:
                                                                                    // Clearing the field lets the next delete create a
                                                                                    // new Timer. A late reply after that finds it null
                                                                                    // and has nothing left to finish.
                                                                                    if (timer == null) break;
                                                                                    timer.cancel();
                                                                                    timer = null;
                                                                                    // The list refresh, popup close and toast follow.
                                                                                    runOnUIThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            notifyDataSetChanged();
                                                                                            refresh();
                                                                                            setCheckboxMode(false);
                                                                                            anim.stop();
                                                                                            dismissProgressPopWindow();
                                                                                            HLToastUtil
                                                                                                    .createToast
                                                                                                            (context, R
                                                                                                            .string.delete_succ).show();
                                                                                        }
                                                                                    });
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }

                                                                    // A failed state query does nothing; the timer keeps
                                                                    // running and the next tick tries again.
                                                                    @Override
                                                                    public void exception(ApiException exception) {

                                                                    }

                                                                    @Override
                                                                    public void error(ApiError error) {

                                                                    }
                                                                });
                                                            }
                                                        }, 1000, 2000);
                                                    }
                                                }

                                                // Failures are printed and end the delete UI; no polling starts.
                                                @Override
                                                public void exception(ApiException exception) {
                                                    System.out.println("nas delete exception->" + exception
                                                            .getMessage());
                                                    showDeleteFailed(anim, exception.getMessage());
                                                }

                                                @Override
                                                public void error(ApiError error) {
                                                    System.out.println("nas delete error->" + error.getDesc());
                                                    showDeleteFailed(anim, error.getDesc());
                                                }
                                            });
                                } else {
                                    // Per-item path: each item's detele runs in turn on this
                                    // worker thread, and after item i the text shows (i+1)/N, for
                                    // example 1/3, then 2/3, then 3/3.
                                    for (int i = 0; i < cklist.size(); i++) {
                                        FileItem fileItem = (FileItem) cklist.get(i);
                                        fileItem.detele();
                                        Log.i("HLBaseFileItem", "delet progress -> " + i + "/" + cklist.size());
                                        // i changes on each iteration, so it is copied into a
                                        // final local for the posted Runnable.
                                        final int ii = i;
                                        runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvLoadMsg.setText(context.getResources().getString(R.string
                                                        .deteleing) + (ii + 1) + "/" + cklist.size());
                                            }
                                        });
                                    }
                                    // refresh runs on this worker thread after the loop. The list
                                    // notify, spinner stop, popup close and toast are then posted
                                    // through runOnUIThread with 3000 as its second argument,
                                    // where the keyboard toggle passes 0.
                                    refresh();
                                    runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                            setCheckboxMode(false);
                                            anim.stop();
                                            dismissProgressPopWindow();
                                            HLToastUtil.createToast(context, R.string.delete_succ).show();
                                        }
                                    }, 3000);

                                }


                                Log.i("show detele", "detele ->");
                            }
                        });
                    }
                });

                if (confirmPopWindow.isShowing()) {
                    confirmPopWindow.dismiss();
                } else {
                    // setBackgroud casts context to Activity, so this adapter must be built with
                    // an Activity context for delete to work.
                    setBackgroud((Activity) context);
                    confirmPopWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
                }

            }
        });
    }

    /**
     * 设置背景
     */
    public void setBackgroud(Activity activity) {
        // Sets the activity window's alpha to 0.4 in its layout params and writes them back with
        // setAttributes so that the window applies the change.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.4f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 取消删除弹窗
     */
    private void dismissConfirmDialogPopWindow() {
        // Does nothing when no confirm popup has been built yet.
        if (confirmPopWindow != null) {
            confirmPopWindow.dismiss();
        }
    }

    /**
     * 取消进度弹窗
     */
    private void dismissProgressPopWindow() {
        // Does nothing when no progress popup has been built yet; otherwise it closes only the one
        // built last.
        if (progressPopWindow != null) {
            progressPopWindow.dismiss();
        }
    }

    /**
     * Ends the delete UI after a failed batch request: it stops the animation, closes the progress
     * popup, leaves checkbox mode and shows the given message unchanged in a short Toast.
     */
    private void showDeleteFailed(final AnimationDrawable anim, final String msg) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                anim.stop();
                dismissProgressPopWindow();
                setCheckboxMode(false);
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * 显示分享进度
     */
    private void showShareProgessPopwindow() {
        // Unlike the wallpaper and delete popups, the share progress popup shows its cancel
        // button; the text starts as the preparing string followed by dots.
        View view2 = View.inflate(context, R.layout.file_edit_bottom_progress, null);
        progressPopWindow = new PopupWindow(view2, RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 67f));
        progressPopWindow.setFocusable(true);
        progressPopWindow.setOutsideTouchable(true);
        progressPopWindow.setBackgroundDrawable(new BitmapDrawable());
        progressPopWindow.setOutsideTouchable(true);

        backgroundAlpha(0.5f);
        progressPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener
                () {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        // 设置动画
        progressPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // 监听事件
        progressPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {// 点击弹窗外部
                    if (!progressPopWindow.isFocusable()) {// 弹窗无焦点时拦截该事件
                        return true;
                    }
                }
                return false;
            }
        });
        ivLoading = (ImageView) view2.findViewById(R.id.iv_loading);
        tvLoadMsg = (TextView) view2.findViewById(R.id.tv_loadingmsg);
        tvCancel = (TextView) view2.findViewById(R.id.tv_cancel);
        tvCancel.setVisibility(View.VISIBLE);
        final AnimationDrawable anim = (AnimationDrawable) ivLoading.getBackground();
        tvLoadMsg.setText(context.getResources().getString(R.string.preparing) + "···");
        anim.start();
        progressPopWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

        // transferService.share reports through HlinkCallBack, and every branch posts its UI work
        // through runOnUIThread.
        transferService.share(getCheckedList(), context, new HlinkCallBack() {
            @Override
            public void error(Object o) {
                // error and exception only show a toast; they neither stop the animation nor close
                // the popup, which stays open until cancel is tapped.
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        HLToastUtil.createToast(context, R.string.share_error).show();

                    }
                });
            }

            @Override
            public void exception(Exception e) {
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        HLToastUtil.createToast(context, R.string.share_exception).show();
                    }
                });
            }

            @Override
            public void success(Object param) {
                // success carries the progress as an Integer percentage. 100 stops the animation,
                // closes the popup and leaves checkbox mode; any other value updates the text, so
                // 42 shows the preparing string followed by 42%.
                final int progress = (Integer) param;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress == 100) {
                            anim.stop();
                            dismissProgressPopWindow();
                            setCheckboxMode(false);
                        } else {
                            System.out.println("share progress ->" + progress);
                            tvLoadMsg.setText(context.getResources().getString(R.string.preparing) + progress +
                                    "%");

                        }
                    }
                });
            }
        });

        // Cancel asks transferService to stop sharing, then closes the popup and leaves checkbox
        // mode at once, without waiting for the service to confirm.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferService.stopShare();
                dismissProgressPopWindow();
                setCheckboxMode(false);
            }
        });
    }


}

/*
 * Shows the state of a contacts backup kept on a network disk, and lets the user start a backup,
 * switch auto backup and browse backed-up files. Each onResume asks the current device for its
 * mounted disks, takes the contacts folder of the first disk, then starts and binds the backup
 * service; onStop unbinds it. Once connected, the screen sets and shows the destination folder and
 * asks for contact permissions when backupService.hasPersiomiss() returns false. A second later it
 * registers itself as an observer. Every BackupInfo passed to update() is stored in info and
 * redrawn on the UI thread, and the click and toggle handlers act on that stored state.
 */
package com.allarel.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.allarel.R;
import com.allarel.adapter.HLListViewAdapter;
import com.allarel.utils.ToastUtils;
import com.allarel.view.ToggleView;
import com.allarel.view.ToggleView.OnToggleStateChangeListener;
import com.calberio.HlinkCallBack;
import com.calberio.nassdk.Disk;
import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.backup.BackupInfo;
import com.calberio.nassdk.service.backup.BackupStatus;
import com.calberio.nassdk.service.backup.ContactBackupService;
import com.calberio.nassdk.service.backup.ContactBackupServiceImpl;
import com.calberio.nassdk.service.backup.ContactBackupServiceImpl.ContactBackupBinder;
import com.calberio.nassdk.utils.DensityUtil;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.PermissionsChecker;
import com.calberio.nassdk.utils.SortType;
import com.calberio.utils.ThreadManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 通讯录备份页面
 */
public class PhotoBackUpActivity1 extends BaseActivity implements OnClickListener, Observer, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Contact backup screen. It mirrors the state pushed by the backup service through the
     * Observer callback and starts manual backups, toggles auto backup and lists backed-up files.
     * The field info is assigned only in update(); until the first update the backup button and
     * the toggle do nothing.
     */
    private TextView tvPath, tvCopy, tvDate, tvSurplus, tvLocal, tvCloud, tvLook;
    private ImageView ivBack;
    private RelativeLayout rlLookCopyPhoto;
    private BackupInfo info;
    private NasDevice nasDevice = null;
    /**
     * Created lazily by startRotateAnim and cleared by stopRotateAnim, so a non-null value means
     * the spinner animation is attached.
     */
    private RotateAnimation rotateAnimation;
    private ToggleView toggle;
    /**
     * Contacts folder of the first mounted disk, set by the disk callback in onResume; it serves
     * as the backup destination, the shown path and the root of the file list.
     */
    private FileItem backupPhotoPath;

    private PullToRefreshListView lvFileList;
    /**
     * Non-null while the file list popup exists; its dismiss listener clears it together with the
     * list adapter.
     */
    private PopupWindow fileListPopWindow;
    private HLListViewAdapter hlListViewFileListAdapter;
    private SingletonSetting globalContent;
    /**
     * True only while bindService() reported success, so onStop unbinds at most once per bind.
     */
    private boolean bindService;
    private ImageView progress;
    private PopupWindow loggingPopwindw;
    List<FileItem> chioceCheckedList;
    /**
     * Both this and obServable come from the binder in onServiceConnected and stay null until a
     * connection is made.
     */
    private ContactBackupService backupService;
    Observable obServable;
    /**
     * Created with the activity on the main thread, so its messages and posted runnables run on
     * the UI thread. The service connection uses it to get back from the worker thread and to
     * delay observer registration. Message 1 ends a pull-to-refresh; message 4 re-sorts the file
     * list newest first when the adapter exists.
     */
    private Handler backupHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    lvFileList.onRefreshComplete();
                    break;

                case 4:
                    if (hlListViewFileListAdapter != null) {
                        hlListViewFileListAdapter.setSortType(SortType.FROM_NEW_TO_OLD);
                    }
                    break;
            }
        }
    };

    /**
     * Contact permissions checked in onResume by mPermissionsChecker; that check runs only below
     * Android 6.0.
     */
    static final String[] PERMISSIONS = new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
    private PermissionsChecker mPermissionsChecker; // 权限检测器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo_back_up);
        initView();
        // 低于 Android 6.0 时用权限检测器检查通讯录权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mPermissionsChecker = new PermissionsChecker(this);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made after the service connects. Only the first result is
        // checked, and an empty or denied result closes the screen.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                finish();
            }
        }
    }

    public void initView() {
        tvPath = (TextView) findViewById(R.id.tv_hrstory_date);
        tvCopy = (TextView) findViewById(R.id.tv_copy);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvDate = (TextView) findViewById(R.id.tv_date);
        tvSurplus = (TextView) findViewById(R.id.tv_surplus);
        tvLocal = (TextView) findViewById(R.id.tv_local);
        tvCloud = (TextView) findViewById(R.id.tv_cloud);
        toggle = (ToggleView) findViewById(R.id.toggleView);
        rlLookCopyPhoto = (RelativeLayout) findViewById(R.id.rl_lookCopyPhoto);
        progress = (ImageView) findViewById(R.id.donutProgress1);

        ivBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Stays disabled until update() receives a status other than STOPED.
        rlLookCopyPhoto.setEnabled(false);
        rlLookCopyPhoto.setOnClickListener(this);
        tvCopy.setOnClickListener(this);

        toggle.setOnToggleStateLinstener(new OnToggleStateChangeListener() {

            @Override
            public void onToggleState(boolean currentState) {
                // While the service is still counting contacts (or has not reported yet), the change
                // is refused and the toggle is flipped back to its previous state.
                if (info == null || info.getStatus() == BackupStatus.LOADING) {
                    ToastUtils.showToast(PhotoBackUpActivity1.this, getResources().getString(R.string.statistics_please_wait));
                    toggle.setToggleState(!currentState);
                } else {
                    // Reached only once info is set, which needs the observer registered in
                    // onServiceConnected, so backupService is already assigned here.
                    backupService.setAutoBackup(currentState);

                }
            }
        });
    }

    public void startRotateAnim() {
        // The animation is built only once, so repeated calls while it runs, such as one per
        // progress update, keep the same spin. It turns the view from 0 to 360 degrees about its
        // centre every 1000 ms, at an even pace, with no end.
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lir = new LinearInterpolator();
            rotateAnimation.setInterpolator(lir);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            progress.setImageDrawable(getResources().getDrawable(R.mipmap.ic_backup_public_circle2));
            progress.setAnimation(rotateAnimation);
        }
    }

    public void stopRotateAnim() {
        // Clearing the field lets the next startRotateAnim build and attach a fresh animation.
        progress.clearAnimation();
        rotateAnimation = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds when the screen leaves the foreground, and onResume binds again. The service is
        // not destroyed by this unbind, because onResume also started it with startService.
        if (bindService) {
            unbindService(serviceConnect);
            bindService = false;
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops update() calls from reaching this activity once it is destroyed.
        if (obServable != null) {
            obServable.deleteObserver(this);
        }
        // Dismisses the popup so that its window does not outlive the activity.
        if (fileListPopWindow != null) {
            fileListPopWindow.dismiss();
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent when the existing activity is reused.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("contact backup onResume->");
        // The current device is read again on every resume, so a device chosen while away is
        // picked up here.
        globalContent = SingletonSetting.getInstance();
        nasDevice = globalContent.getCurrentDevice();
        if (nasDevice == null) {// 没有当前设备
            ToastUtils.showToast(this, getResources().getString(R.string.not_find_device_wifi));
            return;
        }

        // The && makes sure mPermissionsChecker, which exists only below Android 6.0, is read only
        // on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            ToastUtils.showToast(this, getResources().getString(R.string.no_contacts_permissions));
            finish();
            return;
        }
        // Only the first disk in the list is used. With no disk, or no contacts folder on it, a
        // toast reports an empty disk and no service is bound.
        nasDevice.getMountedDisk(new HlinkCallBack() {

            @Override
            public void success(Object resultObj) {
                List<Disk> diskList = (List<Disk>) resultObj;
                if (diskList != null && !diskList.isEmpty()) {
                    backupPhotoPath = diskList.get(0).getBackupContactsItem();
                    if (backupPhotoPath != null) {
                        // 绑定备份服务
                        Intent intent = new Intent(PhotoBackUpActivity1.this, ContactBackupServiceImpl.class);
                        // startService before bindService keeps the service from being destroyed
                        // when the last binding goes away in onStop.
                        startService(intent);
                        bindService = bindService(intent, serviceConnect, Context.BIND_AUTO_CREATE);
                        // Returning here skips the empty-disk toast below.
                        return;


                    }
                }
                // Posted via runOnUiThread, so the toast is shown on the UI thread whichever
                // thread runs this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HLToastUtil.createToast(PhotoBackUpActivity1.this, getResources().getString(R.string.empty_disk)).show();
                    }
                });

            }

            @Override
            public void exception(Exception exception) {
                ToastUtils.showToast(PhotoBackUpActivity1.this, getResources().getString(R.string.get_disk_exception));

            }

            @Override
            public void error(Object resultObj) {
                ToastUtils.showToast(PhotoBackUpActivity1.this, getResources().getString(R.string.get_disk_error));
            }
        }, false);
    }

    ServiceConnection serviceConnect = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops this activity as an observer when the connection to the service is lost.
            obServable.deleteObserver(PhotoBackUpActivity1.this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ContactBackupBinder binder = (ContactBackupBinder) service;
            backupService = binder.getBackupService();
            obServable = binder.getBackupServiceObservable();
            // Registers as an observer one second after connecting, so no update() arrives during
            // that second and info stays null until then.
            backupHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    obServable.addObserver(PhotoBackUpActivity1.this);
                }
            }, 1000);

            // Runs off the UI thread. It sets the destination folder only when the service has
            // none yet, so a folder set earlier is kept, then returns to the UI thread through
            // backupHandler.
            ThreadManager.exec(new Runnable() {
                public void run() {
                    if (backupPhotoPath != null) {
                        if (backupService.getDestFolder() == null) {
                            backupService.setDestFolder(backupPhotoPath);
                        }
                        backupHandler.post(new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                // Asks for both contact permissions with request code 1; the
                                // answer arrives in onRequestPermissionsResult.
                                if (!backupService.hasPersiomiss()) {
                                    PhotoBackUpActivity1.this.requestPermissions(new String[]{"android.permission.WRITE_CONTACTS",
                                            "android.permission.READ_CONTACTS"}, 1);
                                }
                                // Turns each backslash into a slash for display; the regex \\\\
                                // matches one backslash, so a path like Backup\Contacts is shown
                                // as Backup/Contacts.
                                String relativePath = backupPhotoPath.getRelativePath().replaceAll("\\\\", "/");
                                tvPath.setText(relativePath);

                            }
                        });

                    }
                }
            });

        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy:// 开始备份
                if (info == null) {// the service has not reported yet
                    break;
                }
                // While a backup runs, a tap only restores the label and shows the running
                // message; no second backup is started.
                if (info.getStatus() == BackupStatus.BACKING) {
                    tvCopy.setText(R.string.backuping);
                    ToastUtils.showToast(this, getResources().getString(R.string.backuping));
                } else {
                    // No backup is started when the service counted zero local contacts.
                    if (info.getSrcCount() == 0) {
                        ToastUtils.showToast(PhotoBackUpActivity1.this, getResources().getString(R.string.local_contacts_is_null));
                        return;
                    }

                    // Any exception from backup() is treated as missing contact permission: the
                    // message gets the suffix -> 1 and the screen closes.
                    try {
                        backupService.backup();
                    } catch (Exception e) {
                        ToastUtils.showToast(PhotoBackUpActivity1.this, getResources().getString(R.string.no_contacts_permissions) + "-> 1");
                        finish();
                    }

                }

                break;
            case R.id.rl_lookCopyPhoto:
                // The file list opens only when the status is neither BACKING nor LOADING and the
                // backup folder holds at least one entry.
                if (info.getStatus() == BackupStatus.BACKING) {
                    ToastUtils.showToast(this, getResources().getString(R.string.back_state_running3));
                    return;
                }
                if (info.getStatus() == BackupStatus.LOADING) {
                    ToastUtils.showToast(this, getResources().getString(R.string.in_statistics_please_check_later));
                    return;
                }

                if (!backupPhotoPath.listFiles().isEmpty()) {
                    showFileListPopWindow(backupPhotoPath);
                } else {
                    ToastUtils.showToast(this, getResources().getString(R.string.please_check_backup_file));
                }
                break;
        }

    }

    /**
     * Builds and shows a full-width popup listing the backup folder's files, sorted newest first,
     * with pull-to-refresh.
     */
    private void showFileListPopWindow(FileItem fileItem) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The popup height leaves out the status bar, whose height is the top of the visible
        // frame. For example, a 1920-pixel screen with a top of 72 gives a popup 1848 pixels high.
        int statusBarHeight = frame.top;
        int screenHeigh = dm.heightPixels;
        int height = screenHeigh - statusBarHeight;
        // A new view is inflated on every call, and lvFileList is re-pointed at the list inside
        // it.
        View view = View.inflate(this, R.layout.activity_file_list, null);
        lvFileList = (PullToRefreshListView) view.findViewById(R.id.lv_fileList);
        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.look_file_list));
        ivBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fileListPopWindow.dismiss();
            }
        });

        lvFileList.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // 刷新该文件夹下的所有文件
                hlListViewFileListAdapter.refresh();
                // The refresh spinner is closed after one second, whatever the adapter refresh
                // does.
                backupHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        lvFileList.onRefreshComplete();
                    }
                }, 1000);
            }
        });

        // An existing popup keeps its first content view. The dismiss listener nulls the field, so
        // after a dismissal the next call builds a new popup around the new view.
        if (fileListPopWindow == null) {
            fileListPopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, height);
        }
        fileListPopWindow.setFocusable(true);
        fileListPopWindow.setOutsideTouchable(true);
        fileListPopWindow.setBackgroundDrawable(new BitmapDrawable());
        fileListPopWindow.setAnimationStyle(R.style.popwindow_anim_style);
        fileListPopWindow.showAtLocation(tvTitle, Gravity.BOTTOM, -1, -1);
        fileListPopWindow.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clearing both fields makes the next opening create a new adapter and a new
                // popup.
                hlListViewFileListAdapter = null;
                fileListPopWindow = null;
            }
        });
        boolean hideDot = true;
        // The adapter is reused while it exists; a new one is given the folder, tvCopy and the
        // popup, and hides its dots.
        if (hlListViewFileListAdapter == null && fileItem != null) {
            hlListViewFileListAdapter = new HLListViewAdapter(fileItem, this, tvCopy, true, fileListPopWindow);
            hlListViewFileListAdapter.setHideDot(hideDot);
        }
        lvFileList.setAdapter(hlListViewFileListAdapter);
        // The sort is reapplied every time the list is shown, so entries appear newest first.
        hlListViewFileListAdapter.setSortType(SortType.FROM_NEW_TO_OLD);
        lvFileList.setOnItemClickListener(null);
        lvFileList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

    }



    /**
     * Returns the current local time as text in the pattern yyyy-MM-dd HH:mm:ss, using a new
     * formatter on each call.
     */
    private String getCurrentTime() {
        long time = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = new Date(time);
        String t = format.format(d1);
        return t;
    }

    // 初始化Loading pop窗口
    private void initLoadingProgressPopwindow() {
        View view = View.inflate(this, R.layout.logging_in_popwindow, null);
        final ImageView ivLoading = (ImageView) view.findViewById(R.id.iv_loading);
        TextView tvLoadingmsg = (TextView) view.findViewById(R.id.tv_loadingmsg);
        tvLoadingmsg.setText(R.string.loading);
        ivLoading.setImageResource(R.drawable.backup_loading);
        // The frame animation comes from ivLoading's background drawable. It starts at the end of
        // setup and stops in the dismiss listener.
        final AnimationDrawable anim1 = (AnimationDrawable) ivLoading.getBackground();
        // Full width (-1 is MATCH_PARENT) and 67 dp tall, converted to pixels; the popup takes no
        // focus and no touches.
        loggingPopwindw = new PopupWindow(view, -1, DensityUtil.dip2px(this, 67));
        loggingPopwindw.setFocusable(false);
        loggingPopwindw.setOutsideTouchable(false);
        loggingPopwindw.setTouchable(false);
        loggingPopwindw.setBackgroundDrawable(new BitmapDrawable());
        // Dims the activity window to half while the popup is set up; the dismiss listener
        // restores full opacity.
        backgroundAlpha(0.5f);
        loggingPopwindw.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
                anim1.stop();
            }
        });
        anim1.start();
        loggingPopwindw.setAnimationStyle(R.style.popwindow_anim_style);

    }

    /**
     * 控制pop窗口背景透明度 bgAlpha 透明度
     */
    public void backgroundAlpha(float bgAlpha) {
        // The alpha applies to the whole activity window, so every view behind a popup fades; 1 is
        // opaque and 0.5 is half transparent.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Stored before switching to the UI thread, so the click and toggle handlers read the
        // newest state.
        this.info = (BackupInfo) data;
        runOnUiThread(new Runnable() {
            public void run() {
                BackupStatus status = info.getStatus();
                // The last backup time is shown only when it is non-empty; otherwise the date line
                // is hidden.
                if (info.getLastTime() != null && !TextUtils.isEmpty(info.getLastTime())) {
                    tvDate.setVisibility(View.VISIBLE);
                    tvDate.setText(getResources().getString(R.string.back_time) + info.getLastTime());
                } else {
                    tvDate.setVisibility(View.GONE);
                }

                switch (status) {
                    case BACKING:
                        rlLookCopyPhoto.setEnabled(true);
                        // The text is the backing label plus the percentage; for example, a
                        // progress of 40 shows the label followed by 40%.
                        tvSurplus.setText(getResources().getString(R.string.backuping) + info.getProgress() + "%");
                        progress.setImageDrawable(getResources().getDrawable(R.mipmap.ic_backup_public_circle2));
                        tvCopy.setText(R.string.backuping);
                        startRotateAnim();
                        break;
                    // No break here: after its own text and toast, COMPELETED also runs the IDLE
                    // steps. The IDLE check below keeps the finished message instead of replacing
                    // it with the no-backup text.
                    case COMPELETED:
                        tvSurplus.setText(getResources().getString(R.string.backup_end));
                        ToastUtils.showToast(PhotoBackUpActivity1.this, getResources().getString(R.string.backup_end));
                        rlLookCopyPhoto.setEnabled(true);
                    case IDLE:
                        rlLookCopyPhoto.setEnabled(true);
                        stopRotateAnim();
                        if (status == BackupStatus.IDLE) {
                            tvSurplus.setText(getResources().getString(R.string.backup_no));
                        }
                        tvCopy.setText(R.string.backup_the);
                        tvCopy.setEnabled(true);
                        progress.setImageDrawable(getResources().getDrawable(R.mipmap.ic_backup_public_circle));
                        if (info.getLastTime() != null && !TextUtils.isEmpty(info.getLastTime())) {
                            tvDate.setText(getResources().getString(R.string.back_time) + info.getLastTime());
                        } else {
                            tvDate.setVisibility(View.GONE);
                        }
                        break;
                    case ERROR:
                        // An error stops the spinner and restores the idle image but leaves the
                        // button label as it was.
                        rlLookCopyPhoto.setEnabled(true);
                        tvSurplus.setText(getResources().getString(R.string.backup_error));
                        stopRotateAnim();
                        progress.setImageDrawable(getResources().getDrawable(R.mipmap.ic_backup_public_circle));
                        break;
                    case LOADING:
                        startRotateAnim();
                        tvSurplus.setText(getResources().getString(R.string.in_statistical_work));
                        rlLookCopyPhoto.setEnabled(true);
                        break;
                    case STOPED:
                        // STOPED is handled as lost contact permission: the file entry is
                        // disabled, a permission toast is shown and the screen closes.
                        rlLookCopyPhoto.setEnabled(false);
                        tvSurplus.setText(getResources().getString(R.string.backup_error));
                        stopRotateAnim();
                        progress.setImageDrawable(getResources().getDrawable(R.mipmap.ic_backup_public_circle));

                        ToastUtils.showToast(PhotoBackUpActivity1.this, getResources().getString(R.string.no_contacts_permissions));

                        finish();
                        break;
                    default:
                        break;
                }
                // The local and cloud counts are redrawn for every status, including STOPED after
                // finish() has been called.
                tvLocal.setText(getResources().getString(R.string.local_count) + info.getSrcCount());
                tvCloud.setText(getResources().getString(R.string.cloud_count) + info.getCloudCount());

                // With auto backup on, the manual button is hidden. With it off, the button is
                // also hidden while contacts are being counted. In both cases the toggle is set to
                // match the service's value.
                if (info.isAuto()) {
                    tvCopy.setVisibility(View.GONE);
                    toggle.setToggleState(true);
                } else {
                    if (info.getStatus() == BackupStatus.LOADING) {
                        tvCopy.setVisibility(View.GONE);
                    } else
                        tvCopy.setVisibility(View.VISIBLE);
                    toggle.setToggleState(false);
                }

            }
        });
    }
}

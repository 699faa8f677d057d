/*
 * Opens local, SMB and remote NAS files and fills thumbnail views for them, as a lazily created
 * singleton behind the PlayService interface. Each public entry point classifies the FileItem with
 * whicFileItem and hands it to an overload for its concrete type. Those overloads build an
 * ACTION_VIEW intent from a local cache copy, an HTTP URI served by HLNanoSmbFileHttpd, or a
 * remote play URL, and show it in a chooser. Documents and images that need a local copy are
 * downloaded into one shared cache folder on a ThreadManager worker, and the follow-up runs
 * through the handle Handler. Audio goes through one shared HLMediaPlayer, and thumbnails go
 * through Universal Image Loader or GlideLoader, with options built lazily by initImagetLoad and
 * an extension-to-icon map filled on first use.
 */
package com.calberio.nassdk.service.play;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.calberio.nassdk.NasDevice;
import com.calberio.nassdk.R;
import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.PlayCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.glide.GlideApp;
import com.calberio.nassdk.glide.GlideLoader;
import com.calberio.nassdk.http.HLNanoSmbFileHttpd;
import com.calberio.nassdk.media.player.HLMediaPlayer;
import com.calberio.nassdk.media.player.PlayMusicService;
import com.calberio.nassdk.media.player.PlayingActivity;
import com.calberio.nassdk.service.transfer.TransferService;
import com.calberio.nassdk.service.transfer.TransferServiceImpl;
import com.calberio.nassdk.task.Task;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.HLToastUtil;
import com.calberio.nassdk.utils.MimeType;
import com.calberio.nassdk.view.LoadingDialog;
import com.calberio.user.api.UserApiImpl;
import com.calberio.utils.ThreadManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayServiceImpl implements PlayService {

    /**
     * The single shared instance, created by the first getInstance call and returned on every
     * later call, so the player, the image options, the preview flag and the icon map are shared
     * by all callers.
     */
    private static PlayServiceImpl playService;

    /**
     * Returns the cached instance when there is one; otherwise it constructs it, which also runs
     * the field initializers that create mMediaPlayer and the handle Handler.
     */
    public static PlayService getInstance() {
        if (playService != null) {
            return playService;
        }
        playService = new PlayServiceImpl();
        return playService;
    }

    /**
     * When false, getFileItemPreView shows only type icons for images and videos; setPreview
     * switches real previews on. It starts as false.
     */
    private boolean previewImg = false;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * instance. Download workers post their follow-up work here, so dialog dismissal and activity
     * starts run on that thread, which means getInstance should first run on the main thread.
     */
    private Handler handle = new Handler() {
    };

    // 文件夹路径
    private static final String tempCache = ".cache/";
    // 本地路径
    public static final String tmpFolderPath = Environment.getExternalStorageDirectory().getPath() + "/HL/" + tempCache;
    /**
     * The shared player used by playAudio, playAudios and getMediaPlayer. The video branches of
     * play() pause it before another app takes over the screen.
     */
    private HLMediaPlayer mMediaPlayer;

    {
        // Runs once, when the instance is built, so getMediaPlayer has a player right after
        // getInstance and before any audio call.
        mMediaPlayer = new HLMediaPlayer();
    }

    /**
     * The result of whicFileItem. Every dispatching switch below lacks a case for
     * UNKNOW_FILE_ITEMS, so null or unrecognised items are ignored without a message.
     */
    public static enum FILE_ITEM_TYPE {
        LOCAL_FILE_ITEM, SMB_FILE_ITEM, REMOTE_FILE_ITEM, UNKNOW_FILE_ITEMS
    }

    /**
     * Maps a bare file name to a path inside the cache folder, or returns null when the resolved
     * path would leave that folder. Both paths are made canonical, which resolves ".." and
     * symbolic links. The base also gets a trailing separator, so a sibling such as ".cache2"
     * cannot pass the prefix test. Example: "a.jpg" gives ".../HL/.cache/a.jpg", while "../x.jpg"
     * resolves to ".../HL/x.jpg" and yields null. An IOException also yields null, and every
     * caller then returns without feedback.
     */
    private static File getCacheFile(String fileName) {
        File base = new File(tmpFolderPath);
        File file = new File(base, fileName);
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens an item on the device itself. A directory is sent as ACTION_GET_CONTENT with
     * CATEGORY_OPENABLE and the folder's file URI as data. A file gets ACTION_VIEW with the MIME
     * string derived from its extension and is wrapped in a chooser titled with its name. pcb is
     * not called on either path.
     */
    private void play(Context ctx, LocalFileItem fileItem, PlayCallBack pcb) {
        Log.i("nas_play", "播放本地  LocalFileItem");
        if (fileItem.isDir()) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setDataAndType(Uri.fromFile(fileItem.getFile()), "*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ctx.startActivity(intent);
        } else {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.addCategory(Intent.CATEGORY_DEFAULT);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // MimeType classifies the file by the extension of its path, and getApplicaton turns
            // that category into the MIME string placed on the intent, which decides which apps
            // the chooser lists.
            FileType f_type = MimeType.getFileType(fileItem.getPath());

            Uri uri = null;
            uri = Uri.fromFile(new File(fileItem.getPath()));
            uri.getPath();
            it.setDataAndType(uri, MimeType.getApplicaton(f_type));


            Intent picSelect = Intent.createChooser(it, fileItem.getName());
            if (picSelect != null) {
                ctx.startActivity(picSelect);
            } else {
                ctx.startActivity(it);
            }
        }
    }

    private void plays(Context ctx, LocalFileItem[] fileItem, PlayCallBack pcb) {
        // TODO 未实现
    }


    private List<String> queryPlayerPackageNameLst(Context ctx, Uri videoUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/*");
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 8192);
        List<String> packageNameLst = null;
        if (infos != null && infos.size() > 0) {
            packageNameLst = new ArrayList<>(infos.size());
            for (int i = 0; i < infos.size(); i++) {
                ResolveInfo info = infos.get(i);
                packageNameLst.add(info.activityInfo.packageName);
            }
        }
        return packageNameLst;
    }

    /**
     * Resolves the same video view intent, limited to one package when packageName is non-null. It
     * returns an explicit intent that names only the first matching activity's package and class,
     * with no data or type attached. It returns null when no activity matches.
     */
    private Intent querySysDefaultPlayer(Context ctx, String packageName, Uri videoUri) {
        Intent target = null;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/*");
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 8192);
        if (infos != null && infos.size() > 0) {
            target = new Intent();
            // The first entry in PackageManager's result order is taken; any other matches are
            // dropped.
            ResolveInfo info = infos.get(0);
            target.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return target;
    }

    private  String getOfflineUrl( String devciceIp , String fileName){
        String offline_url = "http://" +devciceIp +":" +46736+"/video/"+fileName;
        return offline_url;
    }

    /**
     * Hands a video to a third-party video app through a deep link. In remote mode the stream
     * address is the cloud play URL, built with the same parameters that play(RemoteFileItem)
     * uses, and ifileItem must then be a RemoteFileItem for the cast to succeed. Otherwise the
     * address comes from getOfflineUrl.
     */
    private void startIqiyiPlayer(Context ctx, String deviceIp, String fileName, FileItem ifileItem) {

        String IQIYIUrl = null;
        // Remote mode is read from the SingletonSetting switch at call time, so the same file can
        // get a different address depending on that global state.
        if (/*在线*/SingletonSetting.getInstance().isRemote()) {
            RemoteFileItem iqiyifileItem = (RemoteFileItem) ifileItem;
            try {
               // The query carries the user id from UserApiImpl, the NAS sysId and r_session, the
               // URL-encoded item path, the size, and a pubTopic built from n_company, the product
               // id and sysId joined by "/". If "utf-8" is rejected, IQIYIUrl stays null.
               String uriPaths = "https://play.example/HLPlayFile/PlayFile?userId="
                        + UserApiImpl.getInstance().getUserInfo().getUserId()
                        + "&sysId=" + iqiyifileItem.getNas().getSysId() +
                        "&r_session=" + iqiyifileItem.getNas().getR_session()
                        + "&filePaths=" + URLEncoder.encode(new String(iqiyifileItem.getPath().getBytes(), "utf-8"))
                        + "&isMqtt=true" + "&taskId=undefined"
                        + "&size=" + iqiyifileItem.getSize() + "&isOpen=true" + "&pubTopic=/user/pub/"
                        + iqiyifileItem.getNas().getN_company() + "/" + iqiyifileItem.getNas().getN_producteId() + "/"
                        + ((RemoteFileItem) ifileItem).getNas().getSysId();

                IQIYIUrl = uriPaths;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
           IQIYIUrl  = getOfflineUrl(deviceIp, fileName);
        }

        // When SingletonSetting.isAvilible reports false for that package name, the user is sent
        // to a download page in a browser and shown a toast instead of playing.
        if (!SingletonSetting.getInstance().isAvilible(ctx, "com.qiyi.video")) {
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse("http://ota.iqiyi.com/adf/154be0d808684389bc9705bb11ac0a4c");
            intent.setData(content_url);
            ctx.startActivity(intent);
            HLToastUtil.createToast(ctx, R.string.iqiyi_download).show();

        } else {
            // offline_local_url and offline_text are percent-encoded. The trailing
            // "#Intent;...;end" part is built as ordinary text after "other=".
            final String uri = "qiyimobile://self/com_qiyi_video/res.made?key=YOUR_IQIYI_KEY&identifier=qymobile&from_type=27&from_sub_type=113&to=1&progress=0&rotation=0&down=0&offline_local_url="
                    + Uri.encode(IQIYIUrl) + "&offline_text=" + Uri.encode(fileName) + "&other=" + "#" + "Intent;schema=qiyimobile;" + "action=" + "android.intent.action.qiyivideo.player;" + "package=" + "com.qiyi.video;" + "end";
            // The whole string is parsed as one URI and started with ACTION_VIEW, so the system
            // routes it by its custom scheme to the app that registered that scheme.
            final Intent itSch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            ctx.startActivity(itSch);
        }

    }

    /**
     * Opens a file from the SMB share, choosing the handling by the FileType of its extension.
     * Documents, text, images and archives are copied into the cache folder and opened from there.
     * Audio only brings up PlayingActivity, and this item is not queued. A ".qsv" video goes to
     * the deep-link helper; other videos and all remaining types are streamed from the
     * HLNanoSmbFileHttpd server. pcb is never invoked.
     */
    private void play(Context ctx, SMBFileItem fileItem, PlayCallBack pcb) {
        Log.i("nas_play", "播放    SMBFileItem");
        // Final copies let the anonymous worker thread and the posted runnable reach the context
        // and the intent.
        final Context fctx = ctx;
        final Intent it = new Intent(Intent.ACTION_VIEW);
        FileType f_type = MimeType.getFileType(fileItem.getPath());
        if (f_type == FileType.APPLICATION_FILE || f_type == FileType.TEXT_FILE || f_type == FileType.IMG_FILE
                || f_type == FileType.ZIP_FILE) {
            // The cache is keyed by bare file name, so files with the same name in different
            // folders, or on different sources, share one cache path. A name that resolves outside
            // the folder makes the method return with nothing shown.
            final File file_tmp = getCacheFile(fileItem.getName());
            if (file_tmp == null) {
                return;
            }
            // A cached copy is reused only when its length equals the size the item reports.
            // Example: a 1,024-byte cached file checked against a size of 2,048 fails the test, so
            // the file is downloaded again.
            if (file_tmp.exists() && file_tmp.length() == fileItem.getSize()) {
                Uri uri = Uri.fromFile(file_tmp);
                it.setDataAndType(uri, MimeType.getApplicaton(f_type));
                Intent picSelect = Intent.createChooser(it, fileItem.getName());
                if (picSelect != null) {
                    fctx.startActivity(picSelect);
                } else {
                    fctx.startActivity(it);
                }
            } else {
                // The dialog appears before the worker starts. The posted runnable dismisses it on
                // both the success path and the missing-file path.
                final LoadingDialog loadingDialog = LoadingDialog.start(ctx, R.string.loading);
                loadingDialog.show();

                Thread downloadThread;
                ThreadManager.exec(downloadThread = new Thread() {
                    @Override
                    public void run() {
                        // The old copy is removed first, so the exists() check after the download
                        // can only see a file this download wrote.
                        if (file_tmp.exists()) {
                            file_tmp.delete();
                        }
                        TransferService tfService = TransferServiceImpl.getInstance();

                        // The download targets the cache folder as a directory, and the two false
                        // flags are passed straight to TransferService. The result is then found
                        // only by checking file_tmp, the name-based path in that same folder.
                        Task downloadFile = tfService.downloadFile(fileItem, new LocalFileItem(tmpFolderPath), false,
                                false);

                        try {
                            // run() is called directly, so the transfer runs synchronously on this
                            // worker. Any exception is printed, and the code still posts to the
                            // handler, where the exists() check decides what happens next.
                            downloadFile.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                // If no file appeared, the dialog closes and nothing opens; the
                                // user gets no other message.
                                if (!file_tmp.exists()) {
                                    loadingDialog.dismiss();
                                    return;
                                }
                                // The outer intent is reused, now pointing at the downloaded file
                                // with the MIME type chosen earlier.
                                it.setDataAndType(Uri.fromFile(file_tmp), MimeType.getApplicaton(f_type));

                                Intent picSelect = Intent.createChooser(it, fileItem.getName());
                                if (picSelect != null) {
                                    fctx.startActivity(picSelect);
                                } else {
                                    fctx.startActivity(it);
                                }
                                loadingDialog.dismiss();
                            }
                        });
                    }
                });
            }
        } else if (f_type == FileType.AUDIO_FILE) {

            // Only the player screen is started. This SMB item is not passed to it or to
            // mMediaPlayer here.
            Intent intent = new Intent(ctx, PlayingActivity.class);
            ctx.startActivity(intent);


        } else if (f_type == FileType.MEDIA_FILE) {
            // The shared audio is paused so it does not keep playing under the video.
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }

            // The ".qsv" match is a case-sensitive suffix test on the path, so a path ending in
            // ".QSV" falls through to the HTTP branch.
            if (fileItem.getPath().endsWith(".qsv")) {
                String deviceIp = SingletonSetting.getInstance().getIp();
                startIqiyiPlayer(ctx, deviceIp, fileItem.getName(), fileItem);
            } else {
                // With no current device, nothing happens for a video that is not ".qsv".
                NasDevice nas = SingletonSetting.getInstance().getCurrentDevice();
                if (nas != null) {
                    // Devices with a version code of 23 or higher get the URI from getSharetUri,
                    // which also receives the device; older devices get getRequestUri. Both
                    // branches take the MIME type from fileItem.getFileType() rather than from
                    // f_type.
                    if (nas.getVersionCode() >= 23) {
                        it.setDataAndType(HLNanoSmbFileHttpd.getSharetUri(fileItem, nas), MimeType.getApplicaton(fileItem.getFileType()));
                        Intent itVideo = Intent.createChooser(it, fileItem.getName());
                        if (itVideo != null) {

                            ctx.startActivity(itVideo);
                        } else {

                            ctx.startActivity(it);
                        }
                    } else {
                        it.setDataAndType(HLNanoSmbFileHttpd.getRequestUri(fileItem), MimeType.getApplicaton(fileItem.getFileType()));
                        Intent itVideo = Intent.createChooser(it, fileItem.getName());
                        if (itVideo != null) {
                            ctx.startActivity(itVideo);
                        } else {
                            ctx.startActivity(it);
                        }
                    }
                }
            }

        } else {
            // Any category not matched above is streamed from the request URI that
            // HLNanoSmbFileHttpd provides for the item.
            it.setDataAndType(HLNanoSmbFileHttpd.getRequestUri(fileItem), MimeType.getApplicaton(f_type));
            Intent selecter = Intent.createChooser(it, fileItem.getName());
            if (selecter != null) {
                ctx.startActivity(selecter);
            } else {
                ctx.startActivity(it);
            }
        }

    }


    private void plays(Context ctx, SMBFileItem[] fileItem, PlayCallBack pcb) {
        // TODO 未实现
    }

    /**
     * Opens a file reached through the cloud remote connection. Documents, text and images, but
     * not archives as on the SMB path, are downloaded into the cache folder and opened from there,
     * with the same sequence as play(SMBFileItem). Every other type pauses the shared player and
     * opens the cloud play URL in a chooser.
     */
    private void play(Context ctx, RemoteFileItem fileItem, PlayCallBack pcb) {
        Log.i("nas_play", "播放远程文件========   " + fileItem.path);
        final Context fctx = ctx;
        String ip = FileUtil.remoteIp;
        int port = FileUtil.remotePort;
        String s = "http://" + ip + ":" + port + "/hl=";
        String path = fileItem.getPath().substring(6);
        try {
            path = URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        path = s + path;
        final Intent it = new Intent(Intent.ACTION_VIEW);

        // The category and the NEW_TASK flag are set on the inner intent that the chooser wraps,
        // not on the chooser intent itself.
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        FileType f_type = MimeType.getFileType(fileItem.getPath());
        if (f_type == FileType.APPLICATION_FILE || f_type == FileType.TEXT_FILE || f_type == FileType.IMG_FILE) {
            // This uses the same name-keyed cache path as the SMB branch, so a remote file and an
            // SMB file with the same name map to one cache entry.
            final File file_tmp = getCacheFile(fileItem.getName());
            if (file_tmp == null) {
                return;
            }

            // The same length-equals-size rule as the SMB path decides whether the cached copy is
            // reused.
            if (file_tmp.exists() && file_tmp.length() == fileItem.getSize()) {
                Uri uri = Uri.fromFile(file_tmp);
                it.setDataAndType(uri, MimeType.getApplicaton(f_type));
                Intent picSelect = Intent.createChooser(it, fileItem.getName());
                if (picSelect != null) {
                    fctx.startActivity(picSelect);
                } else {
                    fctx.startActivity(it);
                }
            } else {
                // The dialog is shown before the worker is queued, and the posted runnable
                // dismisses it whether or not the file arrived.
                final LoadingDialog loadingDialog = LoadingDialog.start(ctx, R.string.loading);
                loadingDialog.show();
                Runnable downloadTask;
                ThreadManager.exec(downloadTask = new Runnable() {
                    @Override
                    public void run() {
                        // The stale copy is deleted so that the check after the download sees only
                        // a file this download wrote.
                        if (file_tmp.exists()) {
                            file_tmp.delete();
                        }
                        TransferService tfService = TransferServiceImpl.getInstance();

                        Task downloadFile = tfService.downloadFile(fileItem, new LocalFileItem(tmpFolderPath), false, false);

                        try {
                            // The download runs synchronously on the worker. Failures are printed,
                            // and the handler post still follows.
                            downloadFile.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                // Without a downloaded file the dialog closes and nothing else
                                // happens.
                                if (!file_tmp.exists()) {
                                    loadingDialog.dismiss();
                                    return;
                                }
                                it.setDataAndType(Uri.fromFile(file_tmp), MimeType.getApplicaton(f_type));
                                Intent picSelect = Intent.createChooser(it, fileItem.getName());
                                if (picSelect != null) {
                                    fctx.startActivity(picSelect);
                                } else {
                                    fctx.startActivity(it);
                                }
                                loadingDialog.dismiss();

                            }
                        });
                    }
                });
            }
        } else {

            // Pausing shared audio before the video app opens matches what the SMB video branch
            // does.
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }
            try {
                // The parameter layout matches the remote address built in the deep-link helper.
                // The path goes through the one-argument URLEncoder.encode. The https address
                // becomes the intent data with the MIME type of the item's file type, so the
                // chosen app reads the file over the network. If "utf-8" is rejected, no activity
                // starts.
                String uriPath = "https://play.example/HLPlayFile/PlayFile?userId="
                        + UserApiImpl.getInstance().getUserInfo().getUserId()
                        + "&sysId=" + fileItem.getNas().getSysId() +
                        "&r_session=" + fileItem.getNas().getR_session()
                        + "&filePaths=" + URLEncoder.encode(new String(fileItem.getPath().getBytes(), "utf-8"))
                        + "&isMqtt=true" + "&taskId=undefined"
                        + "&size=" + fileItem.getSize() + "&isOpen=true" + "&pubTopic=/user/pub/"
                        + fileItem.getNas().getN_company() + "/" + fileItem.getNas().getN_producteId() + "/"
                        + fileItem.getNas().getSysId();
                Log.i("nas_play", "播放远程文件========   " + fileItem.path);
                it.setDataAndType(Uri.parse(uriPath), MimeType.getApplicaton(fileItem.getFileType()));

                Intent itVideo = Intent.createChooser(it, fileItem.getName());
                if (itVideo != null) {

                    ctx.startActivity(itVideo);
                } else {

                    ctx.startActivity(it);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void plays(Context ctx, RemoteFileItem[] fileItem, PlayCallBack pcb) {
        // TODO 未实现
    }


    /**
     * Classifies by runtime class, testing LocalFileItem, SMBFileItem and then RemoteFileItem, and
     * the first match wins. A null item or any other FileItem gives UNKNOW_FILE_ITEMS. Because it
     * is public and static, other classes can reuse the same classification.
     */
    public static FILE_ITEM_TYPE whicFileItem(FileItem fileItem) {
        if (fileItem == null) {
            return FILE_ITEM_TYPE.UNKNOW_FILE_ITEMS;
        }
        if (fileItem instanceof LocalFileItem) {
            return FILE_ITEM_TYPE.LOCAL_FILE_ITEM;
        } else if (fileItem instanceof SMBFileItem) {
            return FILE_ITEM_TYPE.SMB_FILE_ITEM;
        } else if (fileItem instanceof RemoteFileItem) {
            return FILE_ITEM_TYPE.REMOTE_FILE_ITEM;
        } else {
            return FILE_ITEM_TYPE.UNKNOW_FILE_ITEMS;
        }

    }

    /**
     * Dispatches on the type of the first element only. The array must be non-empty, since index 0
     * is read without a check. Its runtime array type must also be the matching subtype array,
     * such as new SMBFileItem[n]; a plain FileItem[] that holds SMB items throws
     * ClassCastException at the cast.
     */
    public void plays(Context ctx, FileItem[] fileItems, PlayCallBack pcb) {
        FILE_ITEM_TYPE m = whicFileItem(fileItems[0]);
        switch (m) {
            case LOCAL_FILE_ITEM:
                plays(ctx, (LocalFileItem[]) fileItems, pcb);
                break;
            case SMB_FILE_ITEM:
                plays(ctx, (SMBFileItem[]) fileItems, pcb);
                break;
            case REMOTE_FILE_ITEM:
                plays(ctx, (RemoteFileItem[]) fileItems, pcb);
                break;
        }
    }


    @Override
    public void play(Context ctx, FileItem fileItem, PlayCallBack pcb) {
        // This is the single-item entry point: it logs the detected kind, then casts and calls the
        // matching overload. Null or unknown items produce only the log line.
        FILE_ITEM_TYPE m = whicFileItem(fileItem);
        Log.i("nas_play", "播放视频 类型   " + m.name());
        switch (m) {
            case LOCAL_FILE_ITEM:
                play(ctx, (LocalFileItem) fileItem, pcb);
                break;
            case SMB_FILE_ITEM:
                play(ctx, (SMBFileItem) fileItem, pcb);
                break;
            case REMOTE_FILE_ITEM:
                play(ctx, (RemoteFileItem) fileItem, pcb);
                break;
        }
    }

    @Override
    public void playVideo(Context ctx, FileItem fileItem, PlayCallBack pcb) {
        // Videos take the same dispatch as any other file, and each per-type overload chooses its
        // handling from the extension.
        play(ctx, fileItem, pcb);
    }

    @Override
    public void playVideos(Context ctx, FileItem[] fileItems, PlayCallBack pcb) {
        // TODO 未实现
    }

    /**
     * 播放音频
     */
    @Override
    public void playAudio(Context ctx, FileItem fileItem, PlayCallBack pcb) {

        // A null item returns at once, before the player is touched.
        if (fileItem == null) {
            return;
        }

        // The player is re-created and set to the music stream only when the field is null. The
        // player built by the initializer gets no stream type here.
        if (mMediaPlayer == null) {
            mMediaPlayer = new HLMediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        System.out.println("来自  playAudio->");

        // Plays this one item on the shared player; no playlist is set up and no screen is opened.
        mMediaPlayer.playFileItem(ctx, fileItem);

    }

    @Override
    public HLMediaPlayer getMediaPlayer() {

        // Returns the same player instance that playAudio and playAudios drive, so callers can
        // control current playback.
        return mMediaPlayer;
    }

    @Override
    public void playAudios(Context ctx, List<FileItem> fileItems, int pos, PlayCallBack pcb) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new HLMediaPlayer();
        }

        // Names ending in ".ac3" or ".ra" are rejected with a toast before anything starts, and
        // the player screen does not open for them. The test is case-sensitive.
        if (fileItems.get(pos).getName().endsWith(".ac3") || fileItems.get(pos).getName().endsWith(".ra")) {
            HLToastUtil.createToast(ctx, ctx.getString(R.string.ThisFormatNoSupported)).show();
            return;
        }

        List<FileItem> audiosList = new ArrayList<>();
        FileItem crrrentFileItem = null;
        for (int i = 0; i < fileItems.size(); i++) {
            FileItem f = fileItems.get(i);
            // Only items whose FileType is AUDIO_FILE enter the playlist. The item at pos is still
            // selected even when it is not audio.
            if (f.getFileType() == FileType.AUDIO_FILE) {
                audiosList.add(f);
            }
            if (pos == i) {
                crrrentFileItem = f;
            }

        }
        // After the player receives the list, PlayMusicService is started. The player screen below
        // opens whenever this point is reached.
        if (crrrentFileItem != null) {
            mMediaPlayer.playFileItems(ctx, audiosList, crrrentFileItem);
            ctx.startService(new Intent(ctx, PlayMusicService.class));
        }

        Intent intent = new Intent();
        intent.setClass(ctx, PlayingActivity.class);
        ctx.startActivity(intent);


    }

    @Override
    public void playAudioOnBackground(Context ctx, FileItem fileItem, PlayCallBack pcb) {
        // TODO 未实现
    }

    @Override
    public void playAudiosOnBackground(Context ctx, FileItem[] fileItems, PlayCallBack pcb) {
        // TODO 未实现
    }

    @Override
    public void playImage(Context ctx, FileItem fileItem, PlayCallBack pcb) {
        // TODO 未实现
    }

    @Override
    public void playImages(Context ctx, FileItem[] fileItems, PlayCallBack pcb) {
        // TODO 未实现
    }

    /**
     * The Universal Image Loader singleton and three option sets. They stay null until
     * initImagetLoad runs, and the methods that read them call it first.
     */
    ImageLoader imageLoader;
    DisplayImageOptions imagePrewOptions;
    DisplayImageOptions imageShowOptions;
    DisplayImageOptions videoPrewOptions;
    /**
     * This listener is passed to several displayImage calls in this class. Its behaviour is
     * defined in AnimateFirstDisplayListener.
     */
    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * Prepares image-loading state. It takes the ImageLoader singleton, initializes it once for
     * the process if nothing else has, and builds each option set only while it is still null.
     * Repeated calls do no further work after the first complete run.
     */
    private void initImagetLoad(Context ctx) {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        if (!imageLoader.isInited()) {
            // This runs only while the global ImageLoader is uninitialized. The pool of three
            // threads with LIFO order serves the most recently requested images first, and disk
            // cache files are named by an MD5 hash.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                    .defaultDisplayImageOptions(imagePrewOptions)
                    // 设置线程的优先级
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    // 当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .threadPoolSize(3)
                    .build();
            // Initialize ImageLoader with configuration.
            imageLoader.init(config);
        }

        if (videoPrewOptions == null) {
            // The video thumbnail options round the corners with a radius of 20 and subsample
            // decoding by powers of two. They differ from imagePrewOptions only in the placeholder
            // icon.
            videoPrewOptions = new DisplayImageOptions.Builder()
                    // 设置图片下载期间显示的图片
                    .showImageOnLoading(R.drawable.ic_file_type_video_unknown)
                    // 设置下载的图片是否缓存在内存中
                    .cacheInMemory(true)
                    // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc(true)
                    .displayer(new RoundedBitmapDisplayer(20)). imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    // 设置下载前的延迟时间
                    .delayBeforeLoading(1000)
                    // 最重要的：构建完成
                    .build();
        }

        // 基于预览
        if (imagePrewOptions == null) {
            // imageShowOptions is built in this same branch, so the two become non-null together.
            // The full-view options have only a failure image, with no placeholder, rounding or
            // scale type.
            imagePrewOptions = new DisplayImageOptions.Builder()
                    // 设置图片下载期间显示的图片
                    .showImageOnLoading(R.drawable.ic_file_type_image_unknown)
                    // 设置下载的图片是否缓存在内存中
                    .cacheInMemory(true)
                    // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc(true)
                    .displayer(new RoundedBitmapDisplayer(20))
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    // 设置下载前的延迟时间
                    .delayBeforeLoading(1000)
                    // 最重要的：构建完成
                    .build();


            // 查看图片
            imageShowOptions = new DisplayImageOptions.Builder()
                    // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageOnFail(R.drawable.ic_picture_download_failure)
                    // 设置下载的图片是否缓存在内存中
                    .cacheInMemory(true)
                    // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc(true)
                    // 设置下载前的延迟时间
                    .delayBeforeLoading(1000)
                    // 最重要的：构建完成
                    .build();
        }
    }

    /**
     * 加载视图，只在初期使用加载中icon 的特点
     *
     * @param ctx
     * @param fileItem
     * @param imageView
     */
    private void loadImageView(Context ctx, FileItem fileItem, ImageView imageView, DisplayImageOptions options) {
        // Dispatches on the item's concrete type; unknown items leave the view unchanged.
        FILE_ITEM_TYPE m = whicFileItem(fileItem);
        switch (m) {
            case LOCAL_FILE_ITEM:
                loadImageView(ctx, (LocalFileItem) fileItem, imageView, options);
                break;
            case SMB_FILE_ITEM:
                loadImageView(ctx, (SMBFileItem) fileItem, imageView, options);
                break;
            case REMOTE_FILE_ITEM:
                loadImageView(ctx, (RemoteFileItem) fileItem, imageView, options);
                break;
        }
    }

    /**
     * 通过远程文件的预览，会被存的流式操作的本地地址 加载视图，，只在初期使用加载中icon 的特点
     *
     * @param ctx
     * @param fileItem
     * @param imageView
     */
    private void loadImageView(final Context ctx, final RemoteFileItem fileItem, final ImageView imageView, final DisplayImageOptions options) {
        // Only documents, text and images are handled; other types return without touching the
        // view. An image cached at the right size is loaded as a local file. Otherwise it is
        // downloaded on a worker and then loaded from the cache on the handler thread.
        String ip = FileUtil.remoteIp;
        int port = FileUtil.remotePort;
        String s = "http://" + ip + ":" + port + "/hl=";
        String path = fileItem.getPath().substring(6);
        try {
            path = URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        path = s + path;
        final Intent it = new Intent(Intent.ACTION_VIEW);

        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        FileType f_type = MimeType.getFileType(fileItem.getPath());
        if (f_type == FileType.APPLICATION_FILE || f_type == FileType.TEXT_FILE || f_type == FileType.IMG_FILE) {
            initImagetLoad(ctx);
            final File file_tmp = getCacheFile(fileItem.getName());
            if (file_tmp == null) {
                return;
            }
            final Context fctx = ctx;
            // 本地有缓存则直接加载
            if (file_tmp.exists() && file_tmp.length() == fileItem.getSize()) {
                // Reuse needs the same length-equals-size match that the play paths use, and the
                // cached copy is then loaded as a LocalFileItem.
                loadImageView(ctx, new LocalFileItem(file_tmp.getPath()), imageView, options);
            } else {
                // 先下载到本地缓存
                ThreadManager.exec(new Runnable() {
                    @Override
                    public void run() {
                        // The stale copy is removed so the later load reads only this download's
                        // file.
                        if (file_tmp.exists()) {
                            file_tmp.delete();
                        }
                        TransferService transferService = TransferServiceImpl.getInstance();

                        Task downloadFile2 = transferService.downloadFile(fileItem,
                                new LocalFileItem(tmpFolderPath), false, false);

                        // 任务执行
                        downloadFile2.run();
                        // The post moves back to the handler's thread before the ImageView is
                        // touched.
                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                // 加载本地预览
                                String tmpPath = file_tmp.getPath();
                                loadImageView(fctx, new LocalFileItem(tmpPath), imageView, options);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * 加载本地文件 加载视图，只在初期使用加载中icon 的特点
     *
     * @param ctx
     * @param localFileItem
     * @param imageView
     */
    private void loadImageView(Context ctx, LocalFileItem localFileItem, ImageView imageView, DisplayImageOptions options) {
        initImagetLoad(ctx);
        String uri = "" + Uri.fromFile(localFileItem.getFile());
        if (options != null) {
            GlideLoader.loadImageViewLoding(ctx, uri, imageView);
        } else {
            GlideLoader.loadImageViewLoding(ctx, uri, imageView);
        }
    }

    /**
     * 获取图片预览
     *
     * @param ctx
     * @param localFileItem
     * @param imageView
     */
    private void getImagePreview(Context ctx, LocalFileItem localFileItem, ImageView imageView) {
        // Loads the image with the grid preview options.
        loadImageView(ctx, localFileItem, imageView, imagePrewOptions);
    }

    /**
     * 加载SMB文件 加载视图，只在初期使用加载中icon 的特点
     *
     * @param ctx
     * @param smbFileItem
     * @param imageView
     */
    private void loadImageView(Context ctx, SMBFileItem smbFileItem, ImageView imageView, DisplayImageOptions options) {
        initImagetLoad(ctx);
        // Cancelling first stops an earlier pending request for the same view from replacing this
        // image when it finishes.
        imageLoader.cancelDisplayTask(imageView);
        // The image is fetched over HTTP from the URL that HLNanoSmbFileHttpd gives for the item,
        // so the loader's memory and disk caches key on that URL.
        String url = HLNanoSmbFileHttpd.getRequestUri(smbFileItem).toString();
        if (options != null) {

            imageLoader.displayImage(url, imageView, options, animateFirstListener);//加载nas文件
        } else {
            // Without options, the loader uses the configuration's defaults together with
            // animateFirstListener.
            imageLoader.displayImage(url, imageView, animateFirstListener);
        }

    }

    /**
     * 预览SMB文件
     *
     * @param ctx
     * @param smbFileItem
     * @param imageView
     */
    private void getImagePreview(Context ctx, SMBFileItem smbFileItem, ImageView imageView) {
        // 加载网络图片
        loadImageView(ctx, smbFileItem, imageView, imagePrewOptions);

    }

    @Override
    public void getImagePreview(Context ctx, FileItem fileItem, ImageView imageView) {
        // Dispatches on the item's concrete type; unknown items leave the view unchanged.
        FILE_ITEM_TYPE m = whicFileItem(fileItem);
        switch (m) {
            case LOCAL_FILE_ITEM:
                getImagePreview(ctx, (LocalFileItem) fileItem, imageView);
                break;
            case SMB_FILE_ITEM:
                getImagePreview(ctx, (SMBFileItem) fileItem, imageView);
                break;
            case REMOTE_FILE_ITEM:
                getImagePreview(ctx, (RemoteFileItem) fileItem, imageView);
                break;
        }
    }

    /**
     * 预览远程文件
     *
     * @param ctx
     * @param remoteFileItem
     * @param imageView
     */
    private void getImagePreview(Context ctx, RemoteFileItem remoteFileItem, ImageView imageView) {
        // This never downloads. It shows the cached copy under the item's name if one exists,
        // whatever its length, and otherwise sets the icon for the file's extension.
        initImagetLoad(ctx);
        File cacheFile = getCacheFile(remoteFileItem.getName());
        final LocalFileItem file_tmp = cacheFile == null ? null : new LocalFileItem(cacheFile.getPath());
        if (file_tmp != null && file_tmp.exist()) {
            loadImageView(ctx, file_tmp, imageView, imagePrewOptions);
        } else {// 加载默认图标
            imageView.setImageResource(getIconIdByFileName(remoteFileItem.getName()));
        }

    }

    @Override
    public void cancelLoadImage(Context ctx, ImageView imgeView) {
        // initImagetLoad runs first because imageLoader is null until then.
        initImagetLoad(ctx);
        imageLoader.cancelDisplayTask(imgeView);
    }

    @Override
    public void getFileItemPreView(Context ctx, FileItem fileItem, ImageView imageView) {
        // Any pending load for the view is cancelled first, so a reused view does not later
        // receive another item's image. For files, videos get a thumbnail only when previews are
        // on and the item is local. Images get a preview from any source when previews are on, and
        // everything else gets its extension icon.
        initImagetLoad(ctx);
        cancelLoadImage(ctx, imageView);
        if (!fileItem.isDir()) {
            switch (fileItem.getFileType()) {
                case MEDIA_FILE:
                    if (previewImg && fileItem instanceof LocalFileItem) {
                        getVideopreview(ctx, fileItem, imageView);
                    } else {
                        imageView.setImageResource(getIconIdByFileName(fileItem.getName()));
                    }
                    break;
                case IMG_FILE:
                    if (previewImg) {
                        getImagePreview(ctx, fileItem, imageView);
                    } else {
                        imageView.setImageResource(getIconIdByFileName(fileItem.getName()));
                    }
                    break;
                default:
                    imageView.setImageResource(getIconIdByFileName(fileItem.getName()));
                    break;
            }
        } else {

            // Directory icons depend on the folder's name and its parent's name, each compared
            // with and without a trailing slash, and the first matching branch wins. The name
            // tested first gets its own icon. A folder with no parent always gets the plain icon,
            // because && binds tighter than ||: the third test reads "no parent, OR (parent not
            // that name AND name is Offline)". An Offline-prefixed folder inside that parent gets
            // the offline icon, and any other directory gets the plain icon.
            if (fileItem.getName().equals("iqiyi") || fileItem.getName().equals("iqiyi/")) {
                imageView.setImageResource(R.drawable.ic_file_type_folde_iqiyi);
            } else if (fileItem.getName().equals("iqiyi") || fileItem.getName().equals("iqiyi/")) {
                imageView.setImageResource(R.drawable.ic_file_type_folder);
            } else if ((fileItem.getParent() == null) || ((fileItem.getParent() != null) && !fileItem.getParent().getName().equals("iqiyi") && !fileItem.getParent().getName().equals("iqiyi/")) && (fileItem.getName().equals("Offline") || fileItem.getName().equals("Offline/"))) {
                imageView.setImageResource(R.drawable.ic_file_type_folder);
            } else if ((fileItem.getParent() != null) && (fileItem.getParent().getName().equals("iqiyi") || fileItem.getParent().getName().equals("iqiyi/")) && (fileItem.getName().startsWith("Offline") || fileItem.getName().startsWith("Offline/"))) {
                imageView.setImageResource(R.drawable.ic_file_type_folde_iqiyi_offline);
            } else if (fileItem.isDir()) {
                imageView.setImageResource(R.drawable.ic_file_type_folder);
            }
        }
    }

    @Override
    public void getVideopreview(Context ctx, FileItem fileItem, ImageView imageView) {

        // Local items get a thumbnail through ImageLoader with videoPrewOptions, and SMB items are
        // previewed like images over HTTP. The RemoteFileItem overload has an empty body, so the
        // view keeps what it showed.
        FILE_ITEM_TYPE m = whicFileItem(fileItem);
        switch (m) {
            case LOCAL_FILE_ITEM: {
                getVideopreview(ctx, (LocalFileItem) fileItem, imageView);
            }
            break;
            case SMB_FILE_ITEM: {
                getVideopreview(ctx, (SMBFileItem) fileItem, imageView);
            }
            break;
            case REMOTE_FILE_ITEM: {
                getVideopreview(ctx, (RemoteFileItem) fileItem, imageView);
            }
            break;
        }


    }

    /**
     * 远程视频预览
     *
     * @param ctx
     * @param remoteFileItem
     * @param imageView
     */
    private void getVideopreview(Context ctx, RemoteFileItem remoteFileItem, ImageView imageView) {

    }

    private void getVideopreview(Context ctx, LocalFileItem fileItem, ImageView imageView) {
        initImagetLoad(ctx);
        ImageLoader.getInstance().displayImage("" + Uri.fromFile(fileItem.getFile()), imageView, videoPrewOptions, animateFirstListener);

    }

    private void getVideopreview(Context ctx, SMBFileItem fileItem, ImageView imageView) {
        // Uses the same HTTP image path and preview options as SMB images.
        getImagePreview(ctx, fileItem, imageView);
    }


    /**
     * Fills the map on first use, then looks up the suffix that starts at the last dot,
     * lowercased. A dot at index 0 (such as ".profile"), no dot, a null name or an unmapped suffix
     * gives ic_file_unknown. Examples: "Trip.JPG" becomes ".jpg" and gets the jpg icon;
     * "backup.tar.gz" becomes ".gz".
     */
    public int getIconIdByFileName(String fileName) {
        if (fileTypeMaps.isEmpty()) {
            initFileTypeMap();
        }
        if (fileName != null && fileName.lastIndexOf(".") > 0) {
            String suffix = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
            Integer id = fileTypeMaps.get(suffix);
            if (id == null) {
                return R.drawable.ic_file_unknown;
            } else {
                return id;
            }
        }
        return R.drawable.ic_file_unknown;
    }

    /**
     * Maps an extension, with its leading dot, to a drawable id. It is filled once by
     * initFileTypeMap when it is first found empty.
     */
    Map<String, Integer> fileTypeMaps = new HashMap<String, Integer>();

    /**
     * Each put overwrites any earlier value for the same key, so for a repeated key the later line
     * decides. ".rm" and ".ra" end with the generic video icon, ".rtf" and ".mht" with the generic
     * unknown icon, and ".tar" and ".arc" with the zip icon. Editing the first entry for one of
     * those keys has no effect.
     */
    protected void initFileTypeMap() {

        fileTypeMaps.put(".acc", R.drawable.ic_file_type_music_acc);
        fileTypeMaps.put(".aif", R.drawable.ic_file_type_music_aif);
        fileTypeMaps.put(".bmp", R.drawable.ic_file_type_image_bmp);
        fileTypeMaps.put(".caf", R.drawable.ic_file_type_music_caf);
        fileTypeMaps.put(".jpg", R.drawable.ic_file_type_image_jpg);
        fileTypeMaps.put(".m4a", R.drawable.ic_file_type_music_m4a);
        fileTypeMaps.put(".m4v", R.drawable.ic_file_type_video_m4v);
        fileTypeMaps.put(".mkv", R.drawable.ic_file_type_video_mkv);
        fileTypeMaps.put(".mov", R.drawable.ic_file_type_video_mov);
        fileTypeMaps.put(".mp3", R.drawable.ic_file_type_music_mp3);
        fileTypeMaps.put(".mp4", R.drawable.ic_file_type_video_mp4);
        fileTypeMaps.put(".mpeg", R.drawable.ic_file_type_video_mpeg);
        fileTypeMaps.put(".mpv", R.drawable.ic_file_type_video_mpv);
        fileTypeMaps.put(".pdf", R.drawable.ic_file_type_doc_pdf);
        fileTypeMaps.put(".png", R.drawable.ic_file_type_image_png);
        fileTypeMaps.put(".rm", R.drawable.ic_file_type_video_rm);
        fileTypeMaps.put(".rmvb", R.drawable.ic_file_type_video_rmvb);
        fileTypeMaps.put(".rtf", R.drawable.ic_file_type_doc_rtf);
        fileTypeMaps.put(".tiff", R.drawable.ic_file_type_image_tiff);
        fileTypeMaps.put(".txt", R.drawable.ic_file_type_doc_txt);
        fileTypeMaps.put(".vcf", R.drawable.ic_file_type_doc_vcf);
        fileTypeMaps.put(".vob", R.drawable.ic_file_type_video_vob);
        fileTypeMaps.put(".wav", R.drawable.ic_file_type_music_wav);
        fileTypeMaps.put(".wma", R.drawable.ic_file_type_music_wma);
        fileTypeMaps.put(".wmv", R.drawable.ic_file_type_video_wmv);
        fileTypeMaps.put(".xmb", R.drawable.ic_file_type_image_xmb);
        fileTypeMaps.put(".hlc", R.drawable.ic_file_type_contacts);

        fileTypeMaps.put(".3gp", R.drawable.ic_file_type_video_3gp);
        fileTypeMaps.put(".avi", R.drawable.ic_file_type_video_avi);
        fileTypeMaps.put(".caf", R.drawable.ic_file_type_music_caf);
        fileTypeMaps.put(".doc", R.drawable.ic_file_type_doc_doc);
        fileTypeMaps.put(".docx", R.drawable.ic_file_type_docx);
        fileTypeMaps.put(".flv", R.drawable.ic_file_type_video_flv);
        fileTypeMaps.put(".html", R.drawable.ic_file_type_htm);
        fileTypeMaps.put(".ppt", R.drawable.ic_file_type_doc_ppt);
        fileTypeMaps.put(".pptx", R.drawable.ic_file_type_doc_pptx);
        fileTypeMaps.put(".gif", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".xls", R.drawable.ic_file_type_xls);
        fileTypeMaps.put(".xlsx", R.drawable.ic_file_type_xlsx);
        fileTypeMaps.put(".m4r", R.drawable.ic_file_type_music_m4r);
        fileTypeMaps.put(".mmf", R.drawable.ic_file_type_music_mmf);
        fileTypeMaps.put(".ape", R.drawable.ic_file_type_music_ape);
        fileTypeMaps.put(".flac", R.drawable.ic_file_type_music_flac);
        fileTypeMaps.put(".rar", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".zip", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".7z", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".ogg", R.drawable.ic_file_type_music_ogg);
        fileTypeMaps.put(".aac", R.drawable.ic_file_type_music_aac);
        fileTypeMaps.put(".htm", R.drawable.ic_file_type_htm);
        fileTypeMaps.put(".xml", R.drawable.ic_file_type_xml);
        fileTypeMaps.put(".xps", R.drawable.ic_file_type_xps);
        fileTypeMaps.put(".JPEG", R.drawable.ic_file_type_image_jpg);
        fileTypeMaps.put(".jpeg", R.drawable.ic_file_type_image_jpg);
        fileTypeMaps.put(".raw", R.drawable.ic_file_type_image_raw);
        fileTypeMaps.put(".css", R.drawable.ic_file_type_css);
        fileTypeMaps.put(".mht", R.drawable.ic_file_type_mht);
        fileTypeMaps.put(".swf", R.drawable.ic_file_type_doc_swf);
        fileTypeMaps.put(".vob", R.drawable.ic_file_type_video_vob);
        fileTypeMaps.put(".webm", R.drawable.ic_file_type_video_webm);
        fileTypeMaps.put(".mpg", R.drawable.ic_file_type_video_mpg);
        fileTypeMaps.put(".arw", R.drawable.ic_file_type_image_arw);
        fileTypeMaps.put(".tar", R.drawable.ic_file_type_tar);
        fileTypeMaps.put(".gz", R.drawable.ic_file_type_gz);
        fileTypeMaps.put(".tgz", R.drawable.ic_file_type_tgz);

        // ".ac3" and ".mka" get the generic music icon, and ".qsv" videos get their own icon.
        fileTypeMaps.put(".ac3", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".mka", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".ra", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".qsv", R.drawable.ic_file_type_video_qsv);

        // Document, source-code and configuration extensions share the generic file icon.
        fileTypeMaps.put(".htl", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".wpd", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".mht", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".dotx", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".docm", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".mhtml", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".odt", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".wtf", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".wpt", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".ett", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".et", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".uop", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".rtf", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".xltx", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".pub", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".ps", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".chm", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".log", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".java", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".asp", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".bat", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".cpp", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".csv", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".dtd", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".ini", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".js", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".jsp", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".json", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".php", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".xll", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".xlsb", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".xlm", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".xlk", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".xlv", R.drawable.ic_file_type_unknown);
        fileTypeMaps.put(".xlw", R.drawable.ic_file_type_unknown);

        // Less common image formats share the generic image icon.
        fileTypeMaps.put(".JPEG2000", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".pcx", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".dxf", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".wmf", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".eps", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".tga", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".ai", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".arc", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".cur", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".exif", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".fpx", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".cdr", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".pcd", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".ufo", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".eps", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".hdri", R.drawable.ic_file_type_image_unknown);
        fileTypeMaps.put(".emf", R.drawable.ic_file_type_image_unknown);

        // Less common audio formats share the generic music icon.
        fileTypeMaps.put(".pls", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".mp3pro", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".vqf", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".apl", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".cda", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".cue", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".fla", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".fpl", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".mids", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".cmf", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".xmi", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".mp1", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".mpeg-1", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".dsd", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".midi", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".wave", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".mar", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".8svx", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".mpc", R.drawable.ic_file_type_music_unknown);
        fileTypeMaps.put(".spx", R.drawable.ic_file_type_music_unknown);

        // Less common video formats share the generic video icon. This block also re-maps ".ra"
        // and ".rm", which appeared earlier.
        fileTypeMaps.put(".ra", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".dat", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".navi", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".rm", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".ram", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".rmhd", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".hddvd", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".avchd", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".ts", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".bd-rip", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".m2ts", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".xv", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".svcd", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".vcd", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".divx", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".xvid", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".dv", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".mod", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".gl", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".mpeg1", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".mpeg2", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".mpeg3", R.drawable.ic_file_type_video_unknown);
        fileTypeMaps.put(".mpeg4", R.drawable.ic_file_type_video_unknown);

        // Archive and package formats, including ".apk" and ".iso", share the zip icon.
        fileTypeMaps.put(".cab", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".gzip", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".iso", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".bz2", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".deb", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".bz", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".bza", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".bzip2", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".mzp", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".package", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".pkg", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".rpm", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".rz", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".sar", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".tbz2", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".zoo", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".zz", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".war", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".apk", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".hpk", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".ice", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".ipg", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".ipk", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".tar", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".ish", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".jgz", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".alz", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".apz", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".ar", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".arc", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".gzi", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".lzm", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".lzma", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".nz", R.drawable.ic_file_type_zip);
        fileTypeMaps.put(".mpkg", R.drawable.ic_file_type_zip);


    }

    @Override
    public void setPreview(boolean isPreview) {
        // getFileItemPreView reads the flag on each call, so a change affects only views bound
        // afterwards.
        previewImg = isPreview;
    }

    @Override
    public boolean IsPoreView() {

        // Returns the flag that setPreview last stored.
        return previewImg;

    }

    @Override
    public void playImage(Context ctx, FileItem fileItem, ImageView imageView) {
        // Passes the full-view options to the per-type loader. Local items go through Glide, so
        // those options matter only for SMB items.
        initImagetLoad(ctx);
        loadImageView(ctx, fileItem, imageView, imageShowOptions);
    }

    @Override
    public void playImage(Context ctx, FileItem fileItem, ImageView imageView, DisplayImageOptions options) {
        // This skips initImagetLoad. The local and SMB loaders call it themselves, and the remote
        // loader calls it only for the types it handles.
        loadImageView(ctx, fileItem, imageView, options);
    }


    @Override
    public void playImage(Context ctx, String url, ImageView imageView, DisplayImageOptions options) {
        // Loads any URL. With options, no listener is attached; without them, the configuration
        // defaults and animateFirstListener are used.
        initImagetLoad(ctx);
        if (options != null) {
            imageLoader.displayImage(url, imageView, options);
        } else {
            imageLoader.displayImage(url, imageView, animateFirstListener);
        }
    }


    /**
     * Reads one frame of the video at filePath with MediaMetadataRetriever; getFrameAtTime()
     * without arguments leaves the choice of frame to the retriever. It returns null when the
     * source cannot be opened or no frame is produced.
     */
    public Bitmap getVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            // The IllegalArgumentException catch must come before the RuntimeException catch
            // because it is a subclass; both only print and leave bitmap null.
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
            ex.printStackTrace();
        } finally {
            try {
                // The retriever is released on every path, and a failure during release is only
                // printed, so the bitmap is still returned.
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public void clearGlideCache(Context context) {
        // Clears Glide's disk cache and then its memory cache on the instance obtained from the
        // context.
        GlideApp.get(context).clearDiskCache();
        GlideApp.get(context).clearMemory();
    }


}

/*
 * Extends Android's MediaPlayer with a playlist of FileItems and a current item, turning each item
 * into a playable Uri. For a remote item it builds a hosted PlayFile address from the user's id
 * and the NAS's session, while local files become file Uris and SMB items use the local HTTP
 * bridge. next and last choose the neighbouring playlist entry, wrapping around at either end, and
 * every play path ends in playFileItem, which resets, sets the source and prepares on a
 * ThreadManager thread. So list and currentFileItem are read by both the caller's thread and that
 * worker.
 */
package com.calberio.nassdk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.nassdk.file.RemoteFileItem;
import com.calberio.nassdk.file.SMBFileItem;
import com.calberio.nassdk.http.HLNanoRemoteFileHttpd;
import com.calberio.nassdk.http.HLNanoSmbFileHttpd;
import com.calberio.user.api.UserApiImpl;
import com.calberio.utils.ThreadManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HLMediaPlayer extends MediaPlayer {

    private static final String TAGWU = "wu";
    /**
     * Order here drives next and last; getPlayListFileItem returns this same list, so callers
     * editing it change the playlist.
     */
    private List<FileItem> list = new ArrayList<>();

    /**
     * Assigned only by the worker in playFileItem and cleared there when prepare fails; compared
     * with equals to decide between resuming and reloading.
     */
    private FileItem currentFileItem;

    public int getPlayListSize() {
        return list.size();
    }

    public FileItem getCurrentFileItem() {
        return currentFileItem;
    }

    public List<FileItem> getPlayListFileItem() {
        return list;
    }

    private Context context;

    /**
     * A null item is ignored, and the listed exceptions are printed and swallowed, so the caller
     * cannot tell from here whether a source was set.
     */
    public void setDataSource(Context ctx, FileItem fileItem) {
        if (fileItem == null) {
            return;
        }

        try {
            if (fileItem instanceof RemoteFileItem) {
                RemoteFileItem ffileItem =  (RemoteFileItem)fileItem;
                // The path is URL-encoded, so "/music/a b.mp3" is sent as "%2Fmusic%2Fa+b.mp3";
                // the pubTopic is built from the NAS's company, product id and sysId.
                String uriPath = "https://www.media-host.example/HLPlayFile/PlayFile?"
                        + "userId=" + UserApiImpl.getInstance().getUserInfo().getUserId()
                        + "&sysId=" + ffileItem.getNas().getSysId()
                        + "&r_session=" + ffileItem.getNas().getR_session()
                        + "&filePaths=" + URLEncoder.encode(new String(ffileItem.getPath().getBytes(), "utf-8"))
                        + "&isMqtt=" + "true"
                        + "&taskId=" + "undefined"
                        + "&size=" + ffileItem.getSize()
                        + "&isOpen=" + "true"
                        + "&pubTopic=/user/pub/" + ffileItem.getNas().getN_company()
                        + "/"  + ffileItem.getNas().getN_producteId() + "/" + ffileItem.getNas().getSysId();

                // The address carries the session, so only the file's path is logged.
                System.out.println("sysId uriPath ->" + ffileItem.getPath());
                setDataSource(ctx, Uri.parse(uriPath));


                Log.i(TAGWU, "远程路径 =   " + ffileItem.getPath());

                return;
            }

            // Any item that is not remote resolves through getFileItemUri.
            Log.e(TAGWU, "路径 =   " + getFileItemUri(fileItem).getEncodedPath());
            Log.e(TAGWU, "Uri  路径 =   " + getFileItemUri(fileItem));
            setDataSource(ctx, getFileItemUri(fileItem));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * SMB and remote items map to the local HTTP bridges and local items to file Uris; any other
     * FileItem type yields null.
     */
    public static Uri getFileItemUri(FileItem fileItem) {
        if (fileItem instanceof SMBFileItem) {
            Log.e(TAGWU,"++++++++++++++ ");
            return HLNanoSmbFileHttpd.getRequestUri(fileItem);
        } else if (fileItem instanceof LocalFileItem) {
            return Uri.fromFile(((LocalFileItem) fileItem).getFile());
        } else if (fileItem instanceof RemoteFileItem) {
            return HLNanoRemoteFileHttpd.getRequestUri(fileItem);
        }
        return null;
    }

    /**
     * Uses equals and takes the first match, so with [A, B, C] current B gives C and current C
     * wraps to A. An unset or unlisted current item gives A, and an empty list gives null.
     */
    private FileItem getNextFileItem() {
        Log.d("wu", "播放下一曲=========");
        synchronized (list) {
            if (currentFileItem != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (currentFileItem.equals(list.get(i))) {
                        System.out.println("current item count -> " + i + ",current name -> " + currentFileItem.getName());
                        if (i == list.size() - 1) {
                            return list.get(0);
                        }
                        return list.get(i + 1);
                    }
                }
            }

            if (list.size() > 0) {
                return list.get(0);
            }
            return null;
        }
    }

    /**
     * The mirror of getNextFileItem: with [A, B, C] current A wraps to C and current B gives A. An
     * unset or unlisted current item gives the last entry, C.
     */
    private FileItem getLastFileItem() {
        synchronized (list) {
            if (currentFileItem != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (currentFileItem.equals(list.get(i))) {
                        System.out.println("last current item count -> " + i + ",current name -> " + currentFileItem.getName());
                        if (i == 0) {
                            return list.get(list.size() - 1);
                        }
                        return list.get(i - 1);
                    }
                }
            }

            if (list.size() > 0) {
                return list.get(list.size() - 1);
            }
            return null;
        }
    }

    /**
     * Stops a playing track first so that playFileItem treats the new item as a fresh load, unless
     * it equals the current one.
     */
    public void last(Context ctx) {
        Log.d("wu", "播放上一曲--------");
        if (isPlaying()) {
            stop();
        }
        playFileItem(ctx, getLastFileItem());
    }

    public void next(Context ctx) {
        Log.d("wu", "播放下一曲 +++++++++++++++");
        if (isPlaying()) {
            stop();
        }
        playFileItem(ctx, getNextFileItem());
    }

    /**
     * currentFileItem survives the swap. If the old current item is in the new list, playback
     * starts at the entry after it; otherwise it starts at the first entry.
     */
    public void playFileItems(Context ctx, List<FileItem> fileItems) {
        this.list.clear();
        this.list.addAll(fileItems);

        playFileItem(ctx, getNextFileItem());
    }

    /**
     * Plays the given item directly; it need not be in fileItems, and if it is not, next then
     * falls back to the first entry.
     */
    public void playFileItems(Context ctx, List<FileItem> fileItems, FileItem fileItem) {
        this.list.clear();
        this.list.addAll(fileItems);

        playFileItem(ctx, fileItem);
    }


    /**
     * Because the item equals currentFileItem, playFileItem only calls start(), which resumes from
     * the paused position; nothing happens before any item has played.
     */
    public void play(Context ctx) {
        if (currentFileItem != null) {
            System.out.println("来自  play->");
            playFileItem(ctx, currentFileItem);
        }
    }

    /**
     * Returns at once; the work runs on a ThreadManager thread because prepare() blocks until the
     * source is ready.
     */
    public void playFileItem(Context ctx, FileItem fileItem) {
        Log.d("wu", "开始播放=================");
        FileItem fItem = fileItem;
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                if (fItem == null) return;
                // Same item means resume. If start() throws IllegalStateException, control falls
                // through to a full reload.
                if (currentFileItem != null && fItem.equals(currentFileItem)) {
                    try {
                        start();
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }


                // setDataSource is only accepted in the Idle state, and reset() returns the player
                // there from any state.
                reset();
                setDataSource(ctx, fItem);

                // Set before prepare so that a failure below can clear it again.
                currentFileItem = fItem;
                System.out.println("play item name -> " + currentFileItem.getName());
                context = ctx;
                try {
                    prepare();
                    setOnPreparedListener(new OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            start();
                        }
                    });

                    setOnErrorListener(new OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning false tells MediaPlayer the error was not handled, so it
                            // also calls any completion listener.
                            reset();
                            return false;
                        }
                    });

                    setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            System.err.println(" buff per -> " + percent);
                        }
                    });

                } catch (IllegalStateException e) {
                    // Clearing it means a later play() does nothing and a retry of the same item
                    // reloads instead of calling start().
                    currentFileItem = null;
                    Log.e(TAGWU, "---  " + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    currentFileItem = null;
                    e.printStackTrace();
                    Log.e(TAGWU, e.getMessage());
                }
            }
        });


    }


}

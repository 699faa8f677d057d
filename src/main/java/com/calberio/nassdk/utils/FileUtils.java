/*
 * Finds files of one category on shared storage by querying MediaStore for paths that end in that
 * category's suffixes. The public method maps the FileType to a suffix list and runs the query
 * through ThreadManager.exec. It then posts the resulting list to fileHandler, so the
 * HlinkCallBack receives it on the thread that owns that handler's Looper. Results are wrapped as
 * LocalFileItem, newest first, and files with no size are left out.
 */
package com.calberio.nassdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.calberio.HlinkCallBack;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.file.LocalFileItem;
import com.calberio.utils.ThreadManager;

import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Created with the no-argument constructor during static initialisation, so it binds to the
     * Looper of the thread that first loads this class, normally the main thread. It ignores
     * messages and is used only to post runnables.
     */
    private static Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * DOCUMENT_FILE, TEXT_FILE and APPLICATION_FILE share one suffix list. Each suffix includes
     * its leading dot, and some, such as ".tar.gz", span two dots.
     */
    private static String[] getFileTypeSuffixs(FileType fileType) {

        switch (fileType) {

            case IMG_FILE:

                String[] img_ext = {
                        ".png", ".jpg", ".jpeg", ".bmp", ".ico", ".tga", ".tif",
                        ".pbm", ".pnm", ".pgm", ".rgb", ".xpm", ".xwd", ".ppm", ".raw",
                        ".tiff", ".arw", ".JPEG2000", ".psd",".svg", ".pcx",
                        ".dxf", ".wmf", ".eps", ".tga", ".ai", ".arc", ".cur",
                        ".exif", ".fpx", ".cdr", ".pcd", ".ufo", ".eps", ".hdri",
                        ".emf"
                };

                return img_ext;

            case AUDIO_FILE:

                String[] audio_ext = {
                        ".mp3", ".aac", ".ac3", ".amr", ".ape", ".flac", ".m4a",
                        ".m4r", ".mmf", ".ogg", ".wav", ".wma", ".m3u", ".mka",
                        ".pls", ".mp3pro", ".vqf", ".flac", ".mid", ".aiff", ".au",
                        ".apl", ".snd", ".cda", ".cue", ".fla", ".fpl", ".rmi",
                        ".mids", ".cmf", ".xmi", ".mp1", ".mpeg-1", ".dsd", ".mp2",
                        ".midi", ".wave", ".mar", ".8svx", ".mpc", ".spx"
                };

                return audio_ext;
            case DOCUMENT_FILE:
            case TEXT_FILE:
            case APPLICATION_FILE:

                String[] text_ext = {
                        ".txt", ".doc", ".docx", ".xlsx", ".xls", ".ppt", ".pptx",
                        ".xml", ".html", ".rtf", ".stm", ".css", ".htm", ".bas", ".rtx",
                        ".sct", ".tsv", ".htt", ".htc", ".etx", ".vcf", ".323", ".xlt",
                        ".xlw", ".msg", ".sst", ".cat", ".stl", ".pot", ".pps", ".mpp",
                        ".wcm", ".wdb", ".wks", ".wps", ".hlp", ".mht", ".pdf", ".xps",
                        ".htl", ".dot", ".wpd", ".dotx", ".docm", ".mhtml", ".odt",
                        ".wtf", ".wpt", ".ett", ".et", ".uop", ".rtf", ".xltx", ".pub",
                        ".ps", ".chm", ".log", ".java", ".asp", ".bat", ".cpp", ".csv",
                        ".dtd", ".ini", ".js", ".jsp", ".json", ".php", ".xll", ".xlsb",
                        ".xlm", ".xlk", ".xlv", ".xlw"
                };

                return text_ext;
            case MEDIA_FILE:

                String[] media_ext = {
                        ".mp4", ".rmvb", ".avi", ".3gp", ".mkv", ".flv", ".mov",
                        ".mpg", ".swf", ".vob", ".wmv", ".mpa", ".mpe", ".mpv2", ".qt",
                        ".lsf", ".lsx", ".asf", ".asx", ".webm", ".qsv", ".mpg", ".dat",
                        ".navi", ".ra", ".rm", ".ram", ".rmhd", ".hddvd", ".avchd",
                        ".ts", ".bd-rip", ".m2ts", ".xv", ".svcd", ".vcd", ".m4v", ".divx",
                        ".xvid", ".dv", ".mod", ".gl"
                };

                return media_ext;

            case ZIP_FILE:

                String[] zip_ext = {
                        ".zip", ".rar", ".tar", ".tar.gz", ".z", ".7z", ".cab", ".gzip",
                        ".jar", ".iso", ".bz2", ".deb", ".bz", ".bza", ".bzip2", ".mzp"
                        , ".package", ".pkg", ".rpm", ".rz", ".sar", ".tbz2", ".zoo", ".zz",
                        ".war", ".apk", ".hpk", ".ice", ".ipg", ".ipk", ".ish", ".jgz",
                        ".alz", ".apz", ".ar", ".arc", ".gzi", ".lzm", ".lzma", ".nz",
                        ".mpkg"
                };

                return zip_ext;
        }
        // DIR, UNKONW_FILE and TMP_FILE have no suffix list and end up here.
        return null;
    }

    /**
     * 获取指定类型的文件
     *
     * @param context
     * @param fileType 指定文件类型
     */
    public static void getSpecificTypeOfFile(final Context context, final FileType fileType, final HlinkCallBack hcb) {
        ThreadManager.exec(new Runnable() {
            @Override
            public void run() {
                final String[] extension = getFileTypeSuffixs(fileType);
                final List<FileItem> list = getSpecificTypeOfFile(context, extension);
                fileHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // list is null when the MediaStore query returned no cursor, and it is
                        // passed to the callback unchanged.
                        hcb.success(list);
                    }
                });
            }
        });
    }

    /**
     * 获取指定类型的文件
     *
     * @param context
     * @param extension 指定文件类型后缀名
     */
    private static List<FileItem> getSpecificTypeOfFile(Context context, String[] extension) {
        System.out.println("start time ->" + System.currentTimeMillis());
        // 设置URI
        Uri fileUri = MediaStore.Files.getContentUri("external");
        // DATA must stay first because the loop reads the path with getString(0).
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.TITLE,
        };

        // 条件
        StringBuilder selection = new StringBuilder();
        // Builds one LIKE clause per suffix, joined with OR. For example, {".mp3", ".aac"} gives
        // "_data LIKE '%.mp3' OR _data LIKE '%.aac'". SQLite LIKE ignores ASCII case, so a path
        // ending in ".MP3" also matches.
        for (int i = 0; i < extension.length; i++) {
            if (i != 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Files.FileColumns.DATA + " LIKE '%" + extension[i] + "'");
        }

        // 按修改日期排序
        String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;
        // 查询的结果
        ContentResolver contentResolver = context.getContentResolver();
        // sortOrder names the column with no direction, so rows come back oldest-modified first.
        Cursor cursor = contentResolver.query(fileUri, projection,
                selection.toString(), null, sortOrder);
        // 检查
        if (cursor == null) {
            // A missing cursor yields null, not an empty list, so callers must handle both.
            return null;
        }
        // 初始化文件容器
        List<FileItem> files = new ArrayList<FileItem>();
        String filePath;
        // 查询结果的解析
        if (cursor.moveToLast()) {
            do {
                filePath = cursor.getString(0);
                FileItem file = new LocalFileItem(filePath);
                final long filesize = file.getSize();
                // Entries whose getSize is zero or less are dropped. This leaves out empty files
                // and any whose size LocalFileItem cannot report.
                if (filesize > 0) {
                    files.add(file);
                    Log.d("tag", filePath);
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        System.out.println("end time ->" + System.currentTimeMillis());
        return files;
    }

}

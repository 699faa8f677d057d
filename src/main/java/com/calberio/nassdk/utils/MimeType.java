package com.calberio.nassdk.utils;

/**
 * Maps file names to FileType by suffix, and FileType to the MIME type used when a file is handed
 * to another app. The suffix lists are those of FileUtils.getFileTypeSuffixs, copied because
 * FileUtils binds a Handler when it loads, and file types are read on worker threads.
 */
public class MimeType {

    private static final String[] IMG_EXT = {
            ".png", ".jpg", ".jpeg", ".bmp", ".ico", ".tga", ".tif",
            ".pbm", ".pnm", ".pgm", ".rgb", ".xpm", ".xwd", ".ppm", ".raw",
            ".tiff", ".arw", ".JPEG2000", ".psd", ".svg", ".pcx",
            ".dxf", ".wmf", ".eps", ".tga", ".ai", ".arc", ".cur",
            ".exif", ".fpx", ".cdr", ".pcd", ".ufo", ".eps", ".hdri",
            ".emf"
    };

    private static final String[] AUDIO_EXT = {
            ".mp3", ".aac", ".ac3", ".amr", ".ape", ".flac", ".m4a",
            ".m4r", ".mmf", ".ogg", ".wav", ".wma", ".m3u", ".mka",
            ".pls", ".mp3pro", ".vqf", ".flac", ".mid", ".aiff", ".au",
            ".apl", ".snd", ".cda", ".cue", ".fla", ".fpl", ".rmi",
            ".mids", ".cmf", ".xmi", ".mp1", ".mpeg-1", ".dsd", ".mp2",
            ".midi", ".wave", ".mar", ".8svx", ".mpc", ".spx"
    };

    private static final String[] TEXT_EXT = {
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

    private static final String[] MEDIA_EXT = {
            ".mp4", ".rmvb", ".avi", ".3gp", ".mkv", ".flv", ".mov",
            ".mpg", ".swf", ".vob", ".wmv", ".mpa", ".mpe", ".mpv2", ".qt",
            ".lsf", ".lsx", ".asf", ".asx", ".webm", ".qsv", ".mpg", ".dat",
            ".navi", ".ra", ".rm", ".ram", ".rmhd", ".hddvd", ".avchd",
            ".ts", ".bd-rip", ".m2ts", ".xv", ".svcd", ".vcd", ".m4v", ".divx",
            ".xvid", ".dv", ".mod", ".gl"
    };

    private static final String[] ZIP_EXT = {
            ".zip", ".rar", ".tar", ".tar.gz", ".z", ".7z", ".cab", ".gzip",
            ".jar", ".iso", ".bz2", ".deb", ".bz", ".bza", ".bzip2", ".mzp",
            ".package", ".pkg", ".rpm", ".rz", ".sar", ".tbz2", ".zoo", ".zz",
            ".war", ".apk", ".hpk", ".ice", ".ipg", ".ipk", ".ish", ".jgz",
            ".alz", ".apz", ".ar", ".arc", ".gzi", ".lzm", ".lzma", ".nz",
            ".mpkg"
    };

    /**
     * The type of a file from the end of its name or path, ignoring case and a trailing "/".
     * The lists are tried in the order image, audio, video, text/document, zip, so a suffix that
     * is in two lists (".arc") takes the first. No match, or null, gives UNKONW_FILE. Documents
     * (".pdf", ".docx", ...) are TEXT_FILE, the type the document category lists.
     */
    public static FileType getFileType(String name) {
        if (name == null) {
            return FileType.UNKONW_FILE;
        }
        String lower = name.toLowerCase();
        while (lower.endsWith("/")) {
            lower = lower.substring(0, lower.length() - 1);
        }
        if (endsWithAny(lower, IMG_EXT)) {
            return FileType.IMG_FILE;
        }
        if (endsWithAny(lower, AUDIO_EXT)) {
            return FileType.AUDIO_FILE;
        }
        if (endsWithAny(lower, MEDIA_EXT)) {
            return FileType.MEDIA_FILE;
        }
        if (endsWithAny(lower, TEXT_EXT)) {
            return FileType.TEXT_FILE;
        }
        if (endsWithAny(lower, ZIP_EXT)) {
            return FileType.ZIP_FILE;
        }
        return FileType.UNKONW_FILE;
    }

    private static boolean endsWithAny(String lowerName, String[] suffixes) {
        for (String suffix : suffixes) {
            if (lowerName.endsWith(suffix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The MIME type for Intent.setDataAndType: image/*, audio/*, video/*, text/plain for text
     * and documents, application/* for zip and application files, and * / * (any) otherwise.
     */
    public static String getApplicaton(FileType fileType) {
        if (fileType == null) {
            return "*/*";
        }
        switch (fileType) {
            case IMG_FILE:
                return "image/*";
            case AUDIO_FILE:
                return "audio/*";
            case MEDIA_FILE:
                return "video/*";
            case TEXT_FILE:
                return "text/plain";
            case DOCUMENT_FILE:
            case ZIP_FILE:
            case APPLICATION_FILE:
                return "application/*";
            default:
                return "*/*";
        }
    }
}

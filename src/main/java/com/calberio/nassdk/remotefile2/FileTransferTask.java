package com.calberio.nassdk.remotefile2;

import java.util.List;

/**
 * One file transfer over the relay in the older piece protocol, shared by the
 * FileTransferPieces that carry it. transferType is 0 (download), 2 (upload) or 4 (play).
 * Status and transferred size are read from the pieces; with no pieces the task is waiting (0)
 * and has transferred nothing.
 */
public class FileTransferTask {

    private final String userId;
    private final String sysId;
    private final String token;
    private final int taskId;
    private final int transferType;
    private final String srcPath;
    private final String destPath;
    private long fileTotalSize;
    private String fileMd5;
    private List<FileTransferPiece> pieces;

    public FileTransferTask(String userId, String sysId, String token, int taskId, int transferType, String srcPath,
                            String destPath) {
        this.userId = userId;
        this.sysId = sysId;
        this.token = token;
        this.taskId = taskId;
        this.transferType = transferType;
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public int getTransferType() {
        return transferType;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    /**
     * The pieces the file is split into, or null while it is transferred as one piece.
     */
    public List<FileTransferPiece> getPieces() {
        return pieces;
    }

    public String getSysId() {
        return sysId;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    /**
     * The last path segment of the source, for example "a.mp3" for "/sda1/music/a.mp3".
     */
    public String getFileName() {
        if (srcPath == null) {
            return null;
        }
        String path = srcPath.endsWith("/") ? srcPath.substring(0, srcPath.length() - 1) : srcPath;
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public long getFileTotalSize() {
        return fileTotalSize;
    }

    public void setFileTotalSize(long fileTotalSize) {
        this.fileTotalSize = fileTotalSize;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    /**
     * Bytes moved over the network by all pieces.
     */
    public long getFileTransferSize() {
        long size = 0;
        if (pieces != null) {
            for (FileTransferPiece piece : pieces) {
                size += piece.getPieceTransferSize();
            }
        }
        return size;
    }

    /**
     * The task's status in the bit values of FileTransferPiece.getStatus(): 128 if any piece
     * failed, 32 when every piece finished, else the highest stage any piece reached (4 running,
     * 2 info exchanged, 1 connected), 0 when none started.
     */
    public int getStatus() {
        if (pieces == null || pieces.isEmpty()) {
            return 0;
        }
        boolean allFinished = true;
        int stage = 0;
        for (FileTransferPiece piece : pieces) {
            int status = piece.getStatus();
            if (status == (1 << 7)) {
                return 1 << 7;
            }
            if (status != (1 << 5)) {
                allFinished = false;
                stage = Math.max(stage, status);
            }
        }
        return allFinished ? 1 << 5 : stage;
    }
}

/*
 * Wraps one SMB path as a FileItem and uses a jcifs SmbFile for every remote query and change.
 * Most work runs through ThreadManager.syncNetwork with an inline Callable. The callback overloads
 * call onProcessing, run the plain method, then pass its result to onFinished. Child listings are
 * cached in the inherited list, and listFiles fills it only while it is empty, so callers wanting
 * fresh data must clear it first. The SmbFile is transient, so a deserialized item starts with
 * file null, and listFiles rebuilds it from path and auth.
 */
package com.calberio.nassdk.file;

import com.calberio.nassdk.SingletonSetting;
import com.calberio.nassdk.callback.ActionCallBack;
import com.calberio.utils.ThreadManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.Callable;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SMBFileItem extends FileItem implements Serializable {

    private static final long serialVersionUID = 2401479301185838187L;

    /**
     * Transient so serialization skips the jcifs handle. It stays null when a constructor rejects
     * its input, and listFiles then recreates it from path.
     */
    transient SmbFile file = null;

    /**
     * The default credentials use the settings IP as the NTLM domain. Only the four-argument
     * constructor replaces them, so items built from an SmbFile, including listFiles children,
     * keep these defaults for rename and getChildItem.
     */
    NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
            SingletonSetting.getInstance().getIp(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());

    public SMBFileItem(String path) {
        if (path == null || !path.startsWith("smb://")) {
            return;
        }

        this.path = path;
        try {
            file = new SmbFile(path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public SMBFileItem(String path, String domain, String userName, String passWord) {

        if (path == null || !path.startsWith("smb://")) {

            return;
        }

        this.path = path;

        auth = new NtlmPasswordAuthentication(domain, userName, passWord);

        try {
            file = new SmbFile(path, auth);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * listFiles uses this to wrap each child entry. A null file leaves both path and file unset.
     */
    public SMBFileItem(SmbFile file) {

        if (file == null) {

            return;
        }

        this.path = file.getPath();

        this.file = file;
    }

    public SmbFile getSmbFile() {

        return file;
    }

    @Override
    public void listFiles(ActionCallBack acb) {
        listFiles(acb, true);
    }

    @Override
    public void listFiles(ActionCallBack acb, boolean useCache) {
        if (!list.isEmpty() && useCache) {
            acb.onFinished(list);
            return;
        }
        acb.onProcessing(this);
        list.clear();

        listFiles();
        acb.onFinished(list);
    }

    @Override
    public void getSize(ActionCallBack acb) {
        acb.onProcessing(this);
        acb.onFinished(getSize());
    }

    @Override
    public void isDir(ActionCallBack acb) {
        // Unlike getSize and lastModified, onProcessing receives null here instead of this item.
        acb.onProcessing(null);
        acb.onFinished(isDir());
    }

    @Override
    public void exist(ActionCallBack acb) {
        acb.onProcessing(null);
        acb.onFinished(exist());
    }

    @Override
    public void mkDirs(final String dirName, final ActionCallBack acb) {

        acb.onProcessing(this);

        ThreadManager.syncNetwork(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                try {
                    if (SingletonSetting.getInstance().getIp() != null && SingletonSetting.getInstance().getUserName() != null
                            && SingletonSetting.getInstance().getPassWord() != null) {


                        NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(
                                SingletonSetting.getInstance().getIp(), SingletonSetting.getInstance().getUserName(), SingletonSetting.getInstance().getPassWord());
                        SmbFile smbDir = new SmbFile(path + "/" + dirName, auth);
                        smbDir.mkdirs();

                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        listFiles(false);

        // onFinished gets null whether or not creation worked.
        acb.onFinished(null);
    }

    @Override
    public void detele(ActionCallBack acb) {

        // Deletion runs first, and onFinished always receives null, so callers learn nothing about
        // success from it.
        acb.onProcessing(this);
        detele();
        listFiles(false);
        acb.onFinished(null);
    }

    @Override
    public void rename(final String name, final ActionCallBack acb){

        ThreadManager.syncNetwork(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                try {
                    if (file != null && file.exists() && name != null && !name.equals("")) {
                        String newPath = file.getPath();
                        if (newPath.endsWith("/")) {
                            newPath = newPath.substring(0, newPath.length() - 2);
                        }
                        int lastIndex = newPath.lastIndexOf("/");
                        if (lastIndex > 0) {
                            newPath = newPath.substring(0, lastIndex) + "/" + name;
                        }
                        file.renameTo(new SmbFile(newPath, auth));
                    }
                } catch (SmbException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        listFiles(false);

        acb.onFinished(null);
    }

    @Override
    public void rename(String name) {

        // Same sibling-path rename as the callback version, but it runs on the caller's thread
        // without ThreadManager, and jcifs errors are only printed.
        try {
            if (file != null && file.exists() && name != null && !name.equals("")) {
                String newPath = file.getPath();
                if (newPath.endsWith("/")) {
                    newPath = newPath.substring(0, newPath.length() - 2);
                }
                int lastIndex = newPath.lastIndexOf("/");
                if (lastIndex > 0) {
                    newPath = newPath.substring(0, lastIndex) + "/" + name;
                }
                file.renameTo(new SmbFile(newPath, auth));
            }
        } catch (SmbException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void lastModified(ActionCallBack acb) {
        acb.onProcessing(this);
        acb.onFinished(lastModified());
    }

    @Override
    public void mkSubDirs(String subDirName, ActionCallBack acb) {
    }

    @Override
    public void forceListFiles(ActionCallBack acb) {
        // Passing useCache false skips the cache check, so the listing is always redone.
        listFiles(acb, false);
    }

    @Override
    public void moveTo(LocalFileItem local, ActionCallBack acb) {

    }

    @Override
    public void moveTo(String destDirectory, ActionCallBack acb) {

    }

    @Override
    public long getSize() {

        // Returns 0 when file is null. A plain file gives its length. A directory sums getSize of
        // each listed child, recursing through nested folders, so children of 100 and 250 bytes
        // give 350. A directory reads the cached list when it is non-empty, and an SmbException
        // returns the total summed so far.
        return ThreadManager.syncNetwork(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                long totalSize = 0;

                if (file == null)
                    return 0L;

                try {
                    if (!file.isDirectory()) {
                        totalSize = file.length();
                    } else {
                        List<FileItem> files = listFiles();
                        for (FileItem f : files) {
                            totalSize += f.getSize();
                        }
                    }
                } catch (SmbException e) {
                    e.printStackTrace();
                }

                return totalSize;
            }
        });
    }

    @Override
    public long lastModified() {

        // Gives the remote modification time in milliseconds since the epoch, or 0 when file is
        // null or the query fails.
        return ThreadManager.syncNetwork(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                if (file != null) {
                    try {
                        return file.lastModified();
                    } catch (SmbException e) {
                        e.printStackTrace();
                    }
                }
                return 0L;
            }
        });
    }

    @Override
    public synchronized List<FileItem> listFiles() {

        final SMBFileItem item = this;
        ThreadManager.syncNetwork(new Callable<List>() {
            @Override
            public List call() throws Exception {


                // A non-empty cache short-circuits here, which is why refreshing callers clear the
                // list before calling.
                if (!list.isEmpty()) {
                    return list;
                }

                list.clear();

                // file is null after deserialization or a rejected constructor. It is rebuilt from
                // path, with auth when that is set.
                if (file == null) {

                    if (path == null || !path.startsWith("smb://")) {

                        return list;
                    }
                    try {
                        if (auth != null) {
                            file = new SmbFile(path, auth);
                        } else {
                            file = new SmbFile(path);
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return list;
                    }
                }

                try {
                    // Children are added only for an existing, readable directory. For a plain
                    // file or an unreadable path the list stays empty, so the next call queries
                    // the server again.
                    if (file.exists()) {
                        if (file.canRead()) {
                            if (file.isDirectory()) {

                                try {
                                    SmbFile[] children = file.listFiles();
                                    for (SmbFile f : children) {
                                        // Hidden entries are skipped. Each visible child becomes
                                        // its own SMBFileItem with this item as its parent.
                                        if (!f.isHidden()) {

                                            FileItem fileItem = new SMBFileItem(f);
                                            fileItem.setParent(item);
                                            list.add(fileItem);
                                        }
                                    }
                                } catch (SmbException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (SmbException e) {
                    e.printStackTrace();
                }
                return list;
            }
        });

        return list;
    }

    @Override
    public boolean isDir() {
        Boolean result = ThreadManager.syncNetwork(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return file.isDirectory();
            }
        });

        // A null result from syncNetwork is reported as not a directory.
        if (result != null) {
            return result;
        } else {
            return false;
        }
    }

    @Override
    public String getName() {

        return ThreadManager.syncNetwork(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return file.getName();
            }
        });
    }

    @Override
    public String getRelativePath() {

        return ThreadManager.syncNetwork(new Callable<String>() {
            @Override
            public String call() throws Exception {
                //处理UNC格式的路径，去掉主机部分
                String path = file.getUncPath();
                // The search starts at index 5, past the two leading backslashes. For
                // "\\nas\share\a.txt" the first match is at 5, giving "\share\a.txt". When no
                // later backslash exists, the whole UNC path is kept.
                int index = path.indexOf("\\", 5);
                if (index > 0) {
                    path = path.substring(index);
                }

                return path;
            }
        });
    }

    @Override
    public boolean exist() {

        Boolean result = ThreadManager.syncNetwork(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    return file.exists();
                } catch (SmbException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        // A jcifs error, mapped to false above, or a null result from syncNetwork both read as not
        // existing.
        return result != null && result;
    }

    @Override
    public void mkDirs() {

        ThreadManager.syncNetwork(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {

                try {
                    // A null path, left by rejected constructor input, makes this a no-op.
                    if (path == null) {
                        return false;
                    }

                    // Appends the slash to the path field itself, so later reads of path see the
                    // trailing-slash form that jcifs uses for folder URLs.
                    if (!path.endsWith("/")) {

                        path = path + "/";
                    }
                    SmbFile f = new SmbFile(path + "/", auth);
                    // Creation is attempted only when nothing exists there or the entry is not a
                    // directory. An existing folder is left as is, and file is not rebuilt.
                    if (!f.exists() || !f.isDirectory()) {

                        f.mkdirs();
                        // file may still hold the "does not exist" that jcifs cached for it.
                        file = new SmbFile(path, auth);
                    }

                } catch (SmbException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });
    }

    @Override
    public void detele() {

        ThreadManager.syncNetwork(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // Directories are emptied first: each listed child runs its own detele,
                    // depth-first, before this entry is deleted. The child list comes from the
                    // cache when it is non-empty. A missing entry is skipped, and jcifs errors are
                    // only printed.
                    if (file.exists()) {
                        if (file.isDirectory()) {

                            List<FileItem> children = listFiles();
                            for (int i = 0; i < children.size(); i++) {
                                children.get(i).detele();
                            }
                        }
                        file.delete();
                    }
                } catch (SmbException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

    }

    @Override
    public InputStream getInputStream() throws IOException {

        // Streams come straight from jcifs, and the caller must close them.
        return file.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {

        return file.getOutputStream();
    }

    @Override
    public FileItem getChildItem(String name) {
        String path = getPath() + name;

        SmbFile f;
        try {
            f = new SmbFile(path, auth);
            return new SMBFileItem(f);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

}

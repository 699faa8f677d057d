package com.calberio.nassdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Reads a list that OutputUtil saved as a Java-serialized object in the app's private files.
 */
public class InputUtil<T> {

    /**
     * Returns null when the file does not exist or cannot be read back.
     */
    @SuppressWarnings("unchecked")
    public List<T> readListFromLocal(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = context.openFileInput(fileName);
            in = new ObjectInputStream(fis);
            return (List<T>) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

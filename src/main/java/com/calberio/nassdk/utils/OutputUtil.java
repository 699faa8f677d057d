package com.calberio.nassdk.utils;

import android.content.Context;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a list as a Java-serialized object in the app's private files, replacing the file.
 * InputUtil reads it back. The elements must be Serializable.
 */
public class OutputUtil<T> {

    public void writeListToLocal(Context context, String fileName, List<T> list) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            out.writeObject(list == null ? new ArrayList<T>() : new ArrayList<T>(list));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Holds one shared, lazily created instance that, once given a Context, builds and caches a map
 * from integer keys to TextViewInfo entries. Each entry pairs an icon resource id, a display label
 * and a FileType. getTextView returns null until setContext has stored a non-null Context, and
 * returns the same cached map after that.
 */
package com.allarel.utils;

import android.content.Context;
import android.widget.TextView;

import com.allarel.R;
import com.allarel.bean.TextViewInfo;
import com.calberio.nassdk.utils.FileType;

import java.util.HashMap;
import java.util.Map;

/**
 * 1、获取文件类型图标id
 * 2、获取文件类型文字
 */
@SuppressWarnings("unused")
public class HLCactIcon {
    private TextView textView;

    /**
     * A null argument is ignored, so once an instance is configured it can never go back to being
     * unconfigured.
     */
    public void setContext(
            Context ctx) {
        if (ctx != null) {
            this.ctx = ctx;
        }
    }

    Context ctx;

    public boolean isConfigred() {
        return ctx != null;
    }


    HashMap<Integer, TextViewInfo> FileTypeList;


    protected static HLCactIcon single = null;

    protected boolean isConfigred = false;

    /**
     * The unlocked check is a fast path. The synchronized block checks again so that only one
     * instance is created when threads race on the first call.
     */
    public static HLCactIcon getInstance() {
        if (single != null) {
            return single;
        }
        synchronized (HLCactIcon.class) {
            if (single == null) {
                single = new HLCactIcon();
            }
        }
        return single;
    }



    private TextViewInfo getTextView(int iconImgViewId, String name,
            FileType fileType) {
        TextViewInfo textView = new TextViewInfo();
        textView.setName(name);
        textView.setIconId(iconImgViewId);
        textView.setFiletype(fileType);
        return textView;
    }

    /**
     * The map is built only on the first configured call. Later calls return that same map, so its
     * entries stay fixed even if setContext is called again.
     */
    public Map<Integer, TextViewInfo> getTextView() {
        if (!isConfigred()) {
            return null;
        }
        if (FileTypeList == null) {
            TextViewInfo document = getTextView(
                    R.drawable.ic_launcher, "文档",
                    FileType.TEXT_FILE);
            TextViewInfo music = getTextView(R.drawable.ic_launcher,
                    "音乐", FileType.AUDIO_FILE);

            // A null FileType marks the entry that covers every type rather than one type.
            TextViewInfo allDoc = getTextView(
                    R.drawable.ic_launcher, "全部", null);
            
            // Keys 1, 3 and 4 are used. No entry is stored under key 2.
            FileTypeList = new HashMap<Integer, TextViewInfo>();
            FileTypeList.put(1, music);
            FileTypeList.put(3, document);
            FileTypeList.put(4, allDoc);
        }
        return FileTypeList;
    }
}

package com.calberio.nassdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.calberio.nassdk.R;
import com.calberio.nassdk.file.FileItem;
import com.calberio.nassdk.service.play.PlayService;
import com.calberio.nassdk.service.play.PlayServiceImpl;
import com.calberio.nassdk.utils.FileType;
import com.calberio.nassdk.utils.ParamsCached;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image viewer. The extras "key" and "key2" are ParamsCached keys of the list the
 * caller shows and of the tapped position in it. Only the list's images are paged, starting at the
 * tapped one, and each page is loaded through PlayService.playImage.
 */
public class ShowPhotoViewPagerActivity extends Activity {

    private PlayService playService = PlayServiceImpl.getInstance();
    private List<FileItem> images = new ArrayList<FileItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_photo_view_pager);

        List list = (List) ParamsCached.getParams(getIntent().getStringExtra("key"));
        Object position = ParamsCached.getParams(getIntent().getStringExtra("key2"));
        int tapped = position instanceof Integer ? (Integer) position : 0;
        // The list may also hold folders and other files; the page of the tapped item is its
        // index among the images.
        int current = 0;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (item instanceof FileItem && ((FileItem) item).getFileType() == FileType.IMG_FILE) {
                    if (i == tapped) {
                        current = images.size();
                    }
                    images.add((FileItem) item);
                }
            }
        }
        if (images.isEmpty()) {
            finish();
            return;
        }
        ViewPager vpPhoto = (ViewPager) findViewById(R.id.vp_photo);
        vpPhoto.setAdapter(new PhotoPagerAdapter());
        vpPhoto.setCurrentItem(current);
    }

    /**
     * One ImageView per page, built when the pager asks for it.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ShowPhotoViewPagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playService.playImage(ShowPhotoViewPagerActivity.this, images.get(position), imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

/*
 * Shows a swipeable full-screen gallery of images named by URL in the launching intent, with a
 * caption that follows the current page. onCreate reads the URL list, a parallel caption list and
 * a start index from the intent, then gives the pager an inner adapter that reads the activity's
 * imageList. A page-change listener keeps the caption in step with the pager. Each page is an
 * ImageView that shows a placeholder until its background download finishes.
 */
package com.alvavik.searchforsites.searchforsites;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class FullScreenGallaryActivity extends AppCompatActivity {

    ViewPager pager;
    TextView titleText;
    /**
     * Both lists start empty, so a missing extra gives a gallery with no pages and blank captions
     * instead of a null list. Captions pair with images by position.
     */
    ArrayList<String> imageList = new ArrayList<>();
    ArrayList<String> imageTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait lock comes from a resource, so it can differ by device configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.full_screen_gallary_activity);

        int index = 0;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringArrayListExtra("image_list") != null)
                imageList = intent.getStringArrayListExtra("image_list");
            if (intent.getStringArrayListExtra("image_titles") != null)
                imageTitles = intent.getStringArrayListExtra("image_titles");
            index = intent.getIntExtra("image_index", 0);
        }

        titleText = (TextView) findViewById(R.id.imageTitle);
        pager = (ViewPager) findViewById(R.id.viewPager);
        pager.setAdapter(new GalleryAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        // Jumps to the page without animation. The caption is then set from the pager's own
        // current page, which the pager keeps within the adapter's range. This explicit call
        // covers the start page even when no page change is reported, as with index 0.
        pager.setCurrentItem(index, false);
        showTitle(pager.getCurrentItem());
    }

    /**
     * When there are fewer titles than images, the later pages get an empty caption instead of
     * failing.
     */
    void showTitle(int position) {
        if (position < imageTitles.size()) {
            titleText.setText(imageTitles.get(position));
        }
        else {
            titleText.setText("");
        }
    }

    public class GalleryAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageList.size();
        }

        /**
         * Builds a page on demand. The download starts again each time the pager recreates a page,
         * for example after the user swipes far away and back.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(FullScreenGallaryActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.defaultimage);
            new Utilities.DownLoadImageTask(imageView).execute(imageList.get(position));

            container.addView(imageView, 0);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the ImageView itself, so removing it is all the cleanup needed.
            // isViewFromObject relies on the same identity.
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Copies the base configuration and pins fontScale to 1, so the system font-size setting does
     * not resize this screen's text. The override has to be applied before the activity first
     * loads resources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = (float) 1;
        applyOverrideConfiguration(config);
        super.attachBaseContext(newBase);
    }
}

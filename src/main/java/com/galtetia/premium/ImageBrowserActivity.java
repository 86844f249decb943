/*
 * Pages through a list of Photo objects passed in the intent, starting at a given index, with a
 * close button. onCreate calls findViewById, initVar and initView in that order, because initView
 * needs both the views and the adapter built by the first two. The placeholder and error drawables
 * default to empty_profile_photo when the caller does not supply them.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galtetia.premium.content.Photo;
import com.galtetia.premium.framework.Pixel.AppPixel;

import java.util.ArrayList;

public class ImageBrowserActivity extends AppCompatActivity{

    /**
     * These are the intent keys callers use to pass the photos, the starting index and the two
     * drawables.
     */
    public static final String INTENT_KEY_PHOTO = "photoUrlArrayList";
    public static final String INTENT_KEY_POS = "position";

    public static final String INTENT_KEY_PlaceholderImage = "placeholderImage";
    public static final String INTENT_KEY_ErrorImage = "errorImage";

    private ImageView btnCancel;
    private ImageBrowserViewPager vpImage;

    private ArrayList<Photo> photoArrayList;
    private int position;

    private ImagePagerAdapter adapter;

    private int placeholderImage,errorImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);

        findViewById();
        initVar();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this,"ImageBrowserActivity");
    }

    /**
     * This no-argument overload finds the views; the calls inside it resolve to the platform's
     * findViewById(int).
     */
    private void findViewById(){
        this.btnCancel = (ImageView) findViewById(R.id.btn_cancel);
        this.vpImage = (ImageBrowserViewPager) findViewById(R.id.vp_image);
    }

    private void initVar(){
        Intent intent = getIntent();
        if(intent!=null){
            this.photoArrayList = intent.getParcelableArrayListExtra(INTENT_KEY_PHOTO);
            // Without this extra, browsing starts at the first photo.
            this.position = intent.getIntExtra(INTENT_KEY_POS,0);
            this.placeholderImage = intent.getIntExtra(INTENT_KEY_PlaceholderImage,R.drawable.empty_profile_photo);
            this.errorImage = intent.getIntExtra(INTENT_KEY_ErrorImage,R.drawable.empty_profile_photo);
        }

        // The adapter receives the list and both drawable ids, so the pages can show the
        // placeholder while loading and the error image on failure.
        this.adapter = new ImagePagerAdapter(getSupportFragmentManager(),photoArrayList,placeholderImage,errorImage);
    }

    private void initView(){
        this.vpImage.setAdapter(adapter);
        // The page is selected after the adapter is attached, so the index refers to existing
        // pages.
        this.vpImage.setCurrentItem(position);
        // position must be a valid index into photoArrayList, or get throws
        // IndexOutOfBoundsException.
        Photo photo = photoArrayList.get(position);
        this.vpImage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The close button ends the browser.
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


}

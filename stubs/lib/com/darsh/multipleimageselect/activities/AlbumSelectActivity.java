/*
 * Stand-in for com.darsh.multipleimageselect.activities.AlbumSelectActivity of the
 * "MultipleImageSelect" album picker library, which no package registry serves. A small working
 * picker with only what the app uses: the extra "limit" (how many images may be picked) and, with
 * RESULT_OK, the extra "images" (an ArrayList of models.Image with the files' paths). It lists the
 * images the device's MediaStore holds, newest first, in a grid to tick, and a done button.
 */
package com.darsh.multipleimageselect.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.darsh.multipleimageselect.models.Image;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows every MediaStore image, newest first, in one grid and returns the ticked ones from this
 * screen; the library's AlbumSelectActivity lists albums instead and picks images on a separate
 * screen for the chosen album.
 */
public class AlbumSelectActivity extends AppCompatActivity {

    private static final int REQUEST_READ_IMAGES = 1;

    private int mLimit;
    private final ArrayList<String> mPaths = new ArrayList<>();
    private final ArrayList<String> mSelected = new ArrayList<>();
    private TextView mCount;
    private Button mDone;
    private GridView mGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLimit = getIntent().getIntExtra("limit", 1);

        int pad = dp(8);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad * 2, pad, pad, pad);
        mCount = new TextView(this);
        mCount.setTextSize(18);
        bar.addView(mCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mDone = new Button(this);
        mDone.setText(android.R.string.ok);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        bar.addView(mDone);

        mGrid = new GridView(this);
        mGrid.setNumColumns(3);
        mGrid.setHorizontalSpacing(dp(2));
        mGrid.setVerticalSpacing(dp(2));
        mGrid.setAdapter(new ImageAdapter());
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(mPaths.get(position));
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(mGrid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateCount();

        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_READ_IMAGES);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            // Without access to the album nothing can be picked.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void loadImages() {
        mPaths.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).exists()) {
                    mPaths.add(path);
                }
            }
            cursor.close();
        }
        ((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
    }

    /** A tap ticks or unticks an image; past the limit it is ignored. */
    private void toggle(String path) {
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() < mLimit) {
            mSelected.add(path);
        }
        updateCount();
        ((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
    }

    private void updateCount() {
        mCount.setText(mSelected.size() + " / " + mLimit);
        mDone.setEnabled(mSelected.size() > 0);
    }

    private void done() {
        ArrayList<Image> images = new ArrayList<>();
        for (String path : mSelected) {
            images.add(new Image(path));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra("images", images);
        setResult(RESULT_OK, data);
        finish();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public Object getItem(int position) {
            return mPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                int side = parent.getWidth() / 3;
                cell = new FrameLayout(AlbumSelectActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side > 0 ? side : dp(120)));
                ImageView image = new ImageView(AlbumSelectActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(Color.LTGRAY);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                CheckBox check = new CheckBox(AlbumSelectActivity.this);
                check.setClickable(false);
                check.setFocusable(false);
                cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            }
            String path = mPaths.get(position);
            ImageView image = (ImageView) cell.getChildAt(0);
            Picasso.with(AlbumSelectActivity.this).load(new File(path)).resize(dp(120), dp(120)).centerCrop().into(image);
            boolean selected = mSelected.contains(path);
            ((CheckBox) cell.getChildAt(1)).setChecked(selected);
            image.setAlpha(selected ? 0.6f : 1f);
            return cell;
        }
    }
}

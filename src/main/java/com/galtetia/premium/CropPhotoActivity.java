/*
 * Decodes the photo from the imageUri file at a power-of-two reduction, shows it in
 * CropSquareView, and asks PhotoRequest.getCropData for a suggested square. Decoding must come
 * first: it fixes mSampleSize, which divides the suggested values and multiplies the values sent
 * back. Confirm sends the square through cropper, and a successful crop shows a toast and closes
 * the screen. If decoding fails, an alert closes the screen and nothing is requested.
 */
package com.galtetia.premium;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.PhotoRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;

import java.util.ArrayList;

/**
 * Crops one of the member's photos to a square. Extras: "imageUri" (a file:// copy of the full-size
 * photo that UploadPhotoActivity downloaded, or "" when that failed) and "photoKey". The square is
 * preset from Photo/GetCropData, moved or resized by touch, and sent with Photo/Cropper in the
 * photo's own pixels.
 */
public class CropPhotoActivity extends AppCompatActivity implements PhotoRequest.Delegate {

    /**
     * Created only after the photo decodes; it stays null on the failure path.
     */
    private PhotoRequest mPhotoRequest;
    private String mPhotoKey;
    /**
     * Null when decoding failed. The confirm item is then disabled, so attemptCrop does not run
     * without it.
     */
    private CropSquareView mCropView;
    private View mProgressView;
    /**
     * Set in onCreateOptionsMenu; the error callback checks it for null before use.
     */
    private Menu mMenu;
    /** The photo is decoded at 1/mSampleSize of its size; crop values are scaled back by it. */
    private int mSampleSize = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) findViewById(R.id.my_toolbar_title);
        mTitle.setText(getResources().getString(R.string.crop_photo));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mProgressView = findViewById(R.id.progress_layout);

        Intent intent = getIntent();
        mPhotoKey = intent.getStringExtra("photoKey");
        String imageUri = intent.getStringExtra("imageUri");

        // Runs before any request, since the crop callback divides by the mSampleSize this sets.
        Bitmap bitmap = decodeImage(imageUri);
        if (bitmap == null) {
            mProgressView.setVisibility(View.GONE);
            AppGlobal.showAlertConfirmOnly(this, getResources().getString(R.string.crop_photo_load_fail), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Returning here skips the view and the request, so mCropView and mPhotoRequest stay
            // null.
            return;
        }

        mCropView = new CropSquareView(this);
        mCropView.setImage(bitmap);
        ((FrameLayout) findViewById(R.id.crop_container)).addView(mCropView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mPhotoRequest = new PhotoRequest(this);
        mPhotoRequest.mDelegate = this;
        mPhotoRequest.getCropData(mPhotoKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "CropPhotoActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        mMenu = menu;
        // Nothing to crop without a photo.
        mMenu.findItem(R.id.action_confirm).setEnabled(mCropView != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_confirm:
                attemptCrop();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both crop requests disable the confirm item until their callback, so one crop is sent at a
     * time.
     */
    private void attemptCrop() {
        // Stays disabled until the cropper answers: success closes the screen, and an error
        // enables the item again.
        mMenu.findItem(R.id.action_confirm).setEnabled(false);
        mProgressView.setVisibility(View.VISIBLE);

        // A copy of the square, in pixels of the decoded bitmap.
        RectF square = mCropView.getCropSquare();
        // Scaled back to full-size pixels and rounded; with mSampleSize 4, a left of 100.4 is sent
        // as 402.
        mPhotoRequest.cropper(mPhotoKey,
                String.valueOf(Math.round(square.left * mSampleSize)),
                String.valueOf(Math.round(square.top * mSampleSize)),
                String.valueOf(Math.round(square.width() * mSampleSize)),
                String.valueOf(Math.round(square.height() * mSampleSize)),
                "0");
    }

    /**
     * The photo as a bitmap no larger than 2048 pixels a side, or null for "" or an unreadable file.
     */
    private Bitmap decodeImage(String imageUri) {
        if (imageUri == null || imageUri.isEmpty()) {
            return null;
        }
        String path = Uri.parse(imageUri).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight, without decoding pixels. For an
        // unreadable file they are negative, so the loop never runs and the second decode returns
        // null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Integer division: a 4096-pixel side at sample 2 gives exactly 2048 and stops the loop.
        while (options.outWidth / mSampleSize > 2048 || options.outHeight / mSampleSize > 2048) {
            mSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = mSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void didPhotoRequest_GetCropDataFinished(String crop_x, String crop_y, String crop_w, String crop_h) {
        mProgressView.setVisibility(View.GONE);
        // The suggested square replaces the default one only when all four values are numbers.
        try {
            mCropView.setCropSquare(Float.parseFloat(crop_x) / mSampleSize, Float.parseFloat(crop_y) / mSampleSize,
                    Float.parseFloat(crop_w) / mSampleSize, Float.parseFloat(crop_h) / mSampleSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didPhotoRequest_CropperFinished(String message) {
        mProgressView.setVisibility(View.GONE);
        // An empty server message is replaced by the local success text.
        if (message == null || message.trim().isEmpty())
            message = getResources().getString(R.string.crop_photo_success_msg);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void didPhotoRequest_Error(PhotoRequest photoRequest, int connectionType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode) {
        mProgressView.setVisibility(View.GONE);
        // A failed crop can be tried again; a failed preset leaves the default square.
        if (connectionType == PhotoRequest.PhotoRequestType_Cropper && mMenu != null) {
            mMenu.findItem(R.id.action_confirm).setEnabled(true);
        }
        // No alert when isForceReLogin returns true for this error.
        if (!GeneralHelper.isForceReLogin(this, errorType)) {
            AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, photoRequest, connectionType, responseCode), null);
        }
    }

    /**
     * Only getCropData and cropper are sent here; the other callbacks do nothing.
     */
    @Override
    public void didPhotoRequest_GetListFinished(ArrayList<Photo> photoData) {
    }

    @Override
    public void didPhotoRequest_RemoveFinished(String message) {
    }

    @Override
    public void didPhotoRequest_SetMainPhotoFinished(String message) {
    }

    @Override
    public void didPhotoRequest_SetHideOrShowPhotoFinished(String message) {
    }

    /**
     * Shows the photo fitted in the view with a square over it. Dragging inside the square moves
     * it; dragging its lower right corner resizes it. The square is kept in bitmap pixels and
     * always stays inside the photo.
     */
    public static class CropSquareView extends View {

        private Bitmap mBitmap;
        /**
         * mSquare is in bitmap pixels. mImageRect is in view pixels and is recomputed by every
         * call to scale().
         */
        private final RectF mSquare = new RectF();
        private final RectF mImageRect = new RectF();
        private final Paint mShadePaint = new Paint();
        private final Paint mLinePaint = new Paint();
        /**
         * In view pixels; touch code divides it by scale() to compare it with bitmap positions.
         */
        private final float mHandleSize;
        /** 0 none, 1 moving, 2 resizing */
        private int mDragMode = 0;
        /**
         * Previous touch point in bitmap pixels, used for the move delta.
         */
        private float mLastX, mLastY;

        public CropSquareView(Context context) {
            super(context);
            mShadePaint.setColor(Color.argb(160, 0, 0, 0));
            mLinePaint.setColor(Color.WHITE);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(GeneralHelper.convertDp2Px(context, 2));
            mHandleSize = GeneralHelper.convertDp2Px(context, 32);
        }

        public void setImage(Bitmap bitmap) {
            mBitmap = bitmap;
            // Starts with the largest centred square: a 1200x800 photo gives side 800 at x 200, y
            // 0.
            float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            setCropSquare((bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }

        /** In bitmap pixels; made square (the smaller side) and moved inside the photo. */
        public void setCropSquare(float x, float y, float w, float h) {
            // The side is the smaller of w and h, capped at the photo's shorter side and at least
            // 1. For example, 900x700 on a 1200x800 photo gives 700.
            float side = Math.max(1, Math.min(Math.min(w, h), Math.min(mBitmap.getWidth(), mBitmap.getHeight())));
            mSquare.set(x, y, x + side, y + side);
            keepInside();
            invalidate();
        }

        public RectF getCropSquare() {
            // A copy, so callers cannot move the square itself.
            return new RectF(mSquare);
        }

        private void keepInside() {
            // Shifts the square back by how far it sticks out; a left of -30 gives dx 30. Since
            // the side never exceeds either photo side, it cannot stick out on both sides of an
            // axis.
            float dx = Math.max(0, -mSquare.left) - Math.max(0, mSquare.right - mBitmap.getWidth());
            float dy = Math.max(0, -mSquare.top) - Math.max(0, mSquare.bottom - mBitmap.getHeight());
            mSquare.offset(dx, dy);
        }

        /** View pixels per bitmap pixel, with the photo centred in mImageRect. */
        private float scale() {
            // Fits the whole photo. For example, a 1080x1500 view and a 2000x1000 photo give 0.54,
            // a 1080x540 image rect and a top of 480.
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            float w = mBitmap.getWidth() * scale;
            float h = mBitmap.getHeight() * scale;
            mImageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            return scale;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Before layout the width is 0 and the scale would be 0, so nothing is drawn.
            if (mBitmap == null || getWidth() == 0) {
                return;
            }
            float scale = scale();
            canvas.drawBitmap(mBitmap, null, mImageRect, null);
            float left = mImageRect.left + mSquare.left * scale;
            float top = mImageRect.top + mSquare.top * scale;
            float right = mImageRect.left + mSquare.right * scale;
            float bottom = mImageRect.top + mSquare.bottom * scale;
            // Four bands shade the photo above, below, left and right of the square.
            canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, top, mShadePaint);
            canvas.drawRect(mImageRect.left, bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
            canvas.drawRect(mImageRect.left, top, left, bottom, mShadePaint);
            canvas.drawRect(right, top, mImageRect.right, bottom, mShadePaint);
            canvas.drawRect(left, top, right, bottom, mLinePaint);
            // The resize handle is drawn as a square of half the handle size inside the lower
            // right corner.
            canvas.drawRect(right - mHandleSize / 2, bottom - mHandleSize / 2, right, bottom, mLinePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mBitmap == null || getWidth() == 0) {
                return false;
            }
            float scale = scale();
            // The touch point is converted to bitmap pixels so it compares directly with mSquare.
            float x = (event.getX() - mImageRect.left) / scale;
            float y = (event.getY() - mImageRect.top) / scale;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float handle = mHandleSize / scale;
                    // The handle is tested first, so a press near the corner inside the square
                    // resizes rather than moves. The hit area reaches one handle size each way
                    // from the corner.
                    if (Math.abs(x - mSquare.right) < handle && Math.abs(y - mSquare.bottom) < handle) {
                        mDragMode = 2;
                    } else if (mSquare.contains(x, y)) {
                        mDragMode = 1;
                    } else {
                        // Returning false on ACTION_DOWN means this view gets no further events of
                        // that gesture.
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDragMode == 1) {
                        // Moves the square by the finger's travel since the last event, then pulls
                        // it back inside the photo.
                        mSquare.offset(x - mLastX, y - mLastY);
                        keepInside();
                    } else if (mDragMode == 2) {
                        // Takes the larger extent from the top left, at least one handle, then
                        // caps it to fit. For example, left 100, top 50 on 800x600 with the finger
                        // at 500,300 gives 400, within min(700,550).
                        float side = Math.max(mHandleSize / scale, Math.max(x - mSquare.left, y - mSquare.top));
                        side = Math.min(side, Math.min(mBitmap.getWidth() - mSquare.left, mBitmap.getHeight() - mSquare.top));
                        mSquare.right = mSquare.left + side;
                        mSquare.bottom = mSquare.top + side;
                    }
                    invalidate();
                    break;
                default:
                    // Up, cancel and any other action end the drag.
                    mDragMode = 0;
                    break;
            }
            // Recorded on every handled event, including the down, so the first move has a start
            // point.
            mLastX = x;
            mLastY = y;
            return true;
        }
    }
}

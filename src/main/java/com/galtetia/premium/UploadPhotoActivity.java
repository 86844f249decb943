/*
 * Lets a member view, upload, crop and delete photos, choose a main photo and hide their photos,
 * both during signup and from the profile. Picked files are queued in mPickerFiles and uploaded
 * one at a time: doUploadNextImage takes the head, doUploadImage checks and resizes it and hands
 * it to WebViewRequest, and didUploadPhoto counts the result and calls doUploadNextImage again
 * until the queue is empty. List, main-photo, delete and visibility actions go through
 * PhotoRequest, whose delegate callbacks refill the two grids, update and save
 * AppGlobal.mMember(), and clear updateingPos. In signup mode no list is fetched, and a finished
 * upload moves on to MemberProfileActivity instead of reloading the list.
 */
package com.galtetia.premium;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.AccountHelper;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.PhotoRequest;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.content.webView.request.WebViewRequest;
import com.galtetia.premium.framework.ImagePicker.ImagePicker;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.Pixel.AppPixel;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;
import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts as delegate for three sources of callbacks: PhotoRequest for the server photo actions,
 * WebViewRequest for uploads and ImagePicker for the picker dialog; each of them reports back into
 * the shared fields below.
 */
public class UploadPhotoActivity extends AppCompatActivity
        implements PhotoRequest.Delegate, WebViewRequest.WebViewRequestDelegate, ImagePicker.ImagePickerListener {

    private static final String flagOfUploadImageUrl = "flagOfUploadImageUrl";

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RecyclerView unapproveRecyclerView;
    private MemberPhotoAdapter mMemberPhotoAdapter;
    private MemberPhotoAdapter mMemberUnapprovePhotoAdapter;
    private PhotoRequest mPhotoRequest;

    /**
     * True when the activity is opened with the boolean extra "signup"; it changes the toolbar,
     * the skip link, the back key and what happens after an upload.
     */
    private boolean isSignup;
    WebViewRequest _webViewRequest;

    /**
     * Photos shown in the main grid: every photo whose status is not "0", followed by the status
     * "0" photos again. Both lists are given to their adapters once and later refilled in place,
     * so they must not be reassigned.
     */
    private ArrayList<Photo> mDataset = new ArrayList<>();
    private ArrayList<Photo> mUnapproveDataset = new ArrayList<>();
    /**
     * Index of the photo whose set-main or delete request is in flight, or -1 when there is none;
     * while it is not -1, taps on either grid are ignored.
     */
    private int updateingPos = -1;

    private SwitchCompat mSCSetHideOrShowPhoto;
    private ImageButton mUploadPhoto;
    private View mProgressView;

    /**
     * The most files the picker may return in one pick; it is handed to ImagePicker when the
     * picker is first created.
     */
    private int SELECT_FILE_LIMIT=10;
    private ImagePicker mPicker;

    private boolean _canExitApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_upload);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        Intent intent = getIntent();
        // A missing extra and an explicit false both give the profile mode.
        isSignup = intent.hasExtra("signup") && intent.getBooleanExtra("signup", false);

        ActionBar actionBar = getSupportActionBar();
        if (isSignup) {
            myToolbar.setLogo(R.drawable.toolbar_logo_w_padding);
            myToolbar.setLogoDescription(this.getResources().getString(R.string.logo_desc));
        }
        else {
            // Only outside signup is there an up arrow; onOptionsItemSelected finishes the
            // activity when it is tapped.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar.setDisplayShowTitleEnabled(false);

        _webViewRequest = new WebViewRequest(this);

        Button uploadPhoto = (Button) findViewById(R.id.upload_button);
        uploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhoto();
            }
        });

        mUploadPhoto = (ImageButton) findViewById(R.id.upload_photo);
        mUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadPhoto();
            }
        });

        TextView tvSkip = (TextView) findViewById(R.id.tvSkip);
        mSCSetHideOrShowPhoto = (SwitchCompat) findViewById(R.id.scSetHideOrShowPhoto);

        if(!isSignup) {
            tvSkip.setVisibility(View.GONE);

            // The switch is checked when the photos are hidden, the inverse of mPhotoShowToPublic.
            // It is set before the listener is attached, so this initial value sends no request.
            mSCSetHideOrShowPhoto.setChecked(!AppGlobal.mMember().mPhotoShowToPublic);
            SwitchCompatListener switchCompatListener = new SwitchCompatListener();
            mSCSetHideOrShowPhoto.setOnCheckedChangeListener(switchCompatListener);
        }else{
            LinearLayout llSetHideOrShowPhoto = (LinearLayout) findViewById(R.id.setHideOrShowPhoto_layout);
            llSetHideOrShowPhoto.setVisibility(View.GONE);

            mUploadPhoto.setVisibility(View.VISIBLE);

            TextView tvNoPhotoTitle = (TextView) findViewById(R.id.tvNoPhotoTitle);
            tvNoPhotoTitle.setVisibility(View.VISIBLE);
            TextView tvNoPhotoSubtitle = (TextView) findViewById(R.id.tvNoPhotoSubtitle);
            tvNoPhotoSubtitle.setVisibility(View.VISIBLE);

            tvSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping the upload goes straight to the member's profile with the same
                    // extras that doFinishedUploadPhoto uses after a successful signup upload.
                    MemberProfileActivity.setTempMemberData(AppGlobal.mMember());
                    Intent i = new Intent(getApplicationContext(), MemberProfileActivity.class);
                    i.putExtra("userKey", AppGlobal.mMember().mPkey);
                    i.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                    i.putExtra("signup", true);

                    startActivity(i);
                }
            });
        }

        if (AppGlobal.mMember() != null)
        {
            // The upload art and prompts follow the member's gender: "female" in any letter case
            // picks the female art with the male and guy wording; any other value, including null,
            // picks the male art with the female and girl wording.
            if (AppGlobal.mMember().mGender != null && AppGlobal.mMember().mGender.toLowerCase().equals("female"))
            {
                mUploadPhoto.setImageResource(R.drawable.photo_upload_f);
                // For the en_us locale the title gets an empty argument instead of the gender
                // word.
                if(LocalizationHelper.CurrentAppLocale.toString().toLowerCase().equals("en_us")){
                    ((TextView) findViewById(R.id.tvNoPhotoTitle)).setText(getResources().getString(R.string.upload_title, ""));
                }else {
                    ((TextView) findViewById(R.id.tvNoPhotoTitle)).setText(getResources().getString(R.string.upload_title, getResources().getString(R.string.male)));
                }
                ((TextView) findViewById(R.id.tvUploadRule)).setText(getResources().getString(R.string.upload_rule, getResources().getString(R.string.guy)));
            }
            else
            {
                mUploadPhoto.setImageResource(R.drawable.photo_upload_m);
                if(LocalizationHelper.CurrentAppLocale.toString().toLowerCase().equals("en_us")){
                    ((TextView) findViewById(R.id.tvNoPhotoTitle)).setText(getResources().getString(R.string.upload_title, ""));
                }else {
                    ((TextView) findViewById(R.id.tvNoPhotoTitle)).setText(getResources().getString(R.string.upload_title, getResources().getString(R.string.female)));
                }
                ((TextView) findViewById(R.id.tvUploadRule)).setText(getResources().getString(R.string.upload_rule, getResources().getString(R.string.girl)));
            }
        }
        else
        {
            // With no member there is no gender to use, so the generic _null strings are shown.
            mUploadPhoto.setImageResource(R.drawable.photo_upload_m);
            ((TextView) findViewById(R.id.tvNoPhotoTitle)).setText(getResources().getString(R.string.upload_title_null));
            ((TextView) findViewById(R.id.tvUploadRule)).setText(getResources().getString(R.string.upload_rule_null));
        }

        unapproveRecyclerView = (RecyclerView) findViewById(R.id.member_unapprove_photo_recycler_view);
        unapproveRecyclerView.setHasFixedSize(false);

        // Both grids show three columns; each RecyclerView gets its own GridLayoutManager, and the
        // field keeps only the last one.
        layoutManager = new GridLayoutManager(this, 3);
        unapproveRecyclerView.setLayoutManager(layoutManager);

        recyclerView = (RecyclerView) findViewById(R.id.member_photo_recycler_view);
        recyclerView.setHasFixedSize(false);

        layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        mPhotoRequest = new PhotoRequest(this);
        // The delegate is set before any request is sent, so every PhotoRequest result lands in
        // the callbacks below.
        mPhotoRequest.mDelegate = this;

        mProgressView = findViewById(R.id.upload_progress);

        // Outside signup the member's list is fetched from the server. During signup an empty list
        // goes straight to the list callback, which shows the empty-state prompts, builds both
        // adapters and, finding no main photo, clears and saves the member's photo.
        if (!isSignup)
            mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
        else
        {
            ArrayList<Photo> photoList = new ArrayList<Photo>();
            didPhotoRequest_GetListFinished(photoList);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen name for tracking on every resume.
        AppPixel.setScreenName(this, "UploadPhotoActivity");

        // Redraws both grids whenever the screen comes back, for example from CropPhotoActivity;
        // the adapters stay null until the first list result arrives.
        if (mMemberPhotoAdapter != null)
            mMemberPhotoAdapter.notifyDataSetChanged();

        if (mMemberUnapprovePhotoAdapter != null)
            mMemberUnapprovePhotoAdapter.notifyDataSetChanged();

    }

    private void uploadPhoto()
    {
        // The progress overlay goes up before the picker appears; a picker cancel, an empty pick
        // or the end of the upload queue takes it down again.
        showProgress(true);

        // Without a selected token no upload can be made, so the user is told and logged out
        // instead of being shown the picker.
        if (TokenHelper.Selected_TokenInfo != null)
        {
            selectImage();
        }

        else
        {
            Toast.makeText(this, R.string.syncToServerError, Toast.LENGTH_LONG).show();

            AccountHelper.SharedHelper(this).doLogout(this);
        }
    }

    private void startCropImageActivity(Uri imageUri, String photoKey) {
        Intent i = new Intent(getApplicationContext(), CropPhotoActivity.class);
        // A null Uri, which downloadFileFromURL returns on any failure, is passed on as an empty
        // string.
        i.putExtra("imageUri", imageUri == null ? "" : imageUri.toString());
        i.putExtra("photoKey", photoKey);
        startActivity(i);
    }

    private void selectImage() {
        // The picker is created once and reused, keeping the same file limit and this activity as
        // its listener.
        if (mPicker == null)
        {
            mPicker = new ImagePicker();
            mPicker.canSelectFileCount = SELECT_FILE_LIMIT;
            mPicker.mListener = this;
        }

        mPicker.showAlertPicker(this , 0, getResources().getString(R.string.upload_photo));
    }

    @Override
    public void didImagePickerChooseCamera(ImagePicker imagePicker) {
        showProgress(true);
    }

    @Override
    public void didImagePickerChooseAlbum(ImagePicker imagePicker) {
        showProgress(true);
    }

    @Override
    public void didImagePickerCancelled(ImagePicker imagePicker) {
        // Cancelling is the only picker callback that hides the overlay; choosing the camera or
        // the album keeps it up until onActivityResult.
        showProgress(false);
    }

    private void imageAction(final int position, final Photo mPhoto)
    {
        // The menu is built for each photo: "set main" only for approved (status "1") photos that
        // are not already main, "crop" only when mCanCrop is set, then delete and cancel always.
        final List actionList = new ArrayList();

        if (mPhoto.mApprovalStatus != null && mPhoto.mApprovalStatus.equals("1") && !mPhoto.mMainPhoto)
            actionList.add(getResources().getString(R.string.set_main_photo));

        if (mPhoto.mCanCrop)
            actionList.add(getResources().getString(R.string.crop_photo));

        actionList.add(getResources().getString(R.string.delete_photo));

        actionList.add(getResources().getString(R.string.Cancel));

        final CharSequence[] items = (CharSequence[]) actionList.toArray(new CharSequence[actionList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);

        builder.setTitle(getResources().getString(R.string.select_action));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped row is matched by comparing its text with the resource strings,
                // because row indices shift with the optional entries.
                if (items[which].equals(getResources().getString(R.string.set_main_photo)))
                {
                    new AlertDialog.Builder(UploadPhotoActivity.this, R.style.Theme_AppCompat_Light_Dialog)
                            .setTitle(getResources().getString(R.string.set_main_photo_title))
                            .setMessage(getResources().getString(R.string.set_main_photo_content))
                            .setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Marks the action as in flight before the request is sent;
                                    // didPhotoRequest_SetMainPhotoFinished later reads this
                                    // position. Set-main is offered only for status "1" photos,
                                    // which sit only in mDataset, so the index points into
                                    // mDataset.
                                    updateingPos = position;

                                    mPhotoRequest.setMainPhoto(mPhoto.mPkey);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.Cancel), null)
                            .show();
                }
                else if (items[which].equals(getResources().getString(R.string.crop_photo)))
                {
                    // The download does blocking network and file work, so it runs on a new
                    // thread; the cropper is then started from that thread with the saved file, or
                    // with an empty Uri string if the download failed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Uses the same "_s2." to "_s1." rewrite as the URL that is saved as
                            // the member's photo.
                            final String photoUrl = AppGlobal.getPhotoUrl(mPhoto.mPhotoURL.replace("_s2.", "_s1."));
                            Uri imageUri = downloadFileFromURL(photoUrl);


                           startCropImageActivity(imageUri, mPhoto.mPkey);
                        }
                    }).start();
                }
                else if (items[which].equals(getResources().getString(R.string.delete_photo)))
                {
                    new AlertDialog.Builder(UploadPhotoActivity.this, R.style.Theme_AppCompat_Light_Dialog)
                            .setTitle(getResources().getString(R.string.delete_photo))
                            .setMessage(getResources().getString(R.string.delete_photo_alert_msg))
                            .setPositiveButton(getResources().getString(R.string.Confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The index is kept only to block further taps; the delete
                                    // result reloads the whole list, and the list callback resets
                                    // it to -1.
                                    updateingPos = position;

                                     mPhotoRequest.removePhoto(mPhoto.mPkey);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.Cancel), null)
                            .show();
                }
                else if (items[which].equals(getResources().getString(R.string.Cancel)))
                    dialog.dismiss();
            }
        });

        builder.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null list from ImagePicker starts work here; an empty list just hides the
        // overlay.
        ArrayList<File> files = ImagePicker.onActivityResult(this, requestCode, resultCode, data);

        if (files != null) {

            if (files.size() > 0) {

                // Starts a new batch: the files become the queue, and the success and failure
                // counters and reasons are reset before the first upload.
                mPickerFiles = files;
                mUploadSuccessCount = 0;
                mUploadFailureCount = 0;
                mUploadFailureReason = new ArrayList<String>();

                doUploadNextImage();

            } else {

                showProgress(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void doUploadImage(File imageFile)
    {
        // Every outcome either sends exactly one upload, whose result comes back through
        // didUploadPhoto, or records one failure and moves straight on with doUploadNextImage, so
        // the queue always advances.
        if (imageFile.exists())
        {
            // The extension test ignores letter case and surrounding spaces, so "IMG_1.JPG" passes
            // while "clip.mp4" does not.
            if (imageFile.getPath().trim().toLowerCase().endsWith(".jpg") ||
                imageFile.getPath().trim().toLowerCase().endsWith(".jpeg") ||
                imageFile.getPath().trim().toLowerCase().endsWith(".png") ||
                imageFile.getPath().trim().toLowerCase().endsWith(".gif"))
            {
                // The resized result is handed to the uploader as it is, and the rotation read
                // from the original file's Uri travels with it.
                Object resizedFile = ImagePicker.resizeImageWithSize(imageFile, 1000 * 1024);

                int rotation = ImagePicker.getRotationFromFile(UploadPhotoActivity.this, Uri.fromFile(imageFile));

                // A failed resize is counted as a wrong-format failure.
                if (resizedFile == null)
                {
                    String strMsg = getResources().getString(R.string.upload_failure_reason_file_wrong_format);

                    // Each reason is stored once, so ten files with the same problem add a single
                    // entry to the final message.
                    if (!mUploadFailureReason.contains(strMsg))
                        mUploadFailureReason.add(strMsg);

                    mUploadFailureCount++;

                    doUploadNextImage();
                }
                else
                {
                    _webViewRequest.doUploadPhoto(resizedFile, "register_photo", rotation, getPackageName());
                }
            }
            else
            {
                String strMsg = getResources().getString(R.string.upload_failure_reason_file_wrong_format);

                // For a non-image file larger than 10 * 1024 * 1000 = 10,240,000 bytes, the size
                // reason replaces the format reason.
                if (imageFile.length() > 10 * 1024 * 1000)
                    strMsg = getResources().getString(R.string.upload_failure_reason_file_more_than_10mb_faild);

                if (!mUploadFailureReason.contains(strMsg))
                    mUploadFailureReason.add(strMsg);

                mUploadFailureCount++;

                doUploadNextImage();
            }
        }
        else
        {
            String strMsg = getResources().getString(R.string.upload_failure_reason_file_not_found);

            if (!mUploadFailureReason.contains(strMsg))
                mUploadFailureReason.add(strMsg);

            mUploadFailureCount++;

            doUploadNextImage();
        }
    }

    private void doUploadNextImage()
    {
        // Files are taken from the front, so uploads go in the order the picker returned them.
        if (mPickerFiles.size() != 0)
        {
            // The flag is raised before each upload, so didUploadPhoto treats the result as part
            // of this batch.
            mUploadMultiplePhoto = true;
            mUploadingFile = mPickerFiles.remove(0);

            doUploadImage(mUploadingFile);
        }
        else
        {
            // Once the queue is empty the batch is summed up. Example: of three files, one is not
            // an image and two upload fine; the toast is "1" plus upload_file_fail_part plus the
            // reason in brackets, and then doFinishedUploadPhoto runs.
            if (mUploadFailureCount > 0)
            {
                String strMsg = "";

                if (mUploadSuccessCount > 0)
                    strMsg = String.valueOf(mUploadFailureCount) + getResources().getString(R.string.upload_file_fail_part);

                else
                {
                    // The overlay is hidden here only when nothing succeeded; otherwise
                    // doFinishedUploadPhoto, or the list reload it starts, takes it down.
                    showProgress(false);

                    strMsg = getResources().getString(R.string.upload_file_fail);
                }

                if (mUploadFailureReason.size() > 0)
                    strMsg = strMsg + "(" + TextUtils.join(", ", mUploadFailureReason) + ")";

                Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
            }

            if (mUploadSuccessCount > 0)
            {
                doFinishedUploadPhoto();
            }

            // Cleared last, so a didUploadPhoto call that arrives outside a batch takes the
            // single-upload branches.
            mUploadMultiplePhoto = false;
        }
    }

    /**
     * True while a picked batch is being worked through; it decides how didUploadPhoto reports
     * results.
     */
    private boolean mUploadMultiplePhoto;

    /**
     * Files still waiting to be uploaded; doUploadNextImage empties it from the front.
     */
    private ArrayList<File> mPickerFiles;
    private int mUploadSuccessCount;
    private int mUploadFailureCount;
    private ArrayList<String> mUploadFailureReason;
    private File mUploadingFile;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show)
    {
        // On API 13 and later the overlay fades over the platform's short animation time, and the
        // end listener sets the visibility again once the fade is done. Older versions only toggle
        // the visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else
        {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void didUploadPhoto(WebViewRequest request, int reason, String notify) {

        // A reason of 0 is treated as a failed upload, and any other value as a success.
        if (reason == 0) {
            if (mUploadMultiplePhoto) {
                mUploadFailureCount++;

                // In a batch the server's notify text is kept as a failure reason, once for each
                // distinct text.
                if (!mUploadFailureReason.contains(notify))
                    mUploadFailureReason.add(notify);

                doUploadNextImage();
            } else {
                showProgress(false);

                // Outside a batch a failure is shown at once: the generic message when notify is
                // empty, otherwise notify in a confirm-only alert.
                if (TextUtils.isEmpty(notify)) {
                    Toast.makeText(UploadPhotoActivity.this, getResources().getString(R.string.upload_file_fail), Toast.LENGTH_LONG).show();
                } else {
                    AppGlobal.showAlertConfirmOnly(UploadPhotoActivity.this, notify, null);
                }
            }
        } else {
            if (mUploadMultiplePhoto) {
                mUploadSuccessCount++;

                doUploadNextImage();
            } else {
                doFinishedUploadPhoto();
            }
        }


    }

    /**
     * Runs after uploads end with at least one success. In signup the user moves on to the profile
     * screen and the overlay is hidden here; otherwise the list is reloaded, and its callback
     * refreshes the grids and hides the overlay.
     */
    public void doFinishedUploadPhoto() {
        if (isSignup) {
            MemberProfileActivity.setTempMemberData(AppGlobal.mMember());
            Intent i = new Intent(getApplicationContext(), MemberProfileActivity.class);
            i.putExtra("userKey", AppGlobal.mMember().mPkey);
            i.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
            i.putExtra("signup", true);

            startActivity(i);

            showProgress(false);
        } else {
            mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // During signup the back key does not leave the screen: a close-app confirmation is shown
        // and super is not called.
        if (isSignup && keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobal.showConfirmAlertCloasApp(this);
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void didPhotoRequest_GetListFinished(ArrayList<Photo> mItems) {
        // The switch row and the upload prompt swap with the empty state: with at least one photo
        // the switch row shows, and the big upload button and the no-photo texts are hidden.
        boolean hasPhotoes = mItems != null && mItems.size() > 0;

        LinearLayout llSetHideOrShowPhoto = (LinearLayout) findViewById(R.id.setHideOrShowPhoto_layout);
        llSetHideOrShowPhoto.setVisibility(hasPhotoes ? View.VISIBLE : View.GONE);

        mUploadPhoto.setVisibility(hasPhotoes ? View.GONE : View.VISIBLE);

        TextView tvNoPhotoTitle = (TextView) findViewById(R.id.tvNoPhotoTitle);
        tvNoPhotoTitle.setVisibility(hasPhotoes ? View.GONE : View.VISIBLE);
        TextView tvNoPhotoSubtitle = (TextView) findViewById(R.id.tvNoPhotoSubtitle);
        tvNoPhotoSubtitle.setVisibility(hasPhotoes ? View.GONE : View.VISIBLE);

        // mItems is split by approval status: "0" goes to the unapproved list, any other value or
        // null goes to the main list, and the unapproved photos are then appended to the main list
        // too. Example: A "1", B "0", C null gives main [A, C, B] and unapproved [B].
        mDataset.clear();
        mUnapproveDataset.clear();

        for (int i = 0; i<mItems.size() ;i++){
            if(mItems.get(i).mApprovalStatus != null && mItems.get(i).mApprovalStatus.equals("0")){
                mUnapproveDataset.add(mItems.get(i));
            }else{
                mDataset.add(mItems.get(i));
            }
        }

        mDataset.addAll(mUnapproveDataset);

        // Adapters are created on the first result and keep the list objects, so later results
        // only notify them after the lists have been refilled in place.
        if (mMemberPhotoAdapter == null)
        {
            mMemberPhotoAdapter = new MemberPhotoAdapter(this, mDataset);
            mMemberPhotoAdapter.setDelegateListener(new MemberPhotoAdapter.Delegate() {
                @Override
                public void onItemClick(View itemView, int position)
                {
                    // Taps are ignored while a set-main or delete request is pending; the position
                    // indexes the same list that this adapter shows.
                    if (updateingPos == -1)
                        imageAction(position, mDataset.get(position));
                }
            });

            recyclerView.setAdapter(mMemberPhotoAdapter);
        }
        else
        {
            mMemberPhotoAdapter.notifyDataSetChanged();
        }

        if (mMemberUnapprovePhotoAdapter == null)
        {
            mMemberUnapprovePhotoAdapter = new MemberPhotoAdapter(this, mUnapproveDataset);
            mMemberUnapprovePhotoAdapter.setDelegateListener(new MemberPhotoAdapter.Delegate() {
                @Override
                public void onItemClick(View itemView, int position)
                {
                    if (updateingPos == -1)
                        imageAction(position, mUnapproveDataset.get(position));
                }
            });

            unapproveRecyclerView.setAdapter(mMemberUnapprovePhotoAdapter);
        }
        else
        {
            mMemberUnapprovePhotoAdapter.notifyDataSetChanged();
        }

        showProgress(false);
        // The list is now current, so any pending action is over and taps are allowed again.
        updateingPos = -1;

        // The first main photo in mDataset becomes the member's saved photo; if there is none, the
        // saved photo is set to an empty string.
        boolean foundMainPhoto = false;
        for (int i=0; i<mDataset.size(); i++)
        {
            if (mDataset.get(i).mMainPhoto)
            {
                foundMainPhoto = true;

                AppGlobal.mMember().mPhoto = mDataset.get(i).mPhotoURL.replace("_s2.", "_s1.");
                Member.SaveProfile(this, AppGlobal.mMember());
                break;
            }
        }

        if (!foundMainPhoto)
        {
            AppGlobal.mMember().mPhoto = "";
            Member.SaveProfile(this, AppGlobal.mMember());
        }

    }

    @Override
    public void didPhotoRequest_RemoveFinished(String notify) {
        // A delete reloads the list from the server instead of removing the item locally.
        mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);

        // A message is toasted only when it is not null, not the text "null" and not blank.
        if (notify != null && !notify.equals("null") && !notify.trim().isEmpty())
            Toast.makeText(getApplicationContext(), notify, Toast.LENGTH_LONG).show();
    }

    @Override
    public void didPhotoRequest_SetMainPhotoFinished(String notify) {

        // Guarded so that a result arriving after updateingPos was reset leaves the list alone.
        // Exactly one photo ends up marked main; the list is updated locally without a reload, and
        // that photo's "_s1." URL is saved as the member's photo.
        if (updateingPos > -1){
            for(int i = 0; i<mDataset.size(); i++){

                mDataset.get(i).mMainPhoto = false;
            }

            mDataset.get(updateingPos).mMainPhoto = true;
            mMemberPhotoAdapter.notifyDataSetChanged();

            AppGlobal.mMember().mPhoto = mDataset.get(updateingPos).mPhotoURL.replace("_s2.", "_s1.");
            Member.SaveProfile(this, AppGlobal.mMember());

            updateingPos = -1;
        }

        if (notify != null && !notify.equals("null") && !notify.trim().isEmpty())
            Toast.makeText(getApplicationContext(), notify, Toast.LENGTH_LONG).show();
    }

    @Override
    public void didPhotoRequest_SetHideOrShowPhotoFinished(String notify) {
        // The saved setting is read back from the switch, which still holds the value the request
        // was sent for, and the switch is then unlocked for the next change.
        AppGlobal.mMember().mPhotoShowToPublic = !mSCSetHideOrShowPhoto.isChecked();
        Member.SaveProfile(this, AppGlobal.mMember());

        mSCSetHideOrShowPhoto.setClickable(true);

        if (notify != null && !notify.equals("null") && !notify.trim().isEmpty())
            Toast.makeText(getApplicationContext(), notify, Toast.LENGTH_LONG).show();
    }

    /**
     * Crop results are not handled here; cropping runs in CropPhotoActivity, and onResume redraws
     * the grids on return.
     */
    @Override
    public void didPhotoRequest_CropperFinished(String photoKey) {
    }

    @Override
    public void didPhotoRequest_GetCropDataFinished(String photoKey, String photoUrl, String cropTop, String cropWidth) {
    }

    /**
     * The switch's clickable state doubles as a lock: a change is sent only while the switch is
     * clickable, and it stays unclickable until the result or error callback frees it.
     */
    class SwitchCompatListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (mSCSetHideOrShowPhoto.isClickable())
            {
                mSCSetHideOrShowPhoto.setClickable(false);

                // Checked means hidden, so the request asks to show the photos when the switch is
                // off.
                mPhotoRequest.setHideOrShowPhoto(!mSCSetHideOrShowPhoto.isChecked());
            }
        }

    }

    private String getFileExt(String mfilename)
    {
        return getFileExt(mfilename, "");
    }

    private String getFileExt(String mfilename, String defaultExt)
    {
        // The name must contain a dot to have an extension; otherwise, as for null or blank input,
        // defaultExt is returned.
        if (mfilename != null && !mfilename.trim().isEmpty() && mfilename.indexOf(".") > -1)
        {
            // split takes a regular expression, so the dot is quoted to split on a literal ".";
            // the last piece is the extension, so "a_s1.jpg" gives "jpg".
            String[] imageExt = mfilename.trim().split(Pattern.quote("."));

            return imageExt[imageExt.length - 1].trim();
        }

        return defaultExt;
    }

    /**
     * Saves the file at urlString into the app's external Pictures folder and returns its file
     * Uri, or null for any response other than 200 or for any exception.
     */
    private Uri downloadFileFromURL(String urlString) {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            final int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                connection.getContentLength();

                input = new BufferedInputStream(url.openStream(), 8192);
                // The file name is the current time in milliseconds plus the URL's extension,
                // which defaults to jpg.
                String savePath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + String.valueOf(System.currentTimeMillis()) + "." + getFileExt(urlString, "jpg");

                output = new FileOutputStream(savePath);

                byte data[] = new byte[1024];
                int count;

                while ((count = input.read(data)) != -1) {

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                return Uri.fromFile(new File(savePath));
            }
        } catch (Exception e) {

        } finally {
            // Each close is guarded on its own, so a failure closing one stream does not skip the
            // other close or the disconnect.
            try { if (output != null) output.close(); } catch (Exception ignored) { }
            try { if (input != null) input.close(); } catch (Exception ignored) { }
            if (connection != null) connection.disconnect();
        }

        return null;
    }

    @Override
    public void didPhotoRequest_Error(PhotoRequest login ,int tag, String message, int request, int status, ETConnection.ConnectionErrorType error, int requstTag) {

        // Errors that force a new login are left to GeneralHelper; every other error clears the
        // pending action and is shown to the user.
        if (!GeneralHelper.isForceReLogin(this, error))
        {
            if (updateingPos > -1)
                updateingPos = -1;

            if (tag == 6)
            {
                // For tag 6 the switch is flipped back while it is still unclickable, so the
                // listener ignores the flip and no new request is sent; only then is the switch
                // unlocked.
                mSCSetHideOrShowPhoto.setChecked(!mSCSetHideOrShowPhoto.isChecked());
                mSCSetHideOrShowPhoto.setClickable(true);
            }

            // Tag 1 gets a retry dialog: one listener closes the screen and the other asks for the
            // photo list again.
            if (tag == 1)
            {
                AppGlobal.showAlertConfirmAndRetry(this, AppGlobal.showErrorMeesageWithType(this, message, error, this, login, tag, requstTag), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mPhotoRequest.getPhotoList(AppGlobal.mMember().mPkey);
                    }
                });
            }
            else
            {
                // Tag 6 with request 1 gets an alert whose button opens PaymentPlanActivity; every
                // other error gets a plain alert.
                if (tag == 6 && request == 1)
                {
                    AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, error, this, login, tag, requstTag), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(UploadPhotoActivity.this, PaymentPlanActivity.class);
                            UploadPhotoActivity.this.startActivity(intent);
                        }
                    });
                }
                else
                {

                    AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, error, this, login, tag, requstTag), null);
                }
            }
        }
    }

    /**
     * 限制app不同設定，都為一樣的字體顯示
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Only a scale other than 1.0 triggers the update, so a system scale of 1.3 is reset once
        // and later calls return the resources unchanged.
        if (configuration.fontScale != 1.0f){
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * No action is taken for the other WebViewRequest callbacks; this screen only uses
     * didUploadPhoto.
     */
    @Override
    public void didRequestAppStatus(WebViewRequest request, int reason, String notify) {

    }

    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest request, int reason) {

    }

    @Override
    public void didRequestFacebookLogin(WebViewRequest request, int reason , boolean success, TokenInfo tokenInfo, String message) {

    }

    @Override
    public void didTokenError(boolean success) {

    }
}

/*
 * Shows a dialog that offers camera, album or both, plus Cancel, and launches the matching
 * activity for a result. Choosing the camera reserves a jpg path under the app's external pictures
 * folder and saves it in the "MyImagePicker" preferences. It then starts image capture with that
 * path as the output. The host activity must pass its own onActivityResult arguments to the static
 * onActivityResult, which turns the request code into a list of Files. A captured photo's path is
 * read back from preferences, because that handler is static and holds no instance.
 * resizeImageWithSize and getRotationFromFile are standalone helpers for preparing a picked file.
 */
package com.galtetia.premium.framework.ImagePicker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.galtetia.premium.R;

import java.io.File;
import java.util.ArrayList;

public class ImagePicker {

    /**
     * Each choice callback fires before its intent is started. didImagePickerCancelled fires both
     * for the Cancel item and for a dismissal by back press or an outside tap.
     */
    public interface ImagePickerListener {
        void didImagePickerChooseCamera(ImagePicker sender);
        void didImagePickerChooseAlbum(ImagePicker sender);
        void didImagePickerCancelled(ImagePicker sender);
    }

    /**
     * Any type value other than 1 or 2 falls into the else branch of showAlertPicker and shows
     * both camera and album.
     */
    public static final int Type_CameraAndAlbum = 0;
    public static final int Type_CameraOnly = 1;
    public static final int Type_AlbumOnly = 2;

    public ImagePickerListener mListener;
    /**
     * Sent as the "limit" extra to the album activity only; the camera path always yields exactly
     * one file.
     */
    public int canSelectFileCount = 1;

    /**
     * Cancel is always the last item, so an item's position depends on type. For that reason
     * onClick matches the clicked label text rather than its index.
     */
    public void showAlertPicker(final Activity activity, int type, String title) {
        ArrayList<String> a = new ArrayList<>();

        if (type == Type_CameraOnly) {
            a.add(activity.getResources().getString(String_FromCamera));
        }
        else if (type == Type_AlbumOnly) {
            a.add(activity.getResources().getString(String_FromAlbum));
        }
        else {
            a.add(activity.getResources().getString(String_FromCamera));
            a.add(activity.getResources().getString(String_FromAlbum));
        }
        a.add(activity.getResources().getString(String_FromCancel));

        final CharSequence[] items = a.toArray(new CharSequence[a.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The first matching label wins, so the camera, album and cancel strings must
                // resolve to different text or a later branch can never run.
                if (items[item].equals(activity.getResources().getString(String_FromCamera))) {
                    if (mListener != null) {
                        mListener.didImagePickerChooseCamera(ImagePicker.this);
                    }

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File dirPath = activity.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File file = new File(dirPath.getAbsolutePath() + File.separator + "browser-photos");
                    file.mkdirs();

                    // The file name is the current time in milliseconds plus ".jpg", so two
                    // captures normally get separate files in the "browser-photos" subfolder.
                    uploadImageUrl = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                    // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the path is stored
                    // before the camera app takes over.
                    SharedPreferences pref = activity.getSharedPreferences("MyImagePicker", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(SharedPreferences_ImagePicker_Url, uploadImageUrl);
                    editor.commit();

                    if (Build.VERSION.SDK_INT >= 24) {
                        File newfile = new File(uploadImageUrl);
                        Uri outputUri = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".fileprovider",
                                newfile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                    }
                    else {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uploadImageUrl)));
                    }

                    // The result comes back through the host activity's onActivityResult with
                    // RequestCode_Camera, where it should be passed to the static
                    // onActivityResult.
                    activity.startActivityForResult(intent, RequestCode_Camera);
                }
                else if (items[item].equals(activity.getResources().getString(String_FromAlbum))) {
                    if (mListener != null) {
                        mListener.didImagePickerChooseAlbum(ImagePicker.this);
                    }

                    Intent intent = new Intent(activity, AlbumSelectActivity.class);
                    intent.putExtra("limit", canSelectFileCount);
                    activity.startActivityForResult(intent, RequestCode_Album);
                }
                else {
                    if (mListener != null) {
                        mListener.didImagePickerCancelled(ImagePicker.this);
                    }
                    // Explicit dismiss after the Cancel item; dismiss() does not trigger the
                    // cancel listener below, so the cancelled callback fires only once.
                    dialog.dismiss();
                }
            }
        });
        // Handles back press or an outside tap, which close the dialog without any item click.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.didImagePickerCancelled(ImagePicker.this);
                }
            }
        });
        builder.show();
    }

    /* static functions */

    public static ArrayList<File> onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns an empty list when the user backs out. It returns null when the request code is
        // neither 0 nor 1, so a caller can tell the result is not the picker's. Those codes may
        // clash with other request codes the host activity uses.
        if (requestCode == RequestCode_Album) {
            if (resultCode == Activity.RESULT_OK) {
                return onSelectImagesFromGalleryResult(data);
            }
            else {
                return new ArrayList<>();
            }
        }
        else if (requestCode == RequestCode_Camera) {
            if (resultCode == Activity.RESULT_OK) {
                return onCaptureImageResult(activity);
            }
            else {
                return new ArrayList<>();
            }
        }
        else {
            return null;
        }
    }

    /**
     * The stored key is removed after reading, so a later call cannot reuse an earlier capture's
     * path. apply() is enough here because the value is already read.
     */
    private static ArrayList<File> onCaptureImageResult(Activity activity) {
        ArrayList<File> imageFileArray = new ArrayList<>();
        SharedPreferences pref = activity.getSharedPreferences("MyImagePicker", 0);
        String uploadImageUrl = pref.getString(SharedPreferences_ImagePicker_Url, "");

        SharedPreferences.Editor editor = pref.edit();
        editor.remove(SharedPreferences_ImagePicker_Url);
        editor.apply();

        imageFileArray.add(new File(uploadImageUrl));
        return imageFileArray;
    }

    private static ArrayList<File> onSelectImagesFromGalleryResult(Intent data) {
        ArrayList<File> imageFileArray = new ArrayList<>();
        // A null intent gives an empty list. Otherwise each selected Image's path becomes one
        // File, in the order the album activity returned them.
        if (data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");

            for (Image i : images) {
                imageFileArray.add(new File(i.path));
            }
        }
        return imageFileArray;
    }

    /**
     * Returns Object, so callers must check the type. Files of 1,024,000 bytes or less come back
     * as the same File. Larger ones come back as a downsampled Bitmap. A missing file or any
     * exception gives null.
     */
    public static Object resizeImageWithSize(File imageFile, int maxSize) {
        try {
            if (imageFile.exists()) {
                if (imageFile.length() > 1000 * 1024) {                       // File Size 1M more then Resize it !
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // With inJustDecodeBounds, decodeFile returns null and only fills outWidth and
                    // outHeight, so the scale can be chosen without loading pixels.
                    bmOptions.inJustDecodeBounds = true;
                    Bitmap sourceBitmap = BitmapFactory.decodeFile(imageFile.getPath(), bmOptions);

                    // Smallest power-of-two scale that brings both sides to 3200 or less, using
                    // integer division. For 8000x6000: scale 2 gives 4000 (too big); scale 4
                    // gives 2000x1500, so it stops at 4.
                    int scale = 1;
                    while (true) {
                        if ((bmOptions.outWidth / scale > 3200 || bmOptions.outHeight / scale > 3200)) {
                            scale *= 2;
                        } else {
                            break;
                        }
                    }

                    // If the bounds decode failed, outWidth and outHeight are -1, the loop stops
                    // at scale 1, and the full decode below then most likely returns null.
                    bmOptions.inSampleSize = scale;
                    bmOptions.inJustDecodeBounds = false;

                    // Decodes at 1/scale of each side, for example 8000x6000 at scale 4 gives
                    // 2000x1500; returns null if the file can't be decoded.
                    sourceBitmap = BitmapFactory.decodeFile(imageFile.getPath(), bmOptions);
                    return sourceBitmap;

                }
                else {
                    return imageFile;
                }
            }
        }
        catch (Exception e) {

        }

        return null;
    }

    /**
     * Maps the EXIF orientation tag to degrees. It uses the URI's path component directly as a
     * file path. Mirrored or transposed orientations, an unreadable file and any exception all
     * give 0.
     */
    public static int getRotationFromFile(Context context, Uri contentUri)
    {
        int result = 0;
        try {
            ExifInterface exif = new ExifInterface(contentUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Key used both by the camera branch when it writes and by onCaptureImageResult when it reads,
     * in the same "MyImagePicker" preferences file.
     */
    public static final String SharedPreferences_ImagePicker_Url = "SharedPreferences_ImagePicker_Url";

    /**
     * Request codes that onActivityResult uses to tell camera results from album results.
     */
    public static final int RequestCode_Camera = 0;
    public static final int RequestCode_Album = 1;

    // Translatable Strings
    public static int String_FromCamera = R.string.camera;
    /**
     * Not final, so a host can swap in other resource ids; the labels also decide which branch
     * onClick takes.
     */
    public static int String_FromAlbum = R.string.album;
    public static int String_FromCancel = R.string.Cancel;

    /**
     * Set when the camera is chosen; the static result handler does not read it and relies on
     * preferences instead.
     */
    public String uploadImageUrl;
}

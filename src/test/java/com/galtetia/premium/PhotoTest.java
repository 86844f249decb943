/*
 * Drives the app's photo screens end to end under Robolectric against a stub server: album and
 * camera uploads, review, choosing the main photo, deleting, cropping, hiding photos and browsing
 * them full size. Each test builds accounts, feeds picked files straight into the upload screen's
 * result handler, then polls with driver.waitFor until the grid, the stub server's photo records
 * and the member cached in AppGlobal agree. The helpers below write noise JPEGs, read the server's
 * photo list, locate grid tiles, find member rows by walking the view tree, and tap items in the
 * topmost list dialog.
 */
package com.galtetia.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.stub.Account;
import com.galtetia.stub.AppDriver;
import com.galtetia.stub.PhotoApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class PhotoTest extends AppTestBase {

    @Test
    public void twoUploadedPhotosOneMadeMainShowToAnotherMember() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        DemoActivity demo = startLoggedIn(amy);
        UploadPhotoActivity upload = openPhotos(demo);
        pickFromAlbum(upload, jpeg("one.jpg", 60, 40), jpeg("two.jpg", 40, 60));

        // The grid must lay out two tiles and the server must hold two records, still unreviewed,
        // so the waiting-for-approval text is shown.
        assertTrue(driver.waitFor(() -> gridCount(upload) == 2));
        assertEquals(2, photos(amy).length());
        assertTrue(AppDriver.texts(upload).contains(upload.getString(R.string.photo_waiting_for_approval)));

        // The service's reviewers approve both; the member opens the screen again.
        PhotoApi photoApi = server.api(PhotoApi.class);
        // Both photos are approved by pkey through the stub API, without the UI; indexes 0 and 1
        // follow the order photoDatas returns.
        photoApi.review(photos(amy).getJSONObject(0).getString("pkey"), true);
        photoApi.review(photos(amy).getJSONObject(1).getString("pkey"), true);
        // The screen is closed and opened again so it loads the reviewed photos fresh instead of
        // keeping the unreviewed state it had.
        upload.finish();
        assertReturnsTo(demo, upload);
        UploadPhotoActivity again = openPhotos(demo);
        assertTrue(driver.waitFor(() -> gridCount(again) == 2));
        // The second photo's address is captured before it is made main, then compared with the
        // account field, the AppGlobal member and what another member sees.
        String second = photos(amy).getJSONObject(1).getString("photo");

        // Tapping a tile opens a list dialog; choosing "set main" asks for confirmation, and
        // button1 is the positive button.
        tile(again, 1).performClick();
        clickDialogItem(again.getString(R.string.set_main_photo));
        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(() -> second.equals(amy.fields.optString("photo"))));
        // The main-photo badge must move to tile 1 and be absent from tile 0.
        assertTrue(driver.waitFor(() -> tile(again, 1).findViewById(R.id.ivMainPhoto).isShown()));
        assertFalse(tile(again, 0).findViewById(R.id.ivMainPhoto).isShown());
        assertEquals(second, AppGlobal.mMember().mPhoto);

        // The one-element array lets the polled lambda, which can only capture effectively final
        // locals, hand back the member it found.
        DemoActivity bobsDemo = switchTo(member("bob@example.com", "secret2", "Bob", "M"));
        tab(DemoActivity.Function_Type_Member);
        Member[] listed = new Member[1];
        assertTrue(driver.waitFor(() -> (listed[0] = listed(bobsDemo, "Amy")) != null));
        assertEquals(second, listed[0].mPhoto);
    }

    @Test
    public void aDeletedPhotoLeavesTheGridAndTheServer() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        UploadPhotoActivity upload = openPhotos(startLoggedIn(amy));
        pickFromAlbum(upload, jpeg("one.jpg", 60, 40), jpeg("two.jpg", 40, 60));
        assertTrue(driver.waitFor(() -> gridCount(upload) == 2));
        // The second record's pkey is saved first, so after deleting tile 0 the single remaining
        // record must be that one.
        String kept = photos(amy).getJSONObject(1).getString("pkey");

        tile(upload, 0).performClick();
        clickDialogItem(upload.getString(R.string.delete_photo));
        clickDialogButton(android.R.id.button1);
        assertTrue(driver.waitFor(() -> gridCount(upload) == 1));
        assertEquals(1, photos(amy).length());
        assertEquals(kept, photos(amy).getJSONObject(0).getString("pkey"));
    }

    @Test
    public void aCroppedPhotoBecomesSquare() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        UploadPhotoActivity upload = openPhotos(startLoggedIn(amy));
        pickFromAlbum(upload, jpeg("wide.jpg", 90, 60));
        assertTrue(driver.waitFor(() -> gridCount(upload) == 1));
        // The 90x60 upload starts with canCrop true; after confirming the crop the flag is false.
        assertTrue(photos(amy).getJSONObject(0).getBoolean("canCrop"));
        String shown = photos(amy).getJSONObject(0).getString("photo");

        tile(upload, 0).performClick();
        clickDialogItem(upload.getString(R.string.crop_photo));
        CropPhotoActivity crop = driver.waitForActivity(CropPhotoActivity.class);
        assertNotNull(crop);
        // Confirming is held back until the progress overlay hides, so the crop view has its
        // image.
        assertTrue(driver.waitFor(() -> !crop.findViewById(R.id.progress_layout).isShown()));
        shadowOf(crop).clickMenuItem(R.id.action_confirm);
        assertTrue(driver.waitFor(crop::isFinishing));
        assertFalse(photos(amy).getJSONObject(0).getBoolean("canCrop"));
        // The grid, not reloaded, loads the photo again from the address it has.
        BufferedImage image = ImageIO.read(new URL(AppGlobal.getPhotoUrl(shown)));
        // A square image from the same address shows the server replaced the photo in place.
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void filesThatAreNoImageOrGoneAreCountedAndTheRestUploaded() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        UploadPhotoActivity upload = openPhotos(startLoggedIn(amy));
        // Three files are picked: a text file, a valid JPEG and a path never written, so only one
        // upload can succeed.
        File notes = new File(upload.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "not a photo".getBytes());
        pickFromAlbum(upload, notes, jpeg("one.jpg", 60, 40), new File(upload.getFilesDir(), "gone.jpg"));

        assertTrue(driver.waitFor(() -> gridCount(upload) == 1));
        assertEquals(1, photos(amy).length());
        // The toast counts the 2 failures and lists their reasons in pick order, wrong format for
        // notes.txt then not found for gone.jpg; it is built from resources so it follows the
        // app's strings.
        assertEquals("2" + upload.getString(R.string.upload_file_fail_part) + "("
                + upload.getString(R.string.upload_failure_reason_file_wrong_format) + ", "
                + upload.getString(R.string.upload_failure_reason_file_not_found) + ")", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hidingPhotosIsForVipMembers() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        UploadPhotoActivity upload = openPhotos(startLoggedIn(amy));
        pickFromAlbum(upload, jpeg("one.jpg", 60, 40));
        assertTrue(driver.waitFor(() -> gridCount(upload) == 1));
        SwitchCompat hide = upload.findViewById(R.id.scSetHideOrShowPhoto);
        assertTrue(hide.isShown());
        // The switch starts unchecked, meaning photos are public.
        assertFalse(hide.isChecked());

        // Not VIP: the switch goes back and the alert leads to the VIP plans.
        hide.performClick();
        // The click is refused: the switch must return to unchecked and be clickable again before
        // the alert is answered.
        assertTrue(driver.waitFor(() -> !hide.isChecked() && hide.isClickable()));
        // button2 is the alert's negative button; here it leads to the VIP plans screen, as the
        // next lines assert.
        clickDialogButton(android.R.id.button2);
        PaymentPlanActivity plans = driver.waitForActivity(PaymentPlanActivity.class);
        assertNotNull(plans);
        // optBoolean defaults to true, so a missing field also counts as still public.
        assertTrue(amy.fields.optBoolean("photoShowToPublic", true));

        plans.finish();
        assertReturnsTo(upload, plans);
        // A far-future VIP expiry set on the stub account makes the next click go through.
        amy.fields.put("vipExpireDate", "2999-01-01 23:59:59");
        hide.performClick();
        assertTrue(driver.waitFor(() -> !amy.fields.optBoolean("photoShowToPublic", true)));
        assertTrue(driver.waitFor(hide::isClickable));
        assertTrue(hide.isChecked());
        // The change must reach the server field, the switch and the cached member in AppGlobal.
        assertFalse(AppGlobal.mMember().mPhotoShowToPublic);
    }

    @Test
    public void theSignUpPhotoStepUploadsACameraPhotoTurnedUprightAndGoesOnToTheProfile() throws Exception {
        // Signing up leads to the photo step, which offers Skip.
        click(fillSignUp("cat@example.com", "secret3", "Cat"), R.id.btnSignup);
        UploadPhotoActivity upload = driver.waitForActivity(UploadPhotoActivity.class);
        assertTrue(upload.findViewById(R.id.tvSkip).isShown());

        upload.findViewById(R.id.upload_photo).performClick();
        clickDialogItem(upload.getString(R.string.camera));
        // The camera intent is only recorded by the shadow application, not launched, so the test
        // plays the camera's part.
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app saves where the URI it is handed points: a large photo (over 1 MB, so it goes
        // up as a Bitmap) taken sideways, as its EXIF orientation says.
        File taken = jpeg("taken.jpg", 1500, 1000);
        ExifInterface exif = new ExifInterface(taken.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Guards the precondition in the comment above: 1500x1000 of noise at quality 90 must
        // exceed 1000*1024 bytes.
        assertTrue(taken.length() > 1000 * 1024);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's FileProvider, authority package name plus
        // ".fileprovider".
        assertEquals(upload.getPackageName() + ".fileprovider", output.getAuthority());
        File pictures = upload.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The photo is copied to the file under Pictures/browser-photos named by the URI's last
        // segment, the location the test maps that URI to.
        Files.copy(taken.toPath(), new File(pictures, "browser-photos/" + output.getLastPathSegment()).toPath());
        // Result data is null, as with a camera writing to EXTRA_OUTPUT.
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, null);

        MemberProfileActivity profile = driver.waitForActivity(MemberProfileActivity.class);
        // The profile opened by the sign-up flow carries signup=true and shows Done.
        assertTrue(profile.getIntent().getBooleanExtra("signup", false));
        assertTrue(driver.waitFor(() -> profile.findViewById(R.id.btnDone).isShown()));
        JSONArray stored = photos(server.accounts.byEmail("cat@example.com"));
        assertEquals(1, stored.length());
        BufferedImage image = ImageIO.read(new URL(AppGlobal.getPhotoUrl(stored.getJSONObject(0).getString("photo"))));
        // The 1500x1000 capture with ROTATE_90 must come back 1000 wide and 1500 tall, so the
        // rotation was applied before upload.
        assertEquals(1000, image.getWidth());
        assertEquals(1500, image.getHeight());
    }

    @Test
    public void aProfilesPhotosOpenFullSizeAndSwipeToTheNext() throws Exception {
        Account amy = member("amy@example.com", "secret1", "Amy", "F");
        PhotoApi photoApi = server.api(PhotoApi.class);
        // Photos are added and approved straight through the stub API, so Bob sees two approved
        // photos of Amy.
        photoApi.review(photoApi.addPhoto(amy, Files.readAllBytes(jpeg("one.jpg", 60, 40).toPath())), true);
        photoApi.review(photoApi.addPhoto(amy, Files.readAllBytes(jpeg("two.jpg", 40, 60).toPath())), true);
        DemoActivity bobsDemo = startLoggedIn(member("bob@example.com", "secret2", "Bob", "M"));
        View[] row = new View[1];
        assertTrue(driver.waitFor(() -> (row[0] = listedRow(bobsDemo, "Amy")) != null));
        row[0].performClick();
        MemberProfileActivity profile = driver.waitForActivity(MemberProfileActivity.class);
        ViewPager photos = profile.findViewById(R.id.vpPhoto);
        assertTrue(driver.waitFor(() -> photos.isShown() && photos.getAdapter().getCount() == 2));
        // A down at x=100 and an up 50 ms later at the same spot make a tap, which opens the
        // full-size browser.
        touch(photos, MotionEvent.ACTION_DOWN, 100, 0);
        touch(photos, MotionEvent.ACTION_UP, 100, 50);

        ImageBrowserActivity browser = driver.waitForActivity(ImageBrowserActivity.class);
        ViewPager pager = browser.findViewById(R.id.vp_image);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The pause lets the pager lay out, so getWidth is not zero.
        driver.settle(200);
        int width = pager.getWidth();
        // A right-to-left drag: down at 90% of the width, eight moves at 80% to 10% at times 10 to
        // 80, up at 10% at time 90, which pages to item 1.
        touch(pager, MotionEvent.ACTION_DOWN, width * 0.9f, 0);
        for (int i = 1; i <= 8; i++) {
            touch(pager, MotionEvent.ACTION_MOVE, width * (0.9f - 0.1f * i), 10 * i);
        }
        touch(pager, MotionEvent.ACTION_UP, width * 0.1f, 90);
        assertTrue(driver.waitFor(() -> pager.getCurrentItem() == 1));
        // instantiateItem returns the fragment the pager already holds for position 1; its image
        // must load with height 60, the height of two.jpg.
        ImageView shown = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.IVMemberPhoto);
        assertTrue(driver.waitFor(() -> shown.getDrawable() != null && shown.getDrawable().getIntrinsicHeight() == 60));
        browser.findViewById(R.id.btn_cancel).performClick();
        // Cancel finishes the browser.
        assertTrue(browser.isFinishing());
    }

    // ===== helpers =====

    private static void touch(View view, int action, float x, long time) {
        // downTime 0, y fixed at 50, no meta state; the pooled event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 50, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The row of the member of the name in a shown member listing. */
    private static View listedRow(Activity activity, String name) {
        // Only RecyclerViews that are shown and use DemoAdapter2 are searched, and only their
        // attached children, each mapped to its adapter position in mDataset; returns null when
        // the member's row is not laid out yet.
        ArrayList<RecyclerView> lists = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            if (list.isShown() && list.getAdapter() instanceof DemoAdapter2) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    Member member = ((DemoAdapter2) list.getAdapter()).mDataset.get(list.getChildAdapterPosition(list.getChildAt(i)));
                    if (member != null && name.equals(member.mName)) {
                        return list.getChildAt(i);
                    }
                }
            }
        }
        return null;
    }

    /** A JPEG of noise in the app's files dir, as a camera or album would hold it. */
    private File jpeg(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The Random is seeded with the width, so images of the same width get the same pixels on
        // every run.
        int[] noise = new java.util.Random(width).ints(width * height).toArray();
        bitmap.setPixels(noise, 0, width, 0, 0, width, height);
        // Files go to the app's files dir; a repeated name overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private UploadPhotoActivity openPhotos(DemoActivity demo) {
        UploadPhotoActivity upload = openFromDrawer(demo, R.id.nav_photoManage, UploadPhotoActivity.class);
        assertNotNull(upload);
        return upload;
    }

    /**
     * Upload button → "album" → the picker's result handed in as AlbumSelectActivity returns it
     * (the picker itself is not opened).
     */
    private void pickFromAlbum(UploadPhotoActivity upload, File... files) {
        // The upload button opens a choice dialog; "album" starts the picker.
        upload.findViewById(R.id.upload_button).performClick();
        clickDialogItem(upload.getString(R.string.album));
        Intent album = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlbumSelectActivity.class.getName(), album.getComponent().getClassName());
        // The picker must be asked for at most 10 images.
        assertEquals(10, album.getIntExtra("limit", 0));
        ArrayList<Image> images = new ArrayList<>();
        for (File file : files) {
            // Images are built from absolute paths whether or not the file exists, which lets a
            // test pass missing files.
            images.add(new Image(file.getAbsolutePath()));
        }
        shadowOf(upload).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
    }

    private JSONArray photos(Account account) throws JSONException {
        return server.api(PhotoApi.class).photoDatas(account, true);
    }

    private static RecyclerView grid(Activity upload) {
        return upload.findViewById(R.id.member_photo_recycler_view);
    }

    private static int gridCount(Activity upload) {
        RecyclerView grid = grid(upload);
        // Returns 0 until the adapter is set and position 0 has a holder, then the number of
        // attached tiles, which equals the item count only while all tiles fit on screen.
        return grid.getAdapter() == null ? 0 : grid.findViewHolderForAdapterPosition(0) == null ? 0 : grid.getChildCount();
    }

    private static View tile(Activity upload, int position) {
        // Throws if the position has no holder, so callers wait on gridCount first.
        return grid(upload).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The member of the name in a shown member listing. */
    private static Member listed(Activity activity, String name) {
        // Unlike listedRow, this scans the whole dataset, so a member is found even when their row
        // is off screen.
        ArrayList<RecyclerView> lists = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            if (list.isShown() && list.getAdapter() instanceof DemoAdapter2) {
                for (Member member : ((DemoAdapter2) list.getAdapter()).mDataset) {
                    if (member != null && name.equals(member.mName)) {
                        return member;
                    }
                }
            }
        }
        return null;
    }

    private static void collect(View view, ArrayList<RecyclerView> lists) {
        // A RecyclerView is collected without looking inside it, so lists nested in a list are not
        // found; other groups are walked depth first.
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** Taps the item with the text in the list dialog on top. */
    private void clickDialogItem(String text) {
        // Advancing the driver first lets the dialog opened by the previous click appear before it
        // is read.
        driver.step();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their String.valueOf text; the first match is clicked with a
            // null view, and no match fails the test.
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no dialog item " + text);
    }
}

package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stub server: Photo endpoints. Stands in for the service's member photos: each member's uploaded
 * files (kept through Accounts.storePhoto and served back at the relative path the listing gives),
 * an approval state per photo (new photos wait; review() decides), one main photo that is also the
 * member's "photo" field, the member's show-or-hide setting, and square crops.
 *
 * Paths as the app names them: Photo/Listing, Remove, SetMainPhoto, SetHideOrShowPhoto,
 * GetCropData, Cropper (PhotoRequest), photo/AddWithDegree (WebViewRequest) and photo/Add (web
 * mode's WebViewRequest).
 */
public class PhotoApi {
    private final StubServer mServer;

    private final List<Photo> mPhotos = new ArrayList<>();
    private int mNextKey = 1;

    static class Photo {
        String key;
        Account owner;
        String path;
        byte[] bytes;
        /** "1" approved, "0" rejected, "" waiting for approval */
        String approvalStatus = "";
        boolean main;
        String createdDate;
    }

    PhotoApi(StubServer server) {
        mServer = server;
        server.auth("Photo/Listing", this::listing);
        server.auth("photo/Add", this::add);
        server.auth("photo/AddWithDegree", this::add);
        server.auth("Photo/Remove", this::remove);
        server.auth("Photo/SetMainPhoto", this::setMainPhoto);
        server.auth("Photo/SetHideOrShowPhoto", this::setHideOrShowPhoto);
        server.auth("Photo/GetCropData", this::getCropData);
        server.auth("Photo/Cropper", this::cropper);
    }

    // ===== for other areas and tests =====

    /**
     * The member's photos as the app's Photo(JSONObject) reads them. Other members see only
     * approved photos, and none while the owner hides them.
     */
    public JSONArray photoDatas(Account owner, boolean forOwner) throws JSONException {
        JSONArray photoDatas = new JSONArray();
        if (!forOwner && !owner.fields.optBoolean("photoShowToPublic", true)) {
            return photoDatas;
        }
        for (Photo photo : photos(owner)) {
            if (forOwner || photo.approvalStatus.equals("1")) {
                photoDatas.put(new JSONObject()
                        .put("pkey", photo.key)
                        .put("createdDate", photo.createdDate)
                        .put("photo", photo.path)
                        .put("approvalStatus", photo.approvalStatus)
                        .put("mainPhoto", photo.main)
                        .put("canCrop", canCrop(photo)));
            }
        }
        return photoDatas;
    }

    /** A new photo waiting for approval, as photo/Add keeps it; returns its key. */
    public String addPhoto(Account owner, byte[] bytes) {
        Photo photo = new Photo();
        photo.key = "p" + (mNextKey++);
        photo.owner = owner;
        photo.bytes = bytes;
        photo.path = mServer.accounts.storePhoto(bytes);
        photo.createdDate = Accounts.today();
        mPhotos.add(photo);
        return photo.key;
    }

    /** The reviewer's decision on a waiting photo. A rejected main photo stops being the main one. */
    public void review(String photoKey, boolean approved) throws JSONException {
        Photo photo = photo(photoKey);
        if (photo != null) {
            photo.approvalStatus = approved ? "1" : "0";
            if (!approved && photo.main) {
                setMain(photo.owner, null);
            }
        }
    }

    // ===== endpoints =====

    /** userKey: whose photos (pkey or randomKey). */
    private Object listing(StubServer.Call call) throws JSONException {
        Account owner = mServer.accounts.byKey(call.get("userKey", ""));
        if (owner == null) {
            return StubServer.fail("This member does not exist.");
        }
        return StubServer.ok("photoDatas", photoDatas(owner, owner == call.account));
    }

    /** The multipart file "uploadfile"; rotateDegree (query) turns it clockwise first. */
    private Object add(StubServer.Call call) throws JSONException, IOException {
        byte[] bytes = call.files.get("uploadfile");
        if (bytes == null || bytes.length == 0) {
            return StubServer.fail("No photo was received.");
        }
        int degree = call.getInt("rotateDegree", 0);
        BufferedImage image = decode(bytes);
        if (image != null && degree % 360 != 0) {
            bytes = encode(rotate(image, degree));
        }
        addPhoto(call.account, bytes);
        return StubServer.envelope("1", "Your photo will be shown once it is approved.");
    }

    private Object remove(StubServer.Call call) throws JSONException {
        Photo photo = own(call);
        if (photo == null) {
            return StubServer.fail("This photo does not exist.");
        }
        mPhotos.remove(photo);
        if (photo.main) {
            setMain(call.account, null);
        }
        return StubServer.envelope("1", "The photo has been deleted.");
    }

    private Object setMainPhoto(StubServer.Call call) throws JSONException {
        Photo photo = own(call);
        if (photo == null) {
            return StubServer.fail("This photo does not exist.");
        }
        if (!photo.approvalStatus.equals("1")) {
            return StubServer.fail("Only an approved photo can be the main photo.");
        }
        setMain(call.account, photo);
        return StubServer.envelope("1", "Your main photo has been changed.");
    }

    /** ShowToPublic false hides the photos from other members, a VIP right (redirectActionType 1). */
    private Object setHideOrShowPhoto(StubServer.Call call) throws JSONException {
        boolean show = call.getBool("ShowToPublic");
        if (!show && !call.account.isVip()) {
            return StubServer.fail("Become a VIP member to hide your photos.", "redirectActionType", 1);
        }
        call.account.fields.put("photoShowToPublic", show);
        return StubServer.envelope("1", show ? "Your photos are shown to other members." : "Your photos are hidden from other members.");
    }

    /** The suggested square: the largest centred one in the photo. */
    private Object getCropData(StubServer.Call call) throws JSONException {
        Photo photo = own(call);
        BufferedImage image = photo == null ? null : decode(photo.bytes);
        if (image == null) {
            return StubServer.fail("This photo cannot be cropped.");
        }
        int side = Math.min(image.getWidth(), image.getHeight());
        return StubServer.ok("croppedPhotoData", new JSONObject()
                .put("crop_x", String.valueOf((image.getWidth() - side) / 2))
                .put("crop_y", String.valueOf((image.getHeight() - side) / 2))
                .put("crop_w", String.valueOf(side))
                .put("crop_h", String.valueOf(side)));
    }

    /** crop_x, crop_y, crop_w, crop_h in the photo's pixels, after turning it dataRotate degrees. */
    private Object cropper(StubServer.Call call) throws JSONException, IOException {
        Photo photo = own(call);
        BufferedImage image = photo == null ? null : decode(photo.bytes);
        if (image == null) {
            return StubServer.fail("This photo cannot be cropped.");
        }
        image = rotate(image, call.getInt("dataRotate", 0));
        int x = Math.max(0, call.getInt("crop_x", 0));
        int y = Math.max(0, call.getInt("crop_y", 0));
        int w = Math.min(call.getInt("crop_w", 0), image.getWidth() - x);
        int h = Math.min(call.getInt("crop_h", 0), image.getHeight() - y);
        if (w <= 0 || h <= 0) {
            return StubServer.fail("Please choose a part of the photo.");
        }
        photo.bytes = encode(image.getSubimage(x, y, w, h));
        // The app loads the cropped photo again from the same address.
        mServer.accounts.replacePhoto(photo.path, photo.bytes);
        return StubServer.envelope("1", "The photo has been cropped.");
    }

    // ===== helpers =====

    private List<Photo> photos(Account owner) {
        List<Photo> photos = new ArrayList<>();
        for (Photo photo : mPhotos) {
            if (photo.owner == owner) {
                photos.add(photo);
            }
        }
        return photos;
    }

    private Photo photo(String key) {
        for (Photo photo : mPhotos) {
            if (photo.key.equals(key)) {
                return photo;
            }
        }
        return null;
    }

    /** The caller's photo named by photoKey, or null. */
    private Photo own(StubServer.Call call) {
        Photo photo = photo(call.get("photoKey", ""));
        return photo != null && photo.owner == call.account ? photo : null;
    }

    /** The main photo (or none) is also the member's "photo" field. */
    private void setMain(Account owner, Photo main) throws JSONException {
        for (Photo photo : photos(owner)) {
            photo.main = photo == main;
        }
        owner.fields.put("photo", main == null ? "" : main.path);
    }

    /** Photos that are images and not square yet. */
    private static boolean canCrop(Photo photo) {
        BufferedImage image = decode(photo.bytes);
        return image != null && image.getWidth() != image.getHeight();
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);
        return out.toByteArray();
    }

    /** Clockwise by a multiple of 90 degrees. */
    private static BufferedImage rotate(BufferedImage image, int degree) {
        int quarters = ((degree / 90) % 4 + 4) % 4;
        if (quarters == 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        boolean swap = quarters % 2 == 1;
        BufferedImage rotated = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        AffineTransform turn = new AffineTransform();
        turn.translate(rotated.getWidth() / 2.0, rotated.getHeight() / 2.0);
        turn.quadrantRotate(quarters);
        turn.translate(-w / 2.0, -h / 2.0);
        Graphics2D g = rotated.createGraphics();
        g.drawImage(image, turn, null);
        g.dispose();
        return rotated;
    }
}

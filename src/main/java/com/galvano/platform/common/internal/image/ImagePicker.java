/*
 * Runs a single gallery pick at a time through one shared instance. pickImage stores the listener
 * and application context and starts a chooser with a fixed request code; the host checks a result
 * code with isImagePickerResult and passes matching results to onImagePickResult. That call copies
 * the chosen content into a fixed cache file and answers the stored listener once.
 */
package com.galvano.platform.common.internal.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image from the gallery and copies it into a cache file. The result comes
 * back through the host's onActivityResult, which Joyple.onActivityResult hands to
 * onImagePickResult.
 */
public class ImagePicker {
    private static final String TAG = JoypleUtil.GetClassTagName(ImagePicker.class);

    /**
     * Request codes from other activities the host starts must differ from this one, or
     * isImagePickerResult would claim their results.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 15014;

    public interface OnPickImageEventListner {
        void onPick(boolean isSuccess, int errorCode, String description, File selectedImageFile);
    }

    private Context mContext;
    private OnPickImageEventListner mListener;

    public static ImagePicker getInstance() {
        return ImagePickerHolder.INSTANCE;
    }

    private static final class ImagePickerHolder {
        static final ImagePicker INSTANCE = new ImagePicker();
    }

    private ImagePicker() {
    }

    public static boolean isImagePickerResult(int requestCode) {
        return requestCode == REQUEST_CODE_PICK_IMAGE;
    }

    /**
     * Only the latest listener is answered.
     */
    public void pickImage(Activity activity, OnPickImageEventListner listener) {
        // The application context is kept rather than the activity, so the later copy needs no
        // live activity.
        mContext = activity.getApplicationContext();
        mListener = listener;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null title lets the system choose the chooser's caption.
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * A cancel gives -501 and a result without an image or an unreadable one gives -500.
     */
    public void onImagePickResult(int requestCode, int resultCode, Intent data) {
        // The listener is cleared before anything else, so a repeated result for the same pick, or
        // a result with no pick pending, answers nobody.
        OnPickImageEventListner listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            listener.onPick(false, -501, "User canceled image pick.", null);
            return;
        }

        if (data == null || data.getData() == null) {
            listener.onPick(false, -500, "No image selected.", null);
            return;
        }

        // The name is fixed, so each successful pick overwrites the previous copy in the cache
        // directory.
        File imageFile = new File(mContext.getCacheDir(), "joyple_profile_image");
        // Try-with-resources closes both streams on every path; a URI the provider cannot open
        // throws FileNotFoundException, an IOException, which lands in the catch.
        try (InputStream in = mContext.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(imageFile)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            JoypleLogger.d(TAG + "image copy failed : " + e.getMessage());
            listener.onPick(false, -500, "Unable to read the selected image.", null);
            return;
        }

        // Success is reported as code 0 with an empty description.
        listener.onPick(true, 0, "", imageFile);
    }
}

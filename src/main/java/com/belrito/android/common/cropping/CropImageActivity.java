/*
 * Reads the picture at the intent's uri, cuts out its centred square scaled to 256x256 pixels, and
 * shows it above Cancel and Save buttons built in code. Save returns the bitmap in the
 * cropped_bitmap extra with RESULT_OK, and Cancel returns RESULT_CANCELED. A missing or unreadable
 * picture finishes at once with RESULT_IMAGE_ERROR. Loading decodes twice: once for the bounds
 * only, then with a power-of-two sample size.
 */
package com.belrito.android.common.cropping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;

import org.belrito.android.R;

/**
 * Crops the picture whose uri is the intent data to the centred square used
 * for avatars and returns it scaled in the extra "cropped_bitmap".
 * A picture that cannot be read ends with result code -7.
 */
public class CropImageActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG = Log.getTagClient(CropImageActivity.class);

    public static final String EXTRA_CROPPED_BITMAP = "cropped_bitmap";
    public static final int RESULT_IMAGE_ERROR = -7;

    /** Side of the returned avatar in pixels. */
    private static final int OUTPUT_SIZE = 256;

    private Bitmap cropped;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before any view is built, so a failure finishes without showing a screen.
        cropped = loadCroppedBitmap(getIntent().getData());
        if (cropped == null) {
            setResult(RESULT_IMAGE_ERROR);
            finish();
            return;
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(cropped);
        // Height 0 with weight 1 gives the preview all the space the button row leaves.
        content.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button cancelButton = new Button(this);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
        // Both buttons get width 0 and weight 1, so they share the row equally.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        saveButton = new Button(this);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(this);
        buttons.addView(saveButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons);

        setContentView(content);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            Intent data = new Intent();
            // The bitmap travels inside the result intent; at 4 bytes per pixel, 256x256 is 262
            // 144 bytes.
            data.putExtra(EXTRA_CROPPED_BITMAP, cropped);
            setResult(Activity.RESULT_OK, data);
        } else {
            // Any view other than Save, that is Cancel, cancels.
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Reads the picture, sub-sampled close to the output size, and cuts
     * the centred square out of it.
     */
    private Bitmap loadCroppedBitmap(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only width and height and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            decode(uri, bounds);
            // A failed bounds decode leaves a width or height of 0 or -1, which side <= 0 rejects.
            int side = Math.min(bounds.outWidth, bounds.outHeight);
            if (side <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while half the sampled side still reaches 256. A 3000 px
            // short side gives 2, 4, then 8, and stops because 3000/16 = 187 < 256; it decodes at
            // 375 px, so the square is only scaled down.
            while (side / (options.inSampleSize * 2) >= OUTPUT_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null) {
                return null;
            }
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // The offsets centre the square: a 400x300 bitmap gives size 300 and offsets 50 and 0.
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                    (bitmap.getHeight() - size) / 2, size, size);
            // Filtered scaling to the output side; pictures shorter than 256 px are enlarged.
            return Bitmap.createScaledBitmap(square, OUTPUT_SIZE, OUTPUT_SIZE, true);
        } catch (IOException | SecurityException e) {
            // An unreadable or forbidden uri ends as null, which onCreate turns into
            // RESULT_IMAGE_ERROR.
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        // Each pass opens a fresh stream, because the previous decode consumed its stream.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            // In the bounds pass this leaves outWidth at 0, so loadCroppedBitmap returns null.
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed in finally, so the stream is released even when decoding throws.
            in.close();
        }
    }
}

package com.dallalix.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Receives the fingerprint sensor's live previews and, last, the verification result
 * (isComplete true with the Morpho error code: 0 match, -8 no match, -19 timeout, -26 aborted).
 */
public interface AuthBfdCap {
    void updateImageView(ImageView imgPreview, Bitmap previewBitmap, String message, boolean isComplete, int errorCode);
}

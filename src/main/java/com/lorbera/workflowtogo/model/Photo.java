package com.lorbera.workflowtogo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;

/**
 * Photo attached to a step: the image as Base64 text ("" until one is set) with its mime type and
 * a caption. mPath is the file on this device; Gson skips it, the Parcel carries it.
 */
public class Photo implements Parcelable {
    @SerializedName("binary") public String mBinary = "";
    @SerializedName("mime_type") public String mMimeType;
    @SerializedName("note") public String mNote;

    public transient String mPath;

    public Photo(){}

    private Photo(Parcel in) {
        mBinary = in.readString();
        mMimeType = in.readString();
        mNote = in.readString();
        mPath = in.readString();
    }

    /**
     * Reads the image file scaled down so that its shorter side is at most size pixels, turned
     * upright by its EXIF orientation. Returns null when the file can't be decoded.
     */
    public Bitmap prepareForDisplay(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int shorter = Math.min(options.outWidth, options.outHeight);
        // Decode at the largest power-of-two reduction that still leaves the shorter side >= size.
        int sample = 1;
        while (shorter / (sample * 2) >= size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        if (bmp == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        shorter = Math.min(bmp.getWidth(), bmp.getHeight());
        if (shorter > size) {
            float scale = (float) size / shorter;
            matrix.postScale(scale, scale);
        }
        matrix.postRotate(getRotation(path));
        if (matrix.isIdentity()) {
            return bmp;
        }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    private static int getRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mBinary);
        out.writeString(mMimeType);
        out.writeString(mNote);
        out.writeString(mPath);
    }

    public static final Parcelable.Creator<Photo> CREATOR
            = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}

package com.lorbera.workflowtogo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/** On a device BitmapFactory.decodeStream(null) gives null (a logo not cached yet); Robolectric's shadow throws. */
@Implements(BitmapFactory.class)
public class NullStreamBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is) {
        return is == null ? null : ShadowBitmapFactory.decodeStream(is);
    }
}

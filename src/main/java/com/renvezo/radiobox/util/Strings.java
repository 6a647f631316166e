/*
 * Helpers that turn integer lists into arrays or delimited strings, and that shrink bitmaps to
 * icon size; prepareIcon first shrinks through prepareIconBitmap and then copies the result.
 */
package com.renvezo.radiobox.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.List;

public class Strings {
    private static final int ICON_SIZE = 320;

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    public static String join(String delimiter, int[] values) {
        String[] items = new String[values.length];
        for (int i = 0; i < values.length; i++)
            items[i] = String.valueOf(values[i]);
        return TextUtils.join(delimiter, items);
    }

    // icon for the session metadata: a copy that the session may keep
    public static Bitmap prepareIcon(Bitmap bitmap) {
        return prepareIconBitmap(bitmap).copy(Bitmap.Config.ARGB_8888, false);
    }

    // icon for a browse item: scaled down to fit ICON_SIZE
    public static Bitmap prepareIconBitmap(Bitmap bitmap) {
        // The longer side sets the scale, so the aspect ratio is kept: 640x480 gives size 640 and
        // becomes 320x240, and 1000x333 becomes 320x106 because integer division drops the
        // fraction.
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A bitmap already within bounds is returned as the same object, not copied.
        if (size <= ICON_SIZE)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * ICON_SIZE / size,
                bitmap.getHeight() * ICON_SIZE / size, true);
    }
}

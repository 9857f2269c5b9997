package com.lorlezo.iSnap2.utils;

import android.graphics.Bitmap;

/**
 * Blur done in Java on the pixels, for devices without RenderScript.
 */
public final class BitmapBlur {

    private BitmapBlur() { }

    /**
     * Scales the bitmap down by the given factor and box-blurs it, horizontally then vertically,
     * with the given radius. Pixels past the edges repeat the edge pixel. The source is left as it
     * is.
     *
     * @param sentBitmap The bitmap to blur; null gives null.
     * @param scale      Factor for both sides, for example .4f gives 40% of the width and height.
     * @param radius     Pixels taken on each side of a pixel; below 1 only scales.
     * @return A new mutable ARGB_8888 bitmap.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        if (sentBitmap == null) {
            return null;
        }

        int width = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(sentBitmap.getHeight() * scale));

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false);
        Bitmap bitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (scaledBitmap != sentBitmap && scaledBitmap != bitmap) {
            scaledBitmap.recycle();
        }

        if (radius < 1) {
            return bitmap;
        }

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Rows first, into the buffer, then columns back into the pixels.
        blurLines(pixels, buffer, width, height, 1, width, radius);
        blurLines(buffer, pixels, height, width, width, 1, radius);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Box-blurs every line of the image with a running sum per channel.
     *
     * @param length     Pixels in one line.
     * @param lines      Number of lines.
     * @param step       Index distance between two neighbours of a line.
     * @param lineStep   Index distance between the starts of two lines.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep,
                                  int radius) {
        int windowSize = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;

            // The window of the first pixel, from -radius to +radius.
            for (int i = -radius; i <= radius; i++) {
                int pixel = in[start + clamp(i, length) * step];
                sumA += (pixel >>> 24);
                sumR += (pixel >> 16) & 0xff;
                sumG += (pixel >> 8) & 0xff;
                sumB += pixel & 0xff;
            }

            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((sumA / windowSize) << 24)
                        | ((sumR / windowSize) << 16)
                        | ((sumG / windowSize) << 8)
                        | (sumB / windowSize);

                // Slide the window one pixel on.
                int removed = in[start + clamp(i - radius, length) * step];
                int added = in[start + clamp(i + radius + 1, length) * step];
                sumA += (added >>> 24) - (removed >>> 24);
                sumR += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                sumG += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                sumB += (added & 0xff) - (removed & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        if (index < 0) {
            return 0;
        }
        return index >= length ? length - 1 : index;
    }
}

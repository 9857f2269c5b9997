package com.lorlezo.iSnap2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;

import okio.Okio;

/**
 * Class to hold utility static methods for decoding, resizing, encoding and inspecting pictures
 */
public class BitmapUtils {
    private static final String LOG_TAG = "BitmapUtils";

    /**
     * Bytes of the file start that go into the picture identifier. The EXIF block and the first
     * part of the image data live there, so two different pictures differ in it.
     */
    private static final int IDENTIFIER_CONTENT_BYTES = 64 * 1024;

    /** Thumbnails and encoded pictures are stored as JPEG with this quality. */
    private static final int JPEG_QUALITY = 90;

    /** Time limit for reading a picture from an http(s) address. */
    private static final int HTTP_TIMEOUT_MILLIS = 15000;

    private BitmapUtils() {
    }

    //--------------------------------------------------
    //                  DECODING
    //--------------------------------------------------

    /**
     * Decodes the picture at the given location, sampled down by a power of two so that it is
     * still at least reqWidth x reqHeight (the smallest sample that keeps both sides big enough),
     * and turned upright according to its EXIF orientation. The result is not cut to the exact
     * size; {@link #getThumbnail} does that.
     *
     * @param path      a plain file path, a "file://" URI or an "http(s)://" address
     * @param reqWidth  the wanted width of the upright picture
     * @param reqHeight the wanted height of the upright picture
     * @return the decoded bitmap, never null
     * @throws IOException when the picture can't be read or decoded
     */
    public static Bitmap getBitmapFromPath(String path, int reqWidth, int reqHeight) throws IOException {
        if (StringUtils.isBlank(path)) {
            throw new FileNotFoundException("No picture path.");
        }

        if (StringUtils.startsWithIgnoreCase(path, "http://") || StringUtils.startsWithIgnoreCase(path, "https://")) {
            return decodeSampledBitmap(downloadBytes(path), reqWidth, reqHeight);
        }

        String filePath = toFilePath(path);
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException("Picture not found: " + filePath);
        }

        // Bounds first, so the sample size is known before the pixels are decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not a picture: " + filePath);
        }

        int orientation = readOrientation(filePath);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                reqWidth, reqHeight, orientation);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = decodeFile(filePath, options);
        if (bitmap == null) {
            throw new IOException("Decoding the picture failed: " + filePath);
        }

        return applyOrientation(bitmap, orientation);
    }

    /**
     * Cuts the bitmap to exactly width x height: it is scaled (down or up) so that it just covers
     * that size, and the centre is kept. Returns null for a null bitmap, and the bitmap itself
     * when a size is not positive.
     */
    public static Bitmap getThumbnail(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }

        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * scale));

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }

    /**
     * Blurred copy of the picture for backgrounds: {@link BitmapBlur#fastblur} with the radius
     * rounded to whole pixels; the context is not needed for it.
     *
     * @return the blurred bitmap, or null for a null bitmap
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float scale, float radius) {
        return BitmapBlur.fastblur(bitmap, scale, Math.round(radius));
    }

    //--------------------------------------------------
    //                  BASE64
    //--------------------------------------------------

    /**
     * JPEG of the bitmap as Base64 text (for the database columns). Returns null for a null
     * bitmap or when compressing fails.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream)) {
            Logging.error(LOG_TAG, "Compressing the bitmap failed.");
            return null;
        }

        return new String(Base64Coder.encode(outputStream.toByteArray()));
    }

    /**
     * Reverses {@link #encodeBitmap}; any Base64 encoded picture format BitmapFactory reads (JPEG,
     * PNG, ...) works. Returns null for blank or invalid text.
     */
    public static Bitmap decodeBitmap(String encodedBitmap) {
        if (StringUtils.isBlank(encodedBitmap)) {
            return null;
        }

        try {
            byte[] bytes = Base64Coder.decode(encodedBitmap);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (RuntimeException e) {
            Logging.error(LOG_TAG, "Decoding the Base64 picture failed.", e);
            return null;
        }
    }

    //--------------------------------------------------
    //                  FILE AND EXIF
    //--------------------------------------------------

    /**
     * Size of the picture file in bytes.
     *
     * @throws FileNotFoundException when there is no such file
     */
    public static long getFileSize(String path) throws IOException {
        File file = new File(toFilePath(path));
        if (!file.isFile()) {
            throw new FileNotFoundException("Picture not found: " + path);
        }
        return file.length();
    }

    /**
     * Checks the picture's file size against the upload limits, both in bytes: at least minBytes and
     * at most maxBytes.
     *
     * @throws FileNotFoundException when there is no such file
     */
    public static boolean isImageFileSizeValid(String path, long minBytes, double maxBytes) throws IOException {
        long fileSize = getFileSize(path);
        boolean valid = fileSize >= minBytes && fileSize <= maxBytes;
        if (!valid) {
            Logging.info(LOG_TAG, String.format(Locale.getDefault(), "Picture file size %d outside limits.", fileSize));
        }
        return valid;
    }

    /**
     * EXIF values of the picture by EXIF tag name (only tags that are present). "GPSLatitude" and
     * "GPSLongitude" are not the raw rationals but signed decimal degrees with six decimals (e.g. "-33.868801"),
     * present only when the picture has a position. Never null; empty when there is no EXIF.
     *
     * @throws IOException when the file can't be read
     */
    public static Map<String, String> getPictureExif(String path) throws IOException {
        ExifInterface exif = new ExifInterface(toFilePath(path));

        Map<String, String> exifData = new LinkedHashMap<>();
        String[] tags = {
                ExifInterface.TAG_DATETIME,
                ExifInterface.TAG_DATETIME_ORIGINAL,
                ExifInterface.TAG_SUBSEC_TIME_ORIGINAL,
                ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL,
                ExifInterface.TAG_IMAGE_WIDTH,
                ExifInterface.TAG_IMAGE_LENGTH,
                ExifInterface.TAG_ORIENTATION
        };
        for (String tag : tags) {
            String value = exif.getAttribute(tag);
            if (StringUtils.isNotBlank(value)) {
                exifData.put(tag, value.trim());
            }
        }

        float[] latLong = new float[2];
        if (exif.getLatLong(latLong)) {
            exifData.put(ExifInterface.TAG_GPS_LATITUDE, String.format(Locale.US, "%.6f", latLong[0]));
            exifData.put(ExifInterface.TAG_GPS_LONGITUDE, String.format(Locale.US, "%.6f", latLong[1]));
        }

        return exifData;
    }

    /**
     * A stable identifier of the picture file: the SHA-1 (40 hex characters) of its EXIF date
     * and time (with sub-seconds), camera make and model, pixel dimensions, file size and a CRC32
     * of the first 64 KiB of the file. The same file gives the same identifier every time, also
     * when it has no EXIF (screenshots, edited copies): size and content then tell pictures apart.
     * Used as the local primary key, sent as the image id at upload and compared with the ids the
     * server returns.
     *
     * @throws IOException when the file doesn't exist or can't be read
     */
    public static String createIdentifierFromExif(String path) throws IOException {
        String filePath = toFilePath(path);
        File file = new File(filePath);
        if (!file.isFile()) {
            throw new FileNotFoundException("Picture not found: " + path);
        }

        Map<String, String> exifData = getPictureExif(filePath);

        String dateTime = exifData.get(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (StringUtils.isBlank(dateTime)) {
            dateTime = exifData.get(ExifInterface.TAG_DATETIME);
        }

        // Dimensions come from the decoder, which also knows pictures without EXIF sizes.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(filePath, options);

        String source = StringUtils.defaultString(dateTime) + "|"
                + StringUtils.defaultString(exifData.get(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL)) + "|"
                + StringUtils.defaultString(exifData.get(ExifInterface.TAG_MAKE)) + "|"
                + StringUtils.defaultString(exifData.get(ExifInterface.TAG_MODEL)) + "|"
                + options.outWidth + "x" + options.outHeight + "|"
                + file.length() + "|"
                + Long.toHexString(getContentChecksum(file));

        return sha1Hex(source);
    }

    //--------------------------------------------------
    //                  HELPERS
    //--------------------------------------------------

    /**
     * Accepts plain paths and "file://" URIs (as the image loader uses them).
     */
    private static String toFilePath(String path) {
        if (StringUtils.startsWithIgnoreCase(path, "file://")) {
            return android.net.Uri.parse(path).getPath();
        }
        return path;
    }

    /**
     * BitmapFactory.decodeFile, reading through a plain FileInputStream (closed here). Returns
     * null when the file can't be opened or decoded, like decodeFile.
     */
    private static Bitmap decodeFile(String filePath, BitmapFactory.Options options) {
        try (InputStream inputStream = new FileInputStream(filePath)) {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            Logging.error(LOG_TAG, "Reading the picture failed: " + filePath, e);
            return null;
        }
    }

    private static byte[] downloadBytes(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
        connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + address);
            }
            try (InputStream inputStream = connection.getInputStream()) {
                return Okio.buffer(Okio.source(inputStream)).readByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not a picture.");
        }

        // ExifInterface reads streams from API 24; older versions show the picture as stored.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException | RuntimeException e) {
                Logging.info(LOG_TAG, "No EXIF orientation in downloaded picture.");
            }
        }

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight,
                reqWidth, reqHeight, orientation);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            throw new IOException("Decoding the picture failed.");
        }
        return applyOrientation(bitmap, orientation);
    }

    private static int readOrientation(String filePath) {
        try {
            return new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException | RuntimeException e) {
            Logging.info(LOG_TAG, "No EXIF orientation: " + filePath);
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    private static boolean isSwappingSides(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * Largest power of two that keeps the (upright) picture at least reqWidth x reqHeight.
     */
    private static int calculateInSampleSize(int rawWidth, int rawHeight, int reqWidth, int reqHeight,
                                             int orientation) {
        // The requested size is for the upright picture; the decoder works on the stored one.
        int width = isSwappingSides(orientation) ? rawHeight : rawWidth;
        int height = isSwappingSides(orientation) ? rawWidth : rawHeight;

        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }

        while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }

        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static long getContentChecksum(File file) throws IOException {
        CRC32 crc32 = new CRC32();
        byte[] buffer = new byte[8192];
        int remaining = IDENTIFIER_CONTENT_BYTES;

        try (InputStream inputStream = new FileInputStream(file)) {
            int read;
            while (remaining > 0 && (read = inputStream.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                crc32.update(buffer, 0, read);
                remaining -= read;
            }
        }
        return crc32.getValue();
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1.
            throw new IllegalStateException(e);
        }
    }
}

package com.lorlezo.iSnap2.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * FileUtils - turns the URIs of pictures into file paths
 */
public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    /** Meta-data key of a FileProvider's paths file (androidx.core FileProvider). */
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    private FileUtils() {
    }

    /**
     * The file path behind a picture URI:
     * <ul>
     * <li>file:// URIs and plain paths (no scheme): their path;</li>
     * <li>content:// URIs of this app's FileProvider ("&lt;package&gt;.provider"): the file they
     * were made from, found through the provider's paths file (e.g. the camera capture files in
     * getExternalFilesDir(Pictures));</li>
     * <li>other content:// URIs (MediaStore "media" and providers that offer it): the DATA
     * column;</li>
     * <li>http(s) URIs: the address itself, which callers refuse as an external file.</li>
     * </ul>
     *
     * @return the path, or null when the URI can't be mapped to a file
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();

        if (StringUtils.isBlank(scheme) || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }

        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return uri.toString();
        }

        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            String ownProviderAuthority = context.getApplicationContext().getPackageName() + ".provider";
            if (ownProviderAuthority.equals(uri.getAuthority())) {
                return getPathFromOwnFileProvider(context, uri);
            }

            return getDataColumn(context, uri);
        }

        Logging.error(LOG_TAG, "Unsupported URI: " + uri);
        return null;
    }

    /**
     * Reads MediaStore's DATA column (the file path) of the row the URI points at.
     */
    private static String getDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};

        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (columnIndex >= 0) {
                    return cursor.getString(columnIndex);
                }
            }
        } catch (RuntimeException e) {
            // Providers without a DATA column throw IllegalArgumentException here.
            Logging.error(LOG_TAG, "Querying the file path failed for " + uri, e);
        }

        return null;
    }

    /**
     * A FileProvider URI is content://authority/&lt;name&gt;/&lt;path below that root&gt;, where name
     * is one entry of the provider's paths file. That entry gives the directory back.
     */
    private static String getPathFromOwnFileProvider(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return null;
        }

        String rootName = segments.get(0);
        String relativePath = TextUtils.join("/", segments.subList(1, segments.size()));

        PackageManager packageManager = context.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(uri.getAuthority(),
                PackageManager.GET_META_DATA);
        if (providerInfo == null) {
            Logging.error(LOG_TAG, "No provider for " + uri.getAuthority());
            return null;
        }

        try (XmlResourceParser parser = providerInfo.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS)) {
            if (parser == null) {
                return null;
            }

            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }

                if (!rootName.equals(parser.getAttributeValue(null, "name"))) {
                    continue;
                }

                File root = getFileProviderRoot(context, parser.getName());
                if (root == null) {
                    return null;
                }

                String path = parser.getAttributeValue(null, "path");
                File directory = StringUtils.isBlank(path) ? root : new File(root, path);
                File file = new File(directory, relativePath);

                // Like FileProvider itself, refuse paths that climb out of the root ("..").
                if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath())) {
                    Logging.error(LOG_TAG, "Path outside the provider root: " + uri);
                    return null;
                }
                return file.getAbsolutePath();
            }
        } catch (IOException | XmlPullParserException e) {
            Logging.error(LOG_TAG, "Reading the file provider paths failed.", e);
        }

        return null;
    }

    /**
     * The directory of a FileProvider paths element, by its tag name.
     */
    private static File getFileProviderRoot(Context context, String tagName) {
        switch (tagName) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
                return externalFilesDirs.length > 0 ? externalFilesDirs[0] : null;
            case "external-cache-path":
                File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
                return externalCacheDirs.length > 0 ? externalCacheDirs[0] : null;
            case "external-media-path":
                File[] externalMediaDirs = context.getExternalMediaDirs();
                return externalMediaDirs.length > 0 ? externalMediaDirs[0] : null;
            default:
                return null;
        }
    }
}

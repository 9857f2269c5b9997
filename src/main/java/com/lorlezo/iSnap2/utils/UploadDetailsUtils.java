/*
 * Provides helpers for the picture upload screens: face detection, screen size lookup, a blurred
 * background, skipping a pending picture, validating its details, and guessing a category from
 * keywords. The category path runs from getImageCategoryFromKeywords through
 * getCategoriesWithWords, which loads eleven word lists from string arrays. The four-argument
 * getCategoriesRanking then drops categories not allowed with people and scores the rest with
 * categorizeWords. The highest positive score wins; otherwise CATEGORY_DEFAULT is returned. Each
 * category lookup rebuilds its maps from resources, so no state is shared between calls.
 */
package com.lorlezo.iSnap2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.events.PicturesBatchProcessEvent;
import com.lorlezo.iSnap2.models.app.ScreenSizeModel;
import com.squareup.otto.Bus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to hold utility static methods for upload fragment
 */
public class UploadDetailsUtils {
    private static final String LOG_TAG = "UploadDetailsUtils";
    /**
     * Returned by getImageCategoryFromKeywords when no category scores above zero or there are no
     * keywords.
     */
    public static final String CATEGORY_DEFAULT = "Latest images";

    private UploadDetailsUtils() {}

    public static boolean detectFacesInPhoto(Context context, Bitmap source) {
        // A new detector is built for every call and released before returning.
        FaceDetector detector = new FaceDetector.Builder(context).setTrackingEnabled(false)
                .setMode(FaceDetector.ACCURATE_MODE).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();

        boolean result = false;

        // A detector that is not operational yields false, the same as a picture with no faces.
        if (!detector.isOperational()) {
            result = false;
        } else {
            Frame frame = new Frame.Builder().setBitmap(source).build();
            SparseArray<Face> faces = detector.detect(frame);

            if (faces.size() > 0) {
                result = true;
            }
        }

        // The detector is released on both paths, so none outlives the call.
        detector.release();

        return result;
    }

    public static ScreenSizeModel getScreenSizes(Context context) {

        // Check display size
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        // Without a window manager the metrics stay zero, so the model reports a 0 by 0 screen.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }

        ScreenSizeModel screenSizes = new ScreenSizeModel();
        screenSizes.setWidth(metrics.widthPixels);
        screenSizes.setHeight(metrics.heightPixels);

        return screenSizes;
    }

    public static void setBackgroundImage(Context context, ImageView backgroundImageView, Bitmap
            originalBitmap) {
        // Blur image for background
        Bitmap backgroundBitmap;
        // Devices above Jelly Bean blur through BitmapUtils.blur; older ones use
        // BitmapBlur.fastblur with its own arguments.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            backgroundBitmap = BitmapUtils.blur(context, originalBitmap, .4f, 5.5f);
        } else {
            backgroundBitmap = BitmapBlur.fastblur(originalBitmap, .4f, 5);
        }

        backgroundImageView.setImageBitmap(backgroundBitmap);
    }

    public static void skipImage(DatabaseHandler databaseHandler, Bus bus, FragmentManager fragmentManager, String path) {
        // The record is deleted before the event is posted, so anything reacting to the event and
        // reading the database no longer finds this picture.
        databaseHandler.deletePictureToUploadModelByPath(path);

        // A null fragment manager skips navigation, but the picture is still deleted and the event
        // still sent.
        if (fragmentManager != null) {
            fragmentManager.popBackStack();
        }

        bus.post(new PicturesBatchProcessEvent(true));
        Logging.debug(LOG_TAG, "Skipped picture " + path);
    }

    public static boolean validatePictureAndShowToasts(Context context, PictureToUploadModel picture,
                                                       boolean toastValidationInfo) {

        // A null description counts as empty and surrounding spaces are ignored: "  nice sunset  "
        // trims to 11 characters and fails the 15-character minimum.
        if (StringUtils.trimToEmpty(picture.getDescription()).length() < 15) {
            if (toastValidationInfo) {
                Toast.makeText(context, R.string.toast_picture_missing_details, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        List<String> keyWords = picture.getKeyWords();

        // At least three keywords are needed. Only the first failing check shows a toast, and all
        // toasts are suppressed when toastValidationInfo is false.
        if (keyWords == null || keyWords.size() < 3) {
            if (toastValidationInfo) {
                Toast.makeText(context, R.string.toast_picture_missing_keywords, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        if (toastValidationInfo) {
            Toast.makeText(context, R.string.toast_picture_upload_started, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    //region Category from keywords stuff
    private static Map<String, List<String>> getCategoriesWithWords(Context context) {
        Map<String, List<String>> categories = new HashMap<>();

        categories.put("Abstract", getCategoryAsList(context, R.array.image_category_abstract));
        categories.put("Animals", getCategoryAsList(context, R.array.image_category_animals));
        categories.put("Architecture", getCategoryAsList(context, R.array.image_category_architecture));
        categories.put("Business & Finance", getCategoryAsList(context, R.array.image_category_business_and_finance));
        categories.put("Food & Drink", getCategoryAsList(context, R.array.image_category_food_and_drink));
        categories.put("Health & Beauty", getCategoryAsList(context, R.array.image_category_health_and_beauty));
        categories.put("Landscapes", getCategoryAsList(context, R.array.image_category_landscapes));
        categories.put("People & Lifestyle", getCategoryAsList(context, R.array.image_category_people_and_lifestyle));
        categories.put("Nature", getCategoryAsList(context, R.array.image_category_nature));
        categories.put("Science & Medicine", getCategoryAsList(context, R.array.image_category_science_and_medicine));
        categories.put("Travel & Landmarks", getCategoryAsList(context, R.array.image_category_travel_and_landmarks));

        return categories;
    }

    public static List<String> getCategoryAsList(Context context, int resId) {
        // Arrays.asList gives a fixed-size list backed by the resource array.
        return Arrays.asList(context.getResources().getStringArray(resId));
    }

    private static Map<String, Integer> getCategoriesRanking(Context context) {
        String[] ranking = context.getResources().getStringArray(R.array.image_category_ranking);
        Map<String, Integer> rankingMap = new HashMap<>();

        // Seeds each category named in the ranking array with zero; categorizeWords may add keys
        // not listed here.
        for (String category : ranking) {
            rankingMap.put(category, 0);
        }

        return rankingMap;
    }

    public static String getImageCategoryFromKeywords(Context context, List<String> keywords, boolean potentialHasPeople) {
        Map<String, List<String>> categories = getCategoriesWithWords(context);
        String category = CATEGORY_DEFAULT;

        // A null or empty keyword list skips scoring and keeps the default category.
        if (categories != null && !categories.isEmpty() && keywords != null && !keywords.isEmpty()) {
            Map<String, Integer> ranking = getCategoriesRanking(context, keywords, potentialHasPeople, categories);

            int points = 0;

            for (Map.Entry<String, Integer> rankingEntry : ranking.entrySet()) {
                // Only a strictly greater score replaces the current choice, so a tie goes to
                // whichever category the HashMap iterates first, and all-zero scores keep the
                // default.
                if (rankingEntry.getValue() != null && rankingEntry.getValue() > points) {
                    points = rankingEntry.getValue();
                    category = rankingEntry.getKey();
                }
            }
        }

        return category;
    }

    private static Map<String, Integer> getCategoriesRanking(Context context, List<String> keywords,
                                                             boolean potentialHasPeople, Map<String,
                    List<String>> categories) {

        if (potentialHasPeople) {
            // Names in this array must equal the map keys exactly, such as "Animals", or nothing
            // is removed; the removal only touches the map built for this call.
            List<String> remove = getCategoryAsList(context, R.array.image_category_not_allowed_with_people);

            for (String item : remove) {
                categories.remove(item);
            }
        }

        Map<String, Integer> ranking = getCategoriesRanking(context);

        for (Map.Entry<String, List<String>> categoryEntry : categories.entrySet()) {
            categorizeWords(keywords, ranking, categoryEntry);
        }

        return ranking;
    }

    private static void categorizeWords(List<String> keywords, Map<String, Integer>
            ranking, Map.Entry<String, List<String>> categoryEntry) {
        String key = categoryEntry.getKey();
        List<String> categoryWords = categoryEntry.getValue();

        for (String categoryWord : categoryWords) {
            for (String keyword : keywords) {
                // A hit means the category word starts with the keyword, ignoring case, and each
                // matching word-keyword pair adds one point: keywords dog and park against the
                // words dog, dogs and cat give the category 2. An empty keyword matches every
                // word.
                if (StringUtils.startsWithIgnoreCase(categoryWord, keyword)) {
                    Integer previousValue = ranking.get(key);
                    if (previousValue == null) {
                        previousValue = 0;
                    }

                    ranking.put(key, previousValue + 1);
                }
            }
        }
    }
    //endregion

}

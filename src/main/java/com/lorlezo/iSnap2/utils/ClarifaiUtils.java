package com.lorlezo.iSnap2.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lorlezo.iSnap2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import clarifai2.api.ClarifaiBuilder;
import clarifai2.api.ClarifaiClient;
import clarifai2.api.request.ClarifaiRequest;
import clarifai2.dto.input.ClarifaiInput;
import clarifai2.dto.model.output.ClarifaiOutput;
import clarifai2.dto.prediction.Concept;

import org.apache.commons.lang3.StringUtils;

/**
 * ClarifaiUtils - keyword suggestions for a picture from Clarifai's general model
 */
public class ClarifaiUtils {
    private static final String LOG_TAG = "ClarifaiUtils";

    private static final int JPEG_QUALITY = 90;

    private ClarifaiUtils() {
    }

    /**
     * A Clarifai client for the key and base URL in the settings (R.string.clarifai_api_key,
     * R.string.clarifai_base_url). Building it sends nothing.
     */
    public static ClarifaiClient getClient(Context context) {
        return new ClarifaiBuilder(context.getString(R.string.clarifai_api_key))
                .baseURL(context.getString(R.string.clarifai_base_url))
                .buildSync();
    }

    /**
     * Asks Clarifai's general model for the concepts in the picture. The listener is called once,
     * on the main thread, with the concept names (best first; empty when Clarifai found none) or
     * with null when the request failed: unsuccessful answer, network error, no client or no
     * picture. Nothing is delivered if the activity has finished by then.
     */
    public static void getKeyWordsFromImageByClarifai(ClarifaiClient client, Activity activity, Bitmap picture,
                                                      OnKeyWordsResultListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        final ResultDelivery delivery = keyWords -> mainHandler.post(() -> {
            if (activity != null && (activity.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))) {
                Logging.info(LOG_TAG, "Activity closed, keywords dropped.");
                return;
            }
            listener.onResult(keyWords);
        });

        if (client == null || picture == null) {
            Logging.error(LOG_TAG, "No Clarifai client or no picture.");
            delivery.deliver(null);
            return;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        byte[] jpegBytes = outputStream.toByteArray();

        try {
            client.getDefaultModels().generalModel().predict()
                    .withInputs(ClarifaiInput.forImage(jpegBytes))
                    .executeAsync(new ClarifaiRequest.Callback<List<ClarifaiOutput<Concept>>>() {
                        @Override
                        public void onClarifaiResponseSuccess(List<ClarifaiOutput<Concept>> outputs) {
                            List<String> keyWords = getConceptNames(outputs);
                            Logging.info(LOG_TAG, String.format(Locale.getDefault(),
                                    "Clarifai found %d keywords.", keyWords.size()));
                            delivery.deliver(keyWords);
                        }

                        @Override
                        public void onClarifaiResponseUnsuccessful(int errorCode) {
                            Logging.error(LOG_TAG, "Clarifai request unsuccessful, code " + errorCode);
                            delivery.deliver(null);
                        }

                        @Override
                        public void onClarifaiResponseNetworkError(IOException e) {
                            Logging.error(LOG_TAG, "Clarifai network error.", e);
                            delivery.deliver(null);
                        }
                    });
        } catch (RuntimeException e) {
            Logging.error(LOG_TAG, "Starting the Clarifai request failed.", e);
            delivery.deliver(null);
        }
    }

    private static List<String> getConceptNames(List<ClarifaiOutput<Concept>> outputs) {
        List<String> keyWords = new ArrayList<>();
        if (outputs == null) {
            return keyWords;
        }

        // One input was sent, so there is one output; its data are the concepts.
        for (ClarifaiOutput<Concept> output : outputs) {
            if (output == null || output.data() == null) {
                continue;
            }
            for (Concept concept : output.data()) {
                if (concept != null && StringUtils.isNotBlank(concept.name())) {
                    keyWords.add(concept.name());
                }
            }
        }
        return keyWords;
    }

    private interface ResultDelivery {
        void deliver(List<String> keyWords);
    }

    /**
     * The keywords of {@link #getKeyWordsFromImageByClarifai}; null means the request failed.
     */
    public interface OnKeyWordsResultListener {
        void onResult(List<String> keyWords);
    }
}

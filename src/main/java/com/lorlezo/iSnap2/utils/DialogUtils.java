package com.lorlezo.iSnap2.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.lorlezo.iSnap2.R;

import org.apache.commons.lang3.StringUtils;

/**
 * DialogUtils - the app's simple message, question and permission dialogs. Every method may be
 * called from any thread: off the main thread the dialog is posted to the activity's UI thread.
 * Nothing is shown for an activity that is finishing or destroyed.
 */
public class DialogUtils {
    private static final String LOG_TAG = "DialogUtils";

    private DialogUtils() {
    }

    /**
     * A message with an OK button. A blank title shows no title.
     */
    public static void showMessageDialog(Activity activity, String title, String message) {
        showMessageDialog(activity, title, message, null);
    }

    /**
     * A message with an OK button; onClosed runs once when the dialog is closed, by OK or by
     * back / tapping outside. A blank title shows no title.
     */
    public static void showMessageDialog(Activity activity, String title, String message, DialogCallback onClosed) {
        runOnUiThread(activity, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            if (StringUtils.isNotBlank(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> dialog.dismiss());
            if (onClosed != null) {
                builder.setOnDismissListener(dialog -> onClosed.onAction());
            }

            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * A yes / no question. Yes calls onPositiveButton; No, back or tapping outside call
     * onNegativeButton.
     */
    public static void showMessageDialog(Activity activity, String message, DialogInteractionListener listener) {
        runOnUiThread(activity, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositiveButton();
                }
            });
            builder.setNegativeButton(R.string.dialog_button_no, (dialog, which) -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onNegativeButton();
                }
            });
            builder.setOnCancelListener(dialog -> {
                if (listener != null) {
                    listener.onNegativeButton();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Asks whether to close the app; Yes finishes the activity.
     */
    public static void showCloseAppDialog(Activity activity) {
        runOnUiThread(activity, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dialog_message_close_app);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> {
                dialog.dismiss();
                activity.finish();
            });
            builder.setNegativeButton(R.string.dialog_button_no, (dialog, which) -> dialog.dismiss());

            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Tells the user that permissions were refused.
     * <ul>
     * <li>offerSettings false: Retry runs retry (which asks for the permissions again), Cancel
     * closes;</li>
     * <li>offerSettings true (the user chose "don't ask again", so a new request would not show):
     * Settings opens this app's page in the system settings, Cancel closes.</li>
     * </ul>
     */
    public static void showPermissionsNotGrantedDialog(Activity activity, String message, boolean offerSettings,
                                                       DialogCallback retry) {
        runOnUiThread(activity, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.setCancelable(true);

            if (offerSettings) {
                builder.setPositiveButton(R.string.dialog_button_settings, (dialog, which) -> {
                    dialog.dismiss();
                    openAppSettings(activity);
                });
            } else {
                builder.setPositiveButton(R.string.dialog_button_retry, (dialog, which) -> {
                    dialog.dismiss();
                    if (retry != null) {
                        retry.onAction();
                    }
                });
            }
            builder.setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> dialog.dismiss());

            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logging.error(LOG_TAG, "No settings app.", e);
        }
    }

    /**
     * Runs the dialog code on the activity's UI thread (right away when already there), unless the
     * activity is gone.
     */
    private static void runOnUiThread(Activity activity, Runnable showDialog) {
        if (activity == null) {
            Logging.error(LOG_TAG, "No activity for the dialog.");
            return;
        }

        Runnable guarded = () -> {
            if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                Logging.info(LOG_TAG, "Activity is closing, dialog not shown.");
                return;
            }
            showDialog.run();
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            activity.runOnUiThread(guarded);
        }
    }

    /**
     * The answer to a yes / no question of {@link #showMessageDialog(Activity, String, DialogInteractionListener)}.
     */
    public interface DialogInteractionListener {
        void onPositiveButton();

        void onNegativeButton();
    }

    /**
     * A dialog action without arguments: closing a message, retrying a permission request.
     */
    public interface DialogCallback {
        void onAction();
    }
}

/*
 * Static helpers for views: showing and hiding the soft keyboard, wiring a view tree so touches
 * outside text fields hide it, toggling a window layout flag, switching off autofill, pairing a
 * button's background with its enabled state, sizing a ListView to its rows, and reading EditText
 * text. The methods share no state; each works only on the view, window or context it is given.
 */
package com.lorlezo.iSnap2.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {

    /**
     * Does nothing if the view is not attached to a window, since the token is null then;
     * otherwise the hide runs 50 ms later on the view's message queue and uses the token as it
     * stands at that moment.
     */
    public static void hideKeyboard(final Context context, final View view) {
        if (view.getWindowToken() != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    Logging.info("ViewUtils", "Hiding keyboard.");
                }
            }, 50);
        }
    }

    /**
     * Same shape as hideKeyboard with a 150 ms delay; SHOW_IMPLICIT marks the request as not
     * coming directly from the user, so the input method may decline to show the keyboard.
     */
    public static void showKeyboard(final Context context, final View view) {
        if (view.getWindowToken() != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null) {
                        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }

                    Logging.info("ViewUtils", "Showing keyboard.");
                }
            }, 150);
        }
    }

    /**
     * Unlike hideKeyboard, this runs at once, passes flag 0 and does not check whether the view is
     * attached.
     */
    private static void hideSoftKeyboard(View input) {
        InputMethodManager inputManager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Walks the tree depth first from the given view; every view that is not an EditText gets a
     * touch listener that hides the keyboard and returns false, so the touch still reaches the
     * view's normal handling. setOnTouchListener replaces any listener already set, so call this
     * before adding touch listeners of your own; views added after the call are not covered.
     */
    public static void setupKeyboardControl(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ViewUtils.hideSoftKeyboard(view);
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupKeyboardControl(innerView);
            }
        }
    }

    /**
     * FLAG_LAYOUT_NO_LIMITS lets the window lay out past the screen decorations; false clears only
     * that flag and leaves the other window flags as they are.
     */
    public static void setStatusBarTranslucent(Activity activity, boolean makeTranslucent){
        Window w = activity.getWindow();
        if (makeTranslucent) {
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public static void disableAutoFill(Activity activity) {
        // The check is an equality, so only API level 26 exactly excludes the decor view and all
        // its descendants from autofill; every other API level leaves the window unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            activity.getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * enabled and disable are drawable resource IDs; background and enabled state always change
     * together, so callers pass both IDs on every call.
     */
    public static void changeButtonState(Button button, int enabled, int disable, boolean isEnabled) {
        if (isEnabled) {
            button.setBackgroundResource(enabled);
            button.setEnabled(true);
        }
        else {
            button.setBackgroundResource(disable);
            button.setEnabled(false);
        }
    }

    /**
     * Sums the natural height of every row plus one divider between each pair of rows. Example: 3
     * rows of 40 px with a 2 px divider give 120 + 2 * 2 = 124. The height is applied only when
     * strictly below maxHeight; otherwise the layout params stay as they were.
     */
    public static void setListViewHeightBasedOnItems(ListView listView, int maxHeight) {

        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter nothing is measured and the list keeps its current height.
        if (listAdapter != null) {
            int countOfItems = listAdapter.getCount();
            int itemsHeight = 0;

            for (int i = 0; i < countOfItems; i++) {
                // Passing null as convertView makes the adapter build a fresh row for each
                // measurement instead of reusing one.
                View listItem = listAdapter.getView(i, null, listView);
                // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0 on both axes, so each
                // row reports its natural height without regard to the list's width.
                listItem.measure(0, 0);
                itemsHeight += listItem.getMeasuredHeight();
            }
            // Math.max keeps the divider term at 0 for an empty adapter: 0 rows give a height of
            // 0, which is applied whenever maxHeight is positive.
            int listHeight = itemsHeight + ((listView.getDividerHeight() * Math.max(0, countOfItems - 1)));

            if (listHeight < maxHeight) {
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = listHeight;
                listView.setLayoutParams(params);
                listView.requestLayout();
            }
        }
    }

    /**
     * A null Editable maps to "" so callers never receive null.
     */
    public static String getEditTextString(EditText editText) {
        Editable editable = editText.getText();
        if (editable == null) {
            return "";
        }
        return editable.toString();
    }

    /**
     * Same null handling as getEditTextString, then leading and trailing whitespace, as
     * String.trim defines it, is removed.
     */
    public static String getEditTextTrimmedString(EditText editText) {
        Editable editable = editText.getText();
        if (editable == null) {
            return "";
        }
        return editable.toString().trim();
    }

}

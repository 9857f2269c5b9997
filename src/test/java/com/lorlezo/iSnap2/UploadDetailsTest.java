package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Description with its counter, the category from the server and from the keywords, people and permission. */
@RunWith(RobolectricTestRunner.class)
public class UploadDetailsTest extends AppTestBase {

    @Test
    public void describesThePicture() throws Exception {
        MainActivity main = launchLoggedIn();
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        runStartedServices();
        waitUntil("the server's categories", () -> db.selectImageCategories().size() == 12);
        // Blue over green: the stand-in names its colours, so the keywords rank "Abstract" first.
        PictureToUploadModel picture = addPictureWithCamera(main, null, 0x3366CC, 0x33AA33);

        TextInputLayout input = main.findViewById(R.id.upload_details_text_input);
        EditText description = main.findViewById(R.id.upload_details_edit_description);
        Spinner categories = main.findViewById(R.id.upload_image_categories_spinner);
        Switch people = main.findViewById(R.id.upload_q1_switch);
        assertEquals("Description (15 to 100 characters)", input.getHint().toString());
        assertEquals(13, categories.getCount()); // the hint and the server's 12
        assertEquals("Abstract", categories.getSelectedItem().toString());
        // The face detector is not operational here and finds no face: no people, no permission question.
        assertFalse(people.isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.upload_q2_layout).getVisibility());

        type(main, R.id.upload_details_edit_description, "Blue sky over a green field");
        assertEquals("Description (27/100)", input.getHint().toString());
        // Pasting a long text keeps the first 100 characters.
        String pasted = StringUtils.repeat("and more grass ", 10);
        main.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", pasted));
        description.setSelection(description.length());
        description.onTextContextMenuItem(android.R.id.paste);
        idle();
        String kept = ("Blue sky over a green field" + pasted).substring(0, 100);
        assertEquals(kept, description.getText().toString());
        assertEquals("Description (100/100)", input.getHint().toString());

        // People in the picture: the permission question shows, and the categories not allowed with
        // people are greyed and refused; the automatic category moves off "Abstract".
        people.performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.upload_q2_layout).getVisibility());
        assertEquals("Latest images", categories.getSelectedItem().toString());
        int animals = indexOf(categories, "Animals");
        assertEquals(main.getColor(R.color.colorLightGrey), textColour(categories, animals));
        assertEquals(main.getColor(R.color.colorPureWhite), textColour(categories, indexOf(categories, "Travel & Landmarks")));
        categories.setSelection(animals);
        idle();
        assertEquals("Latest images", categories.getSelectedItem().toString());
        categories.setSelection(indexOf(categories, "Travel & Landmarks"));
        idle();

        // Back to the list: the picture's row holds what the screen showed.
        main.onBackPressed();
        idle();
        PictureToUploadModel row = db.selectPictureToUploadModel(picture.getFilePath());
        assertEquals(kept.trim(), row.getDescription());
        assertEquals("Travel & Landmarks", row.getImageCategoryName());
        assertTrue(row.isPeople());
        assertFalse(row.isPermission());
    }

    private static int indexOf(Spinner spinner, String category) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (category.equals(spinner.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError("no category " + category);
    }

    private static int textColour(Spinner spinner, int position) {
        SpinnerAdapter adapter = spinner.getAdapter();
        View row = adapter.getDropDownView(position, null, spinner);
        return ((TextView) row.findViewById(R.id.autocomplete_item_text)).getCurrentTextColor();
    }
}

package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The keyword suggestions of the picture, added, switched off and on, deleted, the maximum and the tick. */
@RunWith(RobolectricTestRunner.class)
public class KeywordsTest extends AppTestBase {

    @Test
    public void choosesKeywords() throws Exception {
        MainActivity main = launchLoggedIn();
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        // Blue over green: the Clarifai stand-in names what the picture's own pixels show.
        PictureToUploadModel picture = addPictureWithCamera(main, null, 0x3366CC, 0x33AA33);
        List<String> suggested = Arrays.asList("green", "blue", "sky", "cool", "square", "nature", "outdoors", "dark",
                "colorful");
        assertEquals(suggested, picture.getKeyWords());

        main.findViewById(R.id.upload_keywords_layout).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // A word added while the picture still loads is shown once the grid is built.
        addWord(main, "meadow");
        waitUntil("the keyword grid", () -> chip(main, "colorful") != null);
        chip(main, "meadow").findViewById(R.id.key_word_item_delete).performClick();
        TextView title = main.findViewById(R.id.upload_step2_title);
        assertEquals("Keywords: 9", title.getText().toString());
        assertNotNull("tick", title.getCompoundDrawables()[2]);
        assertFalse(title.getCompoundDrawables()[2].getBounds().isEmpty());

        // Switching words off below three drops the tick and asks for more.
        for (String word : suggested.subList(2, 9)) {
            chip(main, word).performClick();
        }
        idle();
        assertEquals("Keywords: add 1 more keywords.", title.getText().toString());
        assertNull(title.getCompoundDrawables()[2]);
        chip(main, "sky").findViewById(R.id.key_word_item_delete).performClick();
        assertNull(chip(main, "sky"));
        PictureToUploadModel row = db.selectPictureToUploadModel(picture.getFilePath());
        assertEquals(Arrays.asList("green", "blue"), row.getKeyWords());
        assertEquals(Arrays.asList("cool", "square", "nature", "outdoors", "dark", "colorful"), row.getKeyWordsSuggestions());

        // A word typed again (any case) is switched back on instead of added twice.
        addWord(main, "Nature");
        idle();
        assertEquals("Keywords: 3", title.getText().toString());
        assertNotNull("tick", title.getCompoundDrawables()[2]);
        assertTrue(chip(main, "nature").isActivated());

        // Up to 50 words are on; the 51st, typed or switched on, is refused with a toast.
        for (int i = 4; i <= 50; i++) {
            addWord(main, "word" + i);
        }
        addWord(main, "one too many");
        assertEquals("You can use at most 50 keywords.", ShadowToast.getTextOfLatestToast());
        assertNull(chip(main, "one too many"));
        ShadowToast.reset();
        chip(main, "cool").performClick();
        assertEquals("You can use at most 50 keywords.", ShadowToast.getTextOfLatestToast());
        assertFalse(chip(main, "cool").isActivated());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.done, 0));
        idle();
        assertEquals("Keywords: 50", ((TextView) main.findViewById(R.id.upload_keywords_label)).getText().toString());
        row = db.selectPictureToUploadModel(picture.getFilePath());
        assertEquals(50, row.getKeyWords().size());
        assertEquals(Arrays.asList("cool", "square", "outdoors", "dark", "colorful"), row.getKeyWordsSuggestions());
    }

    private static void addWord(MainActivity main, String word) {
        type(main, R.id.step2_edit_words, word);
        main.findViewById(R.id.upload_step2_add_keyword_button).performClick();
    }

    /** The clickable chip of the word in the keyword grid, or null. */
    private static View chip(MainActivity main, String word) {
        ViewGroup words = main.findViewById(R.id.step2_words_layout);
        if (words == null || words.getChildCount() == 0) {
            return null;
        }
        ViewGroup grid = (ViewGroup) words.getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.key_word_item_text);
            if (word.equals(text.getText().toString())) {
                return grid.getChildAt(i).findViewById(R.id.key_word_item_content);
            }
        }
        return null;
    }
}

/*
 * Tests the model-release step of the upload flow. openModelRelease waits for the categories, adds
 * a camera picture, types a description and turns on both question switches, which brings up
 * UploadModelReleaseFragment. The first test submits with empty fields, checks that the
 * required-field errors clear one field at a time, then submits and reads the upload back from the
 * server through newestServerPicture. The second test recreates MainActivity on the release
 * screen. It checks that submitting there returns to the details screen, and that the details
 * screen's own submit stores the signature in the local upload row.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.fragments.MainViewFragment;
import com.lorlezo.iSnap2.fragments.UploadDetailsFragment;
import com.lorlezo.iSnap2.fragments.UploadModelReleaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The model release of a picture with people who allowed it; empty fields are refused, then it is submitted. */
@RunWith(RobolectricTestRunner.class)
public class ModelReleaseTest extends AppTestBase {

    @Test
    public void signsTheModelReleaseAndSubmits() throws Exception {
        MainActivity main = launchLoggedIn();
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        PictureToUploadModel picture = openModelRelease(main);

        TextInputLayout name = main.findViewById(R.id.upload_model_release_name_input);
        TextInputLayout signature = main.findViewById(R.id.upload_model_release_signature_input);
        // With both fields empty, one submit sets an error on each TextInputLayout, not only on
        // the first.
        main.findViewById(R.id.upload_model_release_submit_button).performClick();
        idle();
        assertEquals("This field is required.", String.valueOf(name.getError()));
        assertEquals("This field is required.", String.valueOf(signature.getError()));
        type(main, R.id.upload_model_release_name_edit, "Ana Pop");
        main.findViewById(R.id.upload_model_release_submit_button).performClick();
        idle();
        // Filling the name clears its error on the next submit while the empty signature keeps its
        // own, so validation is per field.
        assertNull(name.getError());
        assertEquals("This field is required.", String.valueOf(signature.getError()));

        type(main, R.id.upload_model_release_signature_edit, "A. Pop");
        main.findViewById(R.id.upload_model_release_submit_button).performClick();
        idle();
        // Submitted: back on the list, and the upload goes to the server with the release.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof MainViewFragment);
        // Robolectric does not run started services by itself; running them performs the upload,
        // and the local row gets its apiId once the server has taken the picture.
        runStartedServices();
        waitUntil("the upload", () -> db.selectPictureToUploadModel(picture.getFilePath()).getApiId() != null);
        JsonObject uploaded = newestServerPicture(main);
        // Comparing apiId ties the newest server picture to this upload and not to one of the
        // pictures the server already had.
        assertEquals(db.selectPictureToUploadModel(picture.getFilePath()).getApiId(), uploaded.get("apiId").getAsString());
        assertEquals("Two friends on a sunny meadow", uploaded.get("content").getAsString());
        assertEquals("Ana Pop", uploaded.get("modelReleaseName").getAsString());
        assertEquals("A. Pop", uploaded.get("modelReleaseSignature").getAsString());
    }

    @Test
    public void aRecreatedReleaseScreenGoesBackToTheDetailsToSubmit() throws Exception {
        MainActivity main = launchLoggedIn();
        PictureToUploadModel picture = openModelRelease(main);
        MainActivity recreated = recreate(main);
        type(recreated, R.id.upload_model_release_name_edit, "Ana Pop");
        type(recreated, R.id.upload_model_release_signature_edit, "A. Pop");
        recreated.findViewById(R.id.upload_model_release_submit_button).performClick();
        idle();
        // After recreation the release screen goes back to UploadDetailsFragment instead of the
        // list, so the picture is submitted only by the details screen's button.
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof UploadDetailsFragment);
        recreated.findViewById(R.id.upload_submit_button).performClick();
        idle();
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof MainViewFragment);
        // Only the local row is checked; no services are run in this test, so nothing reaches the
        // server.
        assertEquals("A. Pop", DatabaseHandler.getInstance(recreated).selectPictureToUploadModel(picture.getFilePath())
                .getModelReleaseSignature());
    }

    /** A picture with people who allowed it: its details ask for the model release. */
    private static PictureToUploadModel openModelRelease(MainActivity main) throws Exception {
        DatabaseHandler db = DatabaseHandler.getInstance(main);
        runStartedServices();
        // Waiting for all twelve categories ensures the refresh service has stored them before the
        // picture is added.
        waitUntil("the server's categories", () -> db.selectImageCategories().size() == 12);
        PictureToUploadModel picture = addPictureWithCamera(main, null, 0xFFCC00, 0xFF8800);
        type(main, R.id.upload_details_edit_description, "Two friends on a sunny meadow");
        // Turning on the first and then the second switch is what brings up the release screen, as
        // the assertion below checks.
        main.findViewById(R.id.upload_q1_switch).performClick();
        idle();
        main.findViewById(R.id.upload_q2_switch).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_layout)
                instanceof UploadModelReleaseFragment);
        return picture;
    }

    /** The photographer's newest picture as the server's getImages call gives it. */
    private static JsonObject newestServerPicture(MainActivity main) throws Exception {
        // Builds a getImages query for photographer 101 with offset 0 and limit 1, so the images
        // array holds one picture, read at index 0; key and token come from the app's own
        // resources.
        Uri url = Uri.parse(main.getString(R.string.api_base_url)).buildUpon().path("/edd-api/getImages")
                .appendQueryParameter("photographer_id", "101").appendQueryParameter("offset", "0")
                .appendQueryParameter("limit", "1").appendQueryParameter("key", main.getString(R.string.api_key))
                .appendQueryParameter("token", main.getString(R.string.api_token)).build();
        // Try-with-resources closes the reader, and with it the connection's stream, after the
        // whole response is parsed.
        try (InputStreamReader reader = new InputStreamReader(new URL(url.toString()).openStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("images").get(0).getAsJsonObject();
        }
    }
}

package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.fragments.UploadDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The camera-time position (LocationUtils) saved on the picture and shown as an address, and the
 * place search of the map screen. The map (Google Maps SDK) never becomes ready here, so choosing a
 * place and the current-location button stop where the code waits for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.DeviceGeocoder.class)
public class LocationTest extends AppTestBase {

    private static final String EIFFEL_TOWER = "Eiffel Tower, Avenue Anatole France, Paris, France";
    private static final String ADDRESS = "5 Avenue Anatole France, 75007 Paris, France";

    /**
     * The device's geocoder: Robolectric's ShadowGeocoder keeps its answer per Geocoder object, and the
     * app makes its own, so this one answers every Geocoder with the address of one known point.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> addresses = new ArrayList<>();
            if (Math.abs(latitude - 48.8584) < 0.001 && Math.abs(longitude - 2.2945) < 0.001) {
                Address address = new Address(Locale.FRANCE);
                address.setAddressLine(0, ADDRESS);
                addresses.add(address);
            }
            return addresses;
        }
    }

    @Test
    public void setsThePictureLocation() throws Exception {
        MainActivity main = launchLoggedIn();
        Location fix = new Location("gps");
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        PictureToUploadModel picture = addPictureWithCamera(main, fix, 0x3366CC, 0x33AA33);
        assertEquals("48.8584", picture.getLatitude());
        assertEquals("2.2945", picture.getLongitude());
        assertEquals("Location: " + ADDRESS, ((TextView) main.findViewById(R.id.upload_map_label)).getText().toString());

        main.findViewById(R.id.upload_map_layout).performClick();
        idle();
        // The device's window manager shows the screen's window and gives it the focus; the dropdown
        // needs both (Robolectric does neither).
        ViewRootImpl window = main.getWindow().getDecorView().getViewRootImpl();
        window.dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        idle();
        AutoCompleteTextView search = main.findViewById(R.id.upload_map_search_location);
        search.requestFocus();
        search.setText("Eiff");
        waitUntil("the place dropdown", search::isPopupShowing);
        ListAdapter places = search.getAdapter();
        assertEquals(1, places.getCount());
        assertEquals(EIFFEL_TOWER, places.getItem(0));
        TextView place = places.getView(0, null, (ViewGroup) search.getParent()).findViewById(R.id.autocomplete_item_text);
        assertEquals(EIFFEL_TOWER, place.getText().toString());
        place.performClick();
        idle();
        assertFalse(search.isPopupShowing());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.done, 0));
        idle();
        assertEquals("Location: " + ADDRESS, ((TextView) main.findViewById(R.id.upload_map_label)).getText().toString());
        PictureToUploadModel row = DatabaseHandler.getInstance(main).selectPictureToUploadModel(picture.getFilePath());
        assertEquals("48.8584", row.getLatitude());
        assertEquals("2.2945", row.getLongitude());

        // Rotated on the details screen: the closed map left nothing behind to restore.
        MainActivity recreated = recreate(main);
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.container_layout) instanceof UploadDetailsFragment);
    }
}

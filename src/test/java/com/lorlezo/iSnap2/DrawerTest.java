/*
 * Exercises MainActivity's navigation drawer and toolbar: each test logs in, taps drawer entries
 * through the base class, and inspects the intent or fragment that follows. The FAQ and legal
 * entries leave the app with ACTION_VIEW, and help goes out through an e-mail chooser. Earnings
 * and My account replace the fragment in container_layout, and the toolbar's Done item returns to
 * MainViewFragment. Back on the main view asks before closing the app, and confirming finishes the
 * activity.
 */
package com.lorlezo.iSnap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.lorlezo.iSnap2.activities.MainActivity;
import com.lorlezo.iSnap2.fragments.AccountEditFragment;
import com.lorlezo.iSnap2.fragments.EarningsFragment;
import com.lorlezo.iSnap2.fragments.MainViewFragment;
import com.lorlezo.iSnap2.utils.EnumTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** FAQ and legal links, help e-mail, moving around: the drawer, the Done menus and back. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {

    @Test
    public void faqAndLegalOpenTheBrowser() throws Exception {
        MainActivity main = launchLoggedIn();

        tapDrawerItem(main, R.string.menu_item_faq);
        // getNextStartedActivity removes the intent it returns, so the legal tap below reads its
        // own intent, not the FAQ's.
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        // The expected URI is parsed from the same string resource the app uses, so the link can
        // change in resources alone.
        assertEquals(Uri.parse(main.getString(R.string.menu_item_faq_link)), faq.getData());

        tapDrawerItem(main, R.string.menu_item_legal);
        Intent legal = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals(Uri.parse(main.getString(R.string.menu_item_legal_link)), legal.getData());
    }

    @Test
    public void helpOpensTheEmailChooser() throws Exception {
        MainActivity main = launchLoggedIn();

        tapDrawerItem(main, R.string.menu_item_help);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Help opens a chooser; the mail intent itself travels inside it as EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send e-mail with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@isnap2-store.example", email.getData().getSchemeSpecificPart());
        assertEquals("iSnap2 help and feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void drawerItemsDoneMenusAndBack() throws Exception {
        MainActivity main = launchLoggedIn();

        openDrawer(main);
        ListView list = main.findViewById(R.id.nav_list_view);
        List<String> expected = new ArrayList<>();
        // Expected labels follow the enum's declaration order, so the drawer must list every
        // MenuItemType, in that order, and nothing else.
        for (EnumTypes.MenuItemType type : EnumTypes.MenuItemType.values()) {
            expected.add(main.getString(type.getNameRes()));
        }
        List<String> shown = new ArrayList<>();
        // Only laid-out children are read, so this comparison holds while the whole list fits on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.navigation_drawer_item_text)).getText().toString());
        }
        assertEquals(expected, shown);
        assertEquals("Ver. 1.0 (Build 1)", ((TextView) main.findViewById(R.id.nav_version_text)).getText().toString());

        // Each entry and its Done round trip must swap the container's fragment, checked right
        // after the idle in tapDone.
        tapDrawerItem(main, R.string.menu_item_earnings);
        assertTrue(shownFragment(main) instanceof EarningsFragment);
        tapDone(main);
        assertTrue(shownFragment(main) instanceof MainViewFragment);

        tapDrawerItem(main, R.string.menu_item_my_account);
        assertTrue(shownFragment(main) instanceof AccountEditFragment);
        tapDone(main);
        assertTrue(shownFragment(main) instanceof MainViewFragment);

        // Going from Earnings straight to My gallery, without Done, must also land on
        // MainViewFragment.
        tapDrawerItem(main, R.string.menu_item_earnings);
        tapDrawerItem(main, R.string.menu_item_my_gallery);
        assertTrue(shownFragment(main) instanceof MainViewFragment);

        // On the main view, back does not pop anything; it asks whether to close the app.
        main.onBackPressed();
        AlertDialog closeApp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to close the app?", shadowOf(closeApp).getMessage().toString());
        closeApp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    private static Fragment shownFragment(MainActivity main) {
        // container_layout holds the screen fragment currently shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.container_layout);
    }

    /** Taps the toolbar's Done item. */
    private static void tapDone(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem done = toolbar.getMenu().findItem(R.id.done);
        // The title is checked first, so a renamed item fails here and a missing one fails on the
        // null.
        assertEquals("Done", done.getTitle().toString());
        // performIdentifierAction sends the item to the activity as a tap would; the idle then
        // lets the fragment transaction run.
        toolbar.getMenu().performIdentifierAction(R.id.done, 0);
        idle();
    }

}

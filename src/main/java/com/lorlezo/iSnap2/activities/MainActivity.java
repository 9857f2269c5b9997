package com.lorlezo.iSnap2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.lorlezo.iSnap2.R;
import com.lorlezo.iSnap2.database.DatabaseHandler;
import com.lorlezo.iSnap2.database.models.PictureToUploadModel;
import com.lorlezo.iSnap2.events.DownloadPicturesEvent;
import com.lorlezo.iSnap2.events.PictureSelectedEvent;
import com.lorlezo.iSnap2.events.PicturesBatchProcessEvent;
import com.lorlezo.iSnap2.events.PicturesSelectedEvent;
import com.lorlezo.iSnap2.events.RefreshPicturesEvent;
import com.lorlezo.iSnap2.events.UpdatePictureProgressEvent;
import com.lorlezo.iSnap2.fragments.AccountEditFragment;
import com.lorlezo.iSnap2.fragments.EarningsFragment;
import com.lorlezo.iSnap2.fragments.MainViewFragment;
import com.lorlezo.iSnap2.fragments.UploadDetailsFragment;
import com.lorlezo.iSnap2.fragments.UploadMapFragment;
import com.lorlezo.iSnap2.interfaces.BusProvider;
import com.lorlezo.iSnap2.interfaces.OnFragmentClosedListener;
import com.lorlezo.iSnap2.interfaces.OnSelectPictureListener;
import com.lorlezo.iSnap2.interfaces.UploadValidationsListener;
import com.lorlezo.iSnap2.models.api.LocationModel;
import com.lorlezo.iSnap2.models.app.MenuItemModel;
import com.lorlezo.iSnap2.services.UpdateDataService;
import com.lorlezo.iSnap2.services.UploadService;
import com.lorlezo.iSnap2.utils.BitmapUtils;
import com.lorlezo.iSnap2.utils.DialogUtils;
import com.lorlezo.iSnap2.utils.EnumTypes;
import com.lorlezo.iSnap2.utils.LocationUtils;
import com.lorlezo.iSnap2.utils.Logging;
import com.lorlezo.iSnap2.utils.NetworkUtils;
import com.lorlezo.iSnap2.utils.SelectPictureUtils;
import com.lorlezo.iSnap2.utils.SharedPrefsManager;
import com.lorlezo.iSnap2.utils.UploadDetailsUtils;
import com.lorlezo.iSnap2.utils.ViewUtils;
import com.lorlezo.iSnap2.utils.adapters.NavigationDrawerListViewAdapter;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Main activity that holds the main fragment to display.
 */
public class MainActivity extends AppCompatActivity implements OnSelectPictureListener, UploadValidationsListener,
        UploadMapFragment.OnLocationPermissionsRequest, OnFragmentClosedListener {

    /**
     * Log tag for the general messages of this activity.
     */
    private static final String LOG_TAG = "MainActivity";

    /**
     * Log tag for the selected image related messages.
     */
    private static final String LOG_TAG_SELECT_IMAGE = "SelectedImage";

    /**
     * Log tag for the uploading and it's results related messages.
     */
    private static final String LOG_TAG_UPLOAD = "UploadReceiver";

    /**
     * System notification manager.
     */
    private NotificationManager mNotificationManager;

    /**
     * Activity instance.
     */
    private Activity activity;

    /**
     * The main event bus.
     */
    private Bus eventBus = null;

    /**
     * The toolbar element.
     */
    private Toolbar toolbar = null;

    /**
     * The database object.
     */
    private DatabaseHandler db = null;

    /**
     * The temporary path for the taking picture intent.
     */
    private Uri mCurrentPhotoPath;

    /**
     * The progress dialog to show upload progress.
     */
    private ProgressDialog uploadDialog = null;

    /**
     * The shared preferences manager object.
     */
    private SharedPrefsManager prefsManager = null;

    /**
     * The update data service intent.
     */
    private Intent updateDataServiceIntent = null;

    /**
     * The camera intent that triggered Activate GPS dialog and request for location permissions dialog.
     */
    private Intent cameraIntentHeldForActivateGPS = null;

    /**
     * The current main fragment view.
     */
    private Fragment mFragment = null;

    /**
     * The progress bar view.
     */
    private ProgressBar progressBar = null;

    /**
     * The navigation drawer ListView element.
     */
    private ListView drawerListView = null;

    /**
     * The navigation drawer layout element.
     */
    private DrawerLayout drawerLayout = null;

    /**
     * This main container layout view.
     */
    private FrameLayout containerLayout = null;

    /**
     * The navigation drawer menu items.
     */
    private HashMap<Integer, MenuItemModel> menuItemsList = null;

    /**
     * The progress broadcast receiver.
     */
    private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // equalsIgnoreCase is null-safe, so an intent without an action is ignored.
            if (StringUtils.equalsIgnoreCase(intent.getAction(),
                    UploadService.ACTION_SEND_PROGRESS)) {
                int currentProgress = intent.getIntExtra(UploadService.PARAM_SEND_PROGRESS, 0);
                PictureToUploadModel mPicModel =
                        (PictureToUploadModel) intent.getSerializableExtra(UploadService.PARAM_SEND_MESSAGE);

                // A progress of 0 is ignored here. The 0% notification is built by
                // initializeNotification when the upload starts, so only later values update the
                // dialog, the bus and the notification.
                if (currentProgress != 0) {
                    if (uploadDialog != null && uploadDialog.isShowing()) {
                        uploadDialog.setProgress(currentProgress);
                    }

                    eventBus.post(new UpdatePictureProgressEvent(mPicModel, currentProgress));

                    // mNotificationManager is set only by initializeNotification or by a failure
                    // notification. Progress for an upload whose model allows editing therefore
                    // shows no notification until one of those has run.
                    if (mNotificationManager != null) {
                        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
                        remoteViews.setTextViewText(R.id.notification_title, String.format(Locale.getDefault(),
                                getString(R.string.notification_title_uploading), mPicModel.getDescription()));
                        remoteViews.setTextViewText(R.id.notification_message,
                                getString(R.string.notification_message_wait));
                        remoteViews.setProgressBar(R.id.notification_progress_bar, 100, currentProgress, false);
                        remoteViews.setTextViewText(R.id.notification_progress_percentage, currentProgress + "%");
                        remoteViews.setTextViewText(R.id.notification_progress_numbers, currentProgress + "/100");
                        remoteViews.setViewVisibility(R.id.notification_progress_view, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.notification_actions, View.GONE);

                        Notification notification = getNotificationWithRemoteView(remoteViews);

                        // The notification ID is the hash of the picture's file path.
                        // initializeNotification, showSuccessfulUploadNotification and
                        // showFailedUploadNotificationAndDialog use the same derivation, so every
                        // stage of one upload replaces or cancels the same notification. Two
                        // pictures whose paths hash to the same int would share one notification.
                        int mNotificationID = mPicModel.getFilePath().hashCode();
                        mNotificationManager.notify(mNotificationID, notification);
                    }
                }
            }
        }
    };

    /**
     * The upload status broadcast receiver.
     */
    private BroadcastReceiver uploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equalsIgnoreCase(intent.getAction(),
                    UploadService.ACTION_SEND_STATUS)) {
                // If the status extra is missing, code 2 is passed to getUploadStatusByCode.
                int uploadStatusCode = intent.getIntExtra(
                        UploadService.PARAM_SEND_STATUS, 2);
                boolean isNotificationRetry = intent.getBooleanExtra(
                        "com.lorlezo.iSnap2.NotificationRetry", false);

                PictureToUploadModel mPicModel =
                        (PictureToUploadModel) intent.getSerializableExtra(UploadService.PARAM_SEND_MESSAGE);

                switch (EnumTypes.UploadStatus.getUploadStatusByCode(uploadStatusCode)) {
                    case NoInternet:
                        mPicModel.setUploadStatus(EnumTypes.UploadStatus.Failed.getCode());
                        mPicModel.setError("An active internet connection is required.");
                        db.updatePictureToUploadModel(mPicModel);

                        showFailedUploadNotificationAndDialog(mPicModel, getString(R.string
                                .upload_error_notification_no_internet_message));

                        // A retry started from the notification skips the no-internet dialog. The
                        // failure notification rebuilt just above already carries the message.
                        if (!isNotificationRetry) {
                            NetworkUtils.showNoInternetConnectionDialog(MainActivity.this);
                        }
                        Logging.warn(LOG_TAG_UPLOAD, "The is no internet connection active.");
                        break;
                    case Failed:
                        mPicModel.setUploadStatus(EnumTypes.UploadStatus.Failed.getCode());
                        db.updatePictureToUploadModel(mPicModel);

                        showFailedUploadNotificationAndDialog(mPicModel, getString(R.string
                                .upload_error_notification_message));

                        Logging.error(LOG_TAG_UPLOAD, "Failed!");
                        break;
                    case Successful:
                        mPicModel.setUploadStatus(EnumTypes.UploadStatus.Successful.getCode());
                        db.updatePictureToUploadModel(mPicModel);

                        showSuccessfulUploadNotification(mPicModel);

                        Logging.info(LOG_TAG_UPLOAD, "Successful!");
                        break;
                    // A Warning result is stored and shown as Successful. Only the log records
                    // that the login or subscribe step failed.
                    case Warning:
                        mPicModel.setUploadStatus(EnumTypes.UploadStatus.Successful.getCode());
                        db.updatePictureToUploadModel(mPicModel);

                        showSuccessfulUploadNotification(mPicModel);

                        Logging.warn(LOG_TAG_UPLOAD, "Failed to handle login or subscribe.");
                        break;
                    case InProgress:
                        mPicModel.setUploadStatus(EnumTypes.UploadStatus.InProgress.getCode());
                        db.updatePictureToUploadModel(mPicModel);

                        Logging.debug(LOG_TAG_UPLOAD, "In Progress...");
                        break;
                }
            }
        }
    };

    /**
     * The upload retry from notification broadcast receiver.
     */
    private BroadcastReceiver notificationStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String picModelFilePath = intent.getStringExtra("ImgPth");

            Logging.info("RetryReceiver", "Inside Main Activity - Got a message to retry upload for " +
                    picModelFilePath);

            PictureToUploadModel picToUploadData =
                    db.selectPictureToUploadModel(picModelFilePath);

            // As at launch, no connection means no upload. The user sees the dialog and can retry
            // from the notification again.
            if (!NetworkUtils.isConnectingToInternet(MainActivity.this)) {
                NetworkUtils.showNoInternetConnectionDialog(MainActivity.this);
            } else {
                if (picToUploadData != null) {
                    startUploadService(picToUploadData, true);
                } else {
                    Logging.info("Uploading", "Error getting model for path: " + picModelFilePath);
                }
            }
        }
    };

    /**
     * The update application data broadcast receiver.
     */
    private BroadcastReceiver updateAppStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StringUtils.equalsIgnoreCase(intent.getAction(),
                    UpdateDataService.ACTION_UPDATE_APP_DATA)) {
                boolean updatePhotos = intent.getBooleanExtra(
                        UpdateDataService.PARAM_UPDATE_PHOTOS, false);

                if (updatePhotos) {
                    eventBus.post(new RefreshPicturesEvent());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activity = this;

        eventBus = BusProvider.getInstance();

        // Registering with the bus enables the @Subscribe handlers. onDestroy unregisters them so
        // the bus keeps no reference to a destroyed activity.
        eventBus.register(activity);

        db = DatabaseHandler.getInstance(activity);

        prefsManager = SharedPrefsManager.getInstance(activity);

        initViewElements();

        initNavigationDrawer();

        initDrawerMenu();

        toolbar.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_navigation));

        // initViewElements hid the container behind the progress bar. The content is shown again
        // once the drawer and menu are built.
        setContentShown(true);

        // A recreated activity gets its fragments back from the saved state and keeps them, with
        // the picture file the camera app was handed.
        if (savedInstanceState == null) {
            mFragment = new MainViewFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_layout, mFragment, "MainFragment").commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentById(R.id.container_layout);
            mCurrentPhotoPath = savedInstanceState.getParcelable("CurrentPhotoPath");
        }
        // Receivers are registered before handleStartUploadIntent. Status and progress broadcasts
        // from an upload started at launch therefore reach this activity.
        registerReceivers();

        startUpdateService();

        handleStartUploadIntent();

        ViewUtils.setStatusBarTranslucent(activity, false);

        ViewUtils.setupKeyboardControl(drawerLayout);
        ViewUtils.disableAutoFill(this);

        // The flag stays true from the end of onCreate until onDestroy clears it.
        prefsManager.setFlag(SharedPrefsManager.MAIN_ACTIVITY_RUNNING, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("CurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }

        // The running flag is cleared before services and receivers are stopped.
        prefsManager.setFlag(SharedPrefsManager.MAIN_ACTIVITY_RUNNING, false);

        stopUpdateService();

        // Every receiver registered in onCreate must be unregistered here. Unregistering a
        // receiver that isn't registered throws IllegalArgumentException.
        unregisterReceivers();

        eventBus.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // With nothing on the back stack, back asks whether to close the app instead of
            // finishing straight away.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                DialogUtils.showCloseAppDialog(this);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        switch (requestCode) {
            // Picture permissions.
            case 666:
                Logging.info(LOG_TAG, "Response from camera permissions request.");
                // Results are used only when both arrays have the same length. An interrupted
                // request delivers empty arrays, which ends up doing nothing.
                if (permissions.length == grantResults.length) {
                    boolean permissionsGranted = true;
                    boolean willShowSettings = false;
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            // A denied permission whose rationale should not be shown means the
                            // user chose not to be asked again. The dialog then offers the
                            // settings app, because a new request would not show.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                                willShowSettings = true;
                            }
                        }
                    }

                    if (!permissionsGranted) {
                        showPicturePermissionsNotGrantedDialog(willShowSettings);
                    } else {
                        // Once permissions are granted, the add-image flow reruns for the fragment
                        // that asked, which now passes the permission check.
                        onAddImageClick(mFragment);
                    }
                }
                break;
            // Location permissions.
            case 667:
                Logging.info(LOG_TAG, "Response from location permissions request.");
                if (permissions.length == grantResults.length) {
                    boolean permissionsGranted = true;
                    boolean willShowSettings = false;
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsGranted = false;
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                                willShowSettings = true;
                            }
                        }
                    }

                    if (!permissionsGranted) {
                        showLocationPermissionsNotGrantedDialog(willShowSettings);
                    } else {
                        // mFragment here is the fragment stored by checkLocationPermissions. Only
                        // an UploadMapFragment gets the location request. Any other value,
                        // including the null from the camera flow, launches the held camera
                        // intent.
                        if (mFragment instanceof UploadMapFragment) {
                            ((UploadMapFragment) mFragment).requestCurrentLocation();
                        } else {
                            startActivityForResult(cameraIntentHeldForActivateGPS, 1001);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Pick picture from gallery.
            case 1000:
                handlePickImagesIntentResult(resultCode, data);
                break;

            // Take picture.
            case 1001:
                handleTakePictureIntentResult(resultCode);
                break;

            // Google Maps Places autocomplete result.
            case 5678:
                if (resultCode == RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(activity, data);
                    Logging.info("Maps", "Place: " + place.getName());
                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                    Status status = PlaceAutocomplete.getStatus(activity, data);
                    Logging.info("Maps", status.getStatusMessage());
                }
                break;

            // Skips the picture when requested.
            case 2000:
                // The full picture view returns 2001 when the user chooses to skip. Its result
                // data carries the path under "ImgPth".
                if (resultCode == 2001) {
                    UploadDetailsUtils.skipImage(db, eventBus, getSupportFragmentManager(),
                            data.getStringExtra("ImgPth"));
                }
                break;

            // Returned from the location settings screen.
            case 1003:
                handleActivateGpsIntentResult();
                break;

        }
    }

    /**
     * Checks for the result from take picture intent and invokes the respective method.
     *
     * @param resultCode The result code from the picture taking activity.
     */
    private void handleTakePictureIntentResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {

            Logging.info(LOG_TAG_SELECT_IMAGE, mCurrentPhotoPath.getPath());

            List<String> permissionsRequested = LocationUtils.getLocationPermissionsToRequest(activity);

            // The picture is posted without a location when GPS is off or any location permission
            // is missing. Only when both are available is the current location fetched first. A
            // null permission list counts as none missing.
            if (!SelectPictureUtils.checkGPS(activity) ||
                    (permissionsRequested != null && !permissionsRequested.isEmpty())) {
                eventBus.post(new PictureSelectedEvent(mCurrentPhotoPath));
            } else {
                requestLocationForTakenPicture();
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logging.info(LOG_TAG_SELECT_IMAGE, "cancelled");
        }
    }

    /**
     * Checks for the result from pick picture intent and invokes the respective method.
     *
     * @param resultCode The result code from the picture taking activity.
     * @param data       The result data returned from the picture taking activity.
     */
    private void handlePickImagesIntentResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            ArrayList<Uri> selectedPictures =
                    data.getParcelableArrayListExtra(GalleryActivity.RESULT_SELECTED_URIS);
            // CollectionUtils.isEmpty treats a missing extra, which is null, the same as an empty
            // selection.
            if (CollectionUtils.isEmpty(selectedPictures)) {
                Logging.info(LOG_TAG_SELECT_IMAGE, "Nothing selected.");
            } else {
                Logging.info(LOG_TAG_SELECT_IMAGE, String.format(Locale.getDefault(),
                        "Picked %d images.", selectedPictures.size()));
                eventBus.post(new PicturesSelectedEvent(selectedPictures));
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logging.info(LOG_TAG_SELECT_IMAGE, "cancelled");
        }
    }

    /**
     * Invokes after the user returns to the app after enabling/disabling GPS in the location settings screen.
     * If GPS is enabled the location permissions are requested, otherwise the user can still take the photo.
     */
    private void handleActivateGpsIntentResult() {
        // GPS is still off after returning from settings, so the user can only decline or take the
        // photo without location. The "take photo" action sits on the negative button.
        if (!SelectPictureUtils.checkGPS(activity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setMessage(R.string.dialog_message_location_permissions_not_granted_take_picture);
            builder.setPositiveButton(R.string.dialog_button_no, (dialog, which) -> dialog.dismiss());
            builder.setNegativeButton(R.string.dialog_button_take_photo, (dialog, which) -> {
                dialog.dismiss();
                startActivityForResult(cameraIntentHeldForActivateGPS, 1001);
            });

            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        List<String> permissionsRequested = LocationUtils.getLocationPermissionsToRequest(activity);

        // With every location permission granted already there is no request and no result, so
        // the held camera intent is launched here.
        if (permissionsRequested.isEmpty()) {
            startActivityForResult(cameraIntentHeldForActivateGPS, 1001);
            return;
        }

        // mFragment is passed unchanged. Unless it is an UploadMapFragment, a granted result
        // launches the held camera intent.
        checkLocationPermissions(mFragment, permissionsRequested);
    }

    /**
     * Handles the request for the current location after a picture has been taken.
     */
    private void requestLocationForTakenPicture() {
        // The indeterminate dialog is dismissed in both callbacks, so it never outlives the lookup
        // result.
        ProgressDialog progressDialog = ProgressDialog.show(this, "",
                getString(R.string.dialog_message_retrieving_location), true);

        LocationUtils.requestCurrentLocation(this, new LocationUtils.OnLocationRetrievedListener() {
            @Override
            public void gotLocation(Location location) {
                LocationModel mLocation = null;

                // With a null location, the event still carries the photo, with a null
                // LocationModel. Coordinates are stored as strings.
                if (location != null) {
                    mLocation = new LocationModel();
                    mLocation.setLatitude(String.valueOf(location.getLatitude()));
                    mLocation.setLongitude(String.valueOf(location.getLongitude()));
                }

                progressDialog.dismiss();

                eventBus.post(new PictureSelectedEvent(mCurrentPhotoPath, mLocation));
            }

            @Override
            public void noLocation() {
                // Failing to get a location doesn't drop the photo. It is posted without a
                // location.
                Toast.makeText(MainActivity.this, "Could not get current location.", Toast.LENGTH_SHORT).show();

                progressDialog.dismiss();

                eventBus.post(new PictureSelectedEvent(mCurrentPhotoPath));
            }
        });
    }

    /**
     * Get the {@link DrawerLayout} element and sets listeners for when the navigation drawer opens, closes.
     */
    private void initNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawer) {
                super.onDrawerClosed(drawer);
                // Closing the drawer is what marks it as learned. Opening it alone doesn't.
                prefsManager.setNavigationDrawerLearned();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Get the navigation drawer list view and set a listener on when a menu item is pressed.
     * Build the list of menu items from {@link EnumTypes.MenuItemType} and set it in a
     * {@link NavigationDrawerListViewAdapter}.
     * Then set the app version to the version text view.
     */
    private void initDrawerMenu() {
        drawerListView = findViewById(R.id.nav_list_view);
        drawerListView.setOnItemClickListener((parent, clickedView, position, id) -> selectItem(position));

        // Items are keyed by enum ordinal in declaration order. navigateThroughMenu uses the
        // clicked list position as this key, so the adapter's row order must follow the enum
        // order.
        menuItemsList = new LinkedHashMap<>();

        for (EnumTypes.MenuItemType menuItemType : EnumTypes.MenuItemType.values()) {
            MenuItemModel menuItemModel = new MenuItemModel();
            menuItemModel.setImageResource(menuItemType.getImgRes());
            menuItemModel.setStringResource(menuItemType.getNameRes());
            menuItemModel.setItemCode(menuItemType.getCode());

            menuItemsList.put(menuItemType.ordinal(), menuItemModel);
        }

        NavigationDrawerListViewAdapter adapter = new NavigationDrawerListViewAdapter(menuItemsList);

        drawerListView.setAdapter(adapter);

        try {
            TextView versionTextView = findViewById(R.id.nav_version_text);
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;

            if (versionTextView != null) {
                versionTextView.setText(String.format(Locale.getDefault(), "Ver. %s (Build %d)",
                        versionName, versionCode));
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Logging.error(LOG_TAG, "Failed to get app version.", ex);
        }
    }

    /**
     * Sets the clicked item as checked in the drawer list, close the drawer view and navigates through the menu
     * using {@link #navigateThroughMenu}.
     *
     * @param position The position of the clicked item.
     */
    private void selectItem(int position) {
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
            navigateThroughMenu(position);
        }

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Gets the menu item code from the position in the menu list and performs the appropriate action such as,
     * launching the appropriate {@link Intent} or loading the appropriate {@link Fragment}.
     *
     * @param position The position of the clicked item in the menu list of items.
     */
    private void navigateThroughMenu(int position) {
        String menuItemCode = menuItemsList.get(position).getItemCode();
        // The cases must match the MenuItemType codes. A code with no case does nothing.
        switch (menuItemCode) {
            case "MyGallery":
                mFragment = new MainViewFragment();
                moveToFragment(mFragment, "MainFragment");
                break;
            case "Earnings":
                mFragment = new EarningsFragment();
                moveToFragment(mFragment, "EarningsFragment");
                break;
            case "FAQ":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_item_faq_link))));
                break;
            case "LegalInfo":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_item_legal_link))));
                break;
            case "HelpAndFeedback":
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.menu_item_info_email_to), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_item_info_email_subject));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_item_info_email_chooser_title)));
                break;
            case "MyAccount":
                mFragment = new AccountEditFragment();
                moveToFragment(mFragment, "AccountEditFragment");
                break;
            // The login session and local data are cleared before LoginActivity starts. finish()
            // removes this activity, so back does not return to a logged-out screen.
            case "Logout": {
                LoginManager.getInstance().logOut();

                db.clearDataForLogout();

                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);
                finish();
                break;
            }
        }
    }

    /**
     * Replaces the current {@link Fragment} with the one passed for the 'container_layout' element.
     *
     * @param nextFragment The next {@link Fragment} that will be loaded in the UI.
     * @param tag          The name tag for this {@link Fragment} is stored in order to find it later.
     */
    private void moveToFragment(Fragment nextFragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count stays the same during the loop and one pop is
        // queued per entry. This clears entries such as the upload details fragment before the
        // replace.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        fragmentManager.beginTransaction().replace(R.id.container_layout, nextFragment, tag).commit();
    }

    /**
     * Obtain the views of this activity.
     * If the toolbar isn't null, remove the app title string and set it as the support action bar.
     * Show the progress bar and hide the main container layout view.
     */
    private void initViewElements() {
        toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        progressBar = findViewById(R.id.progress_bar);

        containerLayout = findViewById(R.id.container_layout);

        setContentShown(false);
    }

    /**
     * Shows or hides the progress bar and the main container layout view.
     *
     * @param shown Flag for showing the main container layout instead of the progress bar.
     */
    private void setContentShown(boolean shown) {
        if (shown) {
            progressBar.setVisibility(View.GONE);
            containerLayout.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            containerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Check if the activity was started from the upload retry from notification and starts the upload service
     * using {@link #startUploadService} if there is an active internet connection or
     * {@link NetworkUtils#showNoInternetConnectionDialog} if there isn't.
     */
    private void handleStartUploadIntent() {
        // Only intents carrying "S_UPL" start an upload on launch. Any exception on this path is
        // logged and doesn't stop the activity from starting.
        if (getIntent().getBooleanExtra("S_UPL", false)) {
            try {
                String picModelFilePath = getIntent().getStringExtra("ImgPth");

                boolean isNotificationRetry =
                        getIntent().getBooleanExtra("com.lorlezo.iSnap2.NotificationRetry", false);

                PictureToUploadModel picToUploadData =
                        db.selectPictureToUploadModel(picModelFilePath);

                // Connectivity is checked before the upload starts. With no connection, only the
                // dialog is shown and the model stays as stored.
                if (!NetworkUtils.isConnectingToInternet(MainActivity.this)) {
                    NetworkUtils.showNoInternetConnectionDialog(MainActivity.this);
                } else {
                    if (picToUploadData != null) {
                        startUploadService(picToUploadData, isNotificationRetry);
                    } else {
                        Logging.error(LOG_TAG, "Upload Service start error getting model for path: " + picModelFilePath);
                    }
                }
            } catch (Exception ex) {
                Logging.error(LOG_TAG, "Error on starting upload service.", ex);
            }
        }
    }

    /**
     * Requests the passed picture permissions using {@link ActivityCompat#requestPermissions}, if there are any.
     *
     * @param permissionsToRequest The permissions that aren't granted yet.
     */
    private void checkForPicturePermissions(List<String> permissionsToRequest) {
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                    permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    666);
        }
    }

    /**
     * Call the {@link DialogUtils#showPermissionsNotGrantedDialog} to show the user that the changes to
     * the permissions must be done by the settings app or to request the permissions again.
     *
     * @param willShowSettings A flag if the dialog should show an extra option to go to the settings app.
     */
    private void showPicturePermissionsNotGrantedDialog(boolean willShowSettings) {
        DialogUtils.showPermissionsNotGrantedDialog(this,
                getString(R.string.dialog_message_permissions_not_granted_pictures),
                willShowSettings, () -> checkForPicturePermissions(
                        LocationUtils.getPicturePermissionsToRequest(activity)));
    }

    /**
     * Call the {@link DialogUtils#showPermissionsNotGrantedDialog} to show the user that the changes to
     * the permissions must be done by the settings app or to request the permissions again.
     *
     * @param willShowSettings A flag if the dialog should show an extra option to go to the settings app.
     */
    private void showLocationPermissionsNotGrantedDialog(boolean willShowSettings) {
        DialogUtils.showPermissionsNotGrantedDialog(this,
                getString(R.string.dialog_message_permissions_not_granted_location),
                willShowSettings, () -> {
                    List<String> permissionsToRequest = LocationUtils.getLocationPermissionsToRequest(activity);
                    checkLocationPermissions(mFragment, permissionsToRequest);
                });
    }

    /**
     * Invoked when the current fragment is closed, loads the main fragment back.
     */
    @Override
    public void onCloseFragment() {
        mFragment = new MainViewFragment();
        moveToFragment(mFragment, "MainFragment");
    }

    /**
     * Invoked from the fragments when they want to be loaded again in the container layout.
     *
     * @param callingFragment The {@link Fragment} to load.
     * @param tag             The name tag for the loaded {@link Fragment}.
     */
    @Override
    public void onRestartFragment(Fragment callingFragment, String tag) {
        mFragment = callingFragment;
        moveToFragment(mFragment, tag);
    }

    /**
     * Invoked when the user is trying to add an image/picture. It gives the user the option to choose between
     * the device camera to take a picture, a gallery like app or old school file storage picture picker.
     *
     * @param callingFragment The fragment making the request.
     */
    @Override
    public void onAddImageClick(Fragment callingFragment) {
        this.mFragment = callingFragment;

        List<String> permissionsRequested = LocationUtils.getPicturePermissionsToRequest(activity);

        if (!permissionsRequested.isEmpty()) {
            checkForPicturePermissions(permissionsRequested);
            return;
        }

        startPictureSelectionIntent();
    }

    /**
     * Invoked when the user selects a picture. If the upload was already tried for a valid picture, the user can
     * delete it, edit its details or retry the upload, otherwise the details entry fragment is started.
     */
    @Override
    public void onImageSelected(PictureToUploadModel mPicModel, int listPosition, int position, int totalImages) {
        // Only a picture that was tried at least once and still validates gets the delete, edit or
        // retry choice. Any other picture opens the details entry directly.
        if (mPicModel.getNrOfTries() > 0 &&
                UploadDetailsUtils.validatePictureAndShowToasts(this, mPicModel, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(R.string.dialog_message_picture_upload_already_tried);
            builder.setNeutralButton(R.string.text_delete, (dialog, which) -> {
                dialog.dismiss();

                UploadDetailsUtils.skipImage(db, eventBus, getSupportFragmentManager(), mPicModel.getFilePath());
                // After the skip, a refresh is posted so the list drops the deleted picture.
                eventBus.post(new RefreshPicturesEvent());
            });
            builder.setNegativeButton(R.string.dialog_button_edit, (dialog, which) -> {
                dialog.dismiss();
                startUploadDetailsFragment(mPicModel, position, totalImages);
            });
            builder.setPositiveButton(R.string.dialog_button_retry, (dialog, which) -> {
                dialog.dismiss();
                startUploadService(mPicModel, false);
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            startUploadDetailsFragment(mPicModel, position, totalImages);
        }
    }

    /**
     * Start the details entry for uploading fragment with the model bundled as an argument.
     */
    private void startUploadDetailsFragment (PictureToUploadModel mPicModel, int position, int totalImages) {
        UploadDetailsFragment uploadDetailsFragment;
        // The positioned variant is used only for batch items with a positive total. Otherwise the
        // single-picture form is used.
        if (mPicModel.isBatchItem() && totalImages > 0) {
            uploadDetailsFragment = UploadDetailsFragment.newInstance(mPicModel.getFilePath(), position,
                    totalImages, mPicModel.isShouldAllowEdit());
        } else {
            uploadDetailsFragment = UploadDetailsFragment.newInstance(mPicModel.getFilePath(),
                    mPicModel.isShouldAllowEdit());
        }
        // The details fragment goes on the back stack, so back returns to the previous fragment.
        // moveToFragment pops it when the menu navigates away.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_layout,
                uploadDetailsFragment, "UploadFragment").addToBackStack(null).commit();
    }

    /**
     * Show the picture taking {@link Intent} chooser dialog and handles
     * the selected app from the list of choices.
     */
    private void startPictureSelectionIntent() {
        String imgName = SelectPictureUtils.getUniqueFileName();
        File newFile = SelectPictureUtils.createImageFileForCaptureIntent(activity, imgName);
        // mCurrentPhotoPath keeps the plain file URI of the capture file. It is used for logging
        // and for the PictureSelectedEvent. The camera app is handed the separate photoURI from
        // getUriForCaptureFile.
        mCurrentPhotoPath = Uri.fromFile(newFile);

        Uri photoURI = SelectPictureUtils.getUriForCaptureFile(activity, newFile);

        if (mCurrentPhotoPath != null) {
            Logging.info("SelectPhoto", "Temp URI for taking picture: " + mCurrentPhotoPath.getPath());
        }

        SelectPictureUtils.listPictureChooser(activity, photoURI, new SelectPictureUtils.OnAppSelectedListener() {
            @Override
            public void onCameraAppSelected(Intent intent) {
                List<String> permissionsNotGranted = LocationUtils.getLocationPermissionsToRequest(activity);

                // The camera starts directly only when GPS is on and no location permission is
                // missing. A null permission list counts as none missing.
                if (SelectPictureUtils.checkGPS(activity) && (permissionsNotGranted == null ||
                        permissionsNotGranted.isEmpty())) {
                    startActivityForResult(intent, 1001);
                } else {
                    // The camera intent is kept so it can be launched later: after a granted
                    // location request, or after the user comes back from location settings
                    // with GPS still off.
                    cameraIntentHeldForActivateGPS = intent;

                    // With GPS on, this branch is reached only when the list is non-null and
                    // non-empty, so the isEmpty call can't see null. With GPS off, the && stops
                    // before the list is read.
                    if (SelectPictureUtils.checkGPS(activity) && !permissionsNotGranted.isEmpty()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setMessage(R.string.dialog_message_location_permissions_not_granted_take_picture)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.dialog_button_permit_location), (dialog, i) -> {
                                    dialog.dismiss();
                                    // A null fragment is passed on purpose. The permission result
                                    // then launches the held camera intent instead of asking an
                                    // UploadMapFragment for the location.
                                    checkLocationPermissions(null, permissionsNotGranted);
                                })
                                .setNegativeButton(getString(R.string.dialog_button_take_photo), (dialog, i) -> {
                                    dialog.dismiss();
                                    startActivityForResult(intent, 1001);
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setMessage(R.string.dialog_message_enable_gps)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.dialog_button_yes),
                                        (dialog, i) -> {
                                            dialog.dismiss();
                                            // The user's return from location settings is handled
                                            // under request code 1003.
                                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                                    1003);
                                        })
                                .setNegativeButton(getString(R.string.dialog_button_take_photo), (dialog, i) -> {
                                    dialog.dismiss();
                                    startActivityForResult(intent, 1001);
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }

            @Override
            public void onStorageAppSelected(Intent intent) {
                startActivityForResult(intent, 1000);
            }
        });
    }

    /**
     * Start the full picture activity with the file path of the clicked image passed in the {@link Intent}.
     *
     * @param filePath The file path of the selected image.
     */
    @Override
    public void onShowImageClick(Fragment callingFragment, String filePath, int requestCode) {
        Intent fullPicIntent = new Intent(activity, FullPictureViewActivity.class);
        // The viewer is allowed to offer skipping. A skip comes back as result 2001 and is handled
        // in onActivityResult when requestCode is 2000.
        fullPicIntent.putExtra(FullPictureViewActivity.INTENT_EXTRA_CAN_SKIP, true);
        fullPicIntent.putExtra("ImgPth", filePath);
        activity.startActivityForResult(fullPicIntent, requestCode);
    }

    /**
     * Passes the saved data fields, if the there are any and starts the flow for uploading a saved picture.
     *
     * @param filePath The path to the image.
     */
    @Override
    public void onLoadSavedDetails(String filePath) {
        // If the current fragment isn't the main view, the fragment tagged "MainFragment" is
        // looked up. If none is found, nothing happens.
        if (!(mFragment instanceof MainViewFragment)) {
            mFragment = getSupportFragmentManager().findFragmentByTag("MainFragment");
        }

        if (mFragment instanceof  MainViewFragment) {
            ((MainViewFragment) mFragment).startUploadDetailsEntryProcess(filePath);
        }
    }

    /**
     * Requests the passed location permissions using {@link ActivityCompat#requestPermissions}, if there are any,
     * and keeps the calling fragment to handle the result.
     */
    @Override
    public void checkLocationPermissions(Fragment callingFragment, List<String> permissionsToRequest) {
        if (!permissionsToRequest.isEmpty()) {
            // mFragment changes only when a request is actually made. An empty list leaves the
            // current fragment and sends no permission result.
            mFragment = callingFragment;

            ActivityCompat.requestPermissions(activity,
                    permissionsToRequest.toArray(new String[0]),
                    667);
        }
    }

    /**
     * Marks the picture as in progress, validates it and starts the {@link UploadService} if it is valid.
     */
    @Override
    public void startUploadProcess(String filePath) {
        // The picture is marked in progress and its error is cleared before validation. If
        // validation fails, the stored status stays in progress and no upload starts.
        PictureToUploadModel mPicModel = db.selectPictureToUploadModel(filePath);

        mPicModel.setUploadStatus(EnumTypes.UploadStatus.InProgress.getCode());
        mPicModel.setError("");
        db.updatePictureToUploadModel(mPicModel);

        if (UploadDetailsUtils.validatePictureAndShowToasts(this, mPicModel, true)) {
            startUploadService(mPicModel, false);
        }

        // The batch event is posted whether or not the picture passed validation.
        eventBus.post(new PicturesBatchProcessEvent(true));
    }

    /**
     * Starts the upload of the picture in the background service {@link UploadService} after putting
     * the data into the {@link Intent}.
     *
     * @param model The {@link PictureToUploadModel} that needs to upload.
     */
    private void startUploadService(PictureToUploadModel model, boolean isRetry) {
        // Only models that don't allow editing get the initial progress notification. Edit-allowed
        // uploads still start the service, but they get no notification until they fail.
        if (!model.isShouldAllowEdit()) {
            initializeNotification(model);
        }

        Intent uploadServiceIntent = new Intent(this, UploadService.class);
        uploadServiceIntent.putExtra(UploadService.PARAM_PICTURE_MODEL, model);
        uploadServiceIntent.putExtra("com.lorlezo.iSnap2.NotificationRetry", isRetry);

        startService(uploadServiceIntent);
    }

    /**
     * Show the HORIZONTAL progress bar, and initialize the custom notification layout.
     */
    private void initializeNotification(PictureToUploadModel mPicModel) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, a notification needs an existing channel. The channel is created
        // here before the first notify.
        initChannels(mNotificationManager);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        remoteViews.setTextViewText(R.id.notification_title, String.format(Locale.getDefault(),
                getString(R.string.notification_title_uploading), mPicModel.getDescription()));
        remoteViews.setTextViewText(R.id.notification_message, getString(R.string.notification_message_wait));
        remoteViews.setProgressBar(R.id.notification_progress_bar, 100, 0, false);
        remoteViews.setTextViewText(R.id.notification_progress_percentage, "0%");
        // The notification starts at 0 of 100. Later values come from the progress broadcasts.
        remoteViews.setTextViewText(R.id.notification_progress_numbers, 0 + "/100");
        remoteViews.setViewVisibility(R.id.notification_progress_view, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.notification_actions, View.GONE);

        Notification notification = getNotificationWithRemoteView(remoteViews);
        int mNotificationID = mPicModel.getFilePath().hashCode();
        mNotificationManager.notify(mNotificationID, notification);
    }

    /**
     * After successful upload, cancel the showing notification for this upload.
     */
    private void showSuccessfulUploadNotification(PictureToUploadModel mPicModel) {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }

        if (mNotificationManager != null) {
            mNotificationManager.cancel(mPicModel.getFilePath().hashCode());
        }

        // Both the success path and the failure path post -1 as the progress value for the
        // finished picture.
        eventBus.post(new UpdatePictureProgressEvent(mPicModel, -1));
    }

    /**
     * After failed upload, show the error and a retry button on the notification.
     *
     * @param errorMessage The error message.
     */
    private void showFailedUploadNotificationAndDialog(PictureToUploadModel mPicModel, String errorMessage) {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // An edit-allowed upload gets no notification before it fails, so the channel may not
        // exist yet.
        initChannels(mNotificationManager);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        remoteViews.setTextViewText(R.id.notification_title, String.format(Locale.getDefault(),
                getString(R.string.notification_title_uploading), mPicModel.getDescription()));
        remoteViews.setTextViewText(R.id.notification_message,
                String.format(Locale.getDefault(), errorMessage, mPicModel.getDescription()));
        // A maximum of 0 leaves the progress bar empty. The progress view is hidden and the retry
        // actions are shown instead.
        remoteViews.setProgressBar(R.id.notification_progress_bar, 0, 0, false);
        remoteViews.setViewVisibility(R.id.notification_actions, View.VISIBLE);
        remoteViews.setTextViewText(R.id.notification_progress_percentage, 100 + "%");
        remoteViews.setTextViewText(R.id.notification_progress_numbers, 100 + "/100");
        remoteViews.setViewVisibility(R.id.notification_progress_view, View.GONE);

        Intent intentRetryUpload = new Intent("com.lorlezo.iSnap2.RetryUpload");
        // The receiver passes true to startUploadService on its own and ignores this extra. The
        // flag comes back in status broadcasts only through the service intent.
        intentRetryUpload.putExtra("com.lorlezo.iSnap2.NotificationRetry", true);
        // The notificationStatusReceiver reads this "ImgPth" extra to look up the model to retry.
        // The key must match on both sides.
        intentRetryUpload.putExtra("ImgPth", mPicModel.getFilePath());
        intentRetryUpload.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        remoteViews.setOnClickPendingIntent(R.id.notification_retry,
                PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intentRetryUpload,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = getNotificationWithRemoteView(remoteViews);

        int mNotificationID = mPicModel.getFilePath().hashCode();
        mNotificationManager.notify(mNotificationID, notification);

        eventBus.post(new UpdatePictureProgressEvent(mPicModel, -1));
    }

    /**
     * Builds a notification based on the remote view passed.
     *
     * @param remoteViews A {@link RemoteViews} containing the layout for the notification.
     * @return The generated notification object.
     */
    private Notification getNotificationWithRemoteView(RemoteViews remoteViews) {
        long when = System.currentTimeMillis();

        // This id must match the channel created in initChannels.
        String channelId = "iSnap2";

        // The launcher icon is scaled to a 64×64 thumbnail for the large icon.
        Bitmap icon = BitmapUtils.getThumbnail(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),
                64, 64);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_white)
                .setLargeIcon(icon)
                .setContent(remoteViews)
                .setCustomBigContentView(remoteViews)
                .setWhen(when);

        return builder.build();
    }

    public void initChannels(NotificationManager notificationManager) {
        // Notification channels exist only from Android O (API 26). Older versions post without
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        String channelId = "iSnap2";
        NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelId + " notification channel");
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Registers the above four receivers.
     */
    private void registerReceivers() {
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach these receivers.
        ContextCompat.registerReceiver(this, uploadStatusReceiver,
                new IntentFilter(UploadService.ACTION_SEND_STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, uploadProgressReceiver,
                new IntentFilter(UploadService.ACTION_SEND_PROGRESS),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, updateAppStatusReceiver,
                new IntentFilter(UpdateDataService.ACTION_UPDATE_APP_DATA),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, notificationStatusReceiver,
                new IntentFilter("com.lorlezo.iSnap2.RetryUpload"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregisters the above four receivers.
     */
    private void unregisterReceivers() {
        if (uploadStatusReceiver != null) {
            unregisterReceiver(uploadStatusReceiver);
        }

        if (uploadProgressReceiver != null) {
            unregisterReceiver(uploadProgressReceiver);
        }

        if (updateAppStatusReceiver != null) {
            unregisterReceiver(updateAppStatusReceiver);
        }

        if (notificationStatusReceiver != null) {
            unregisterReceiver(notificationStatusReceiver);
        }
    }

    /**
     * Handles the refresh of the pictures from the refresh button click, with the stop and restart of the
     * {@link UpdateDataService}.
     */
    @Subscribe
    public void updatePicturesOnRefresh(DownloadPicturesEvent event) {
        // The update service is stopped and started again so a refresh begins a new update run.
        stopUpdateService();
        startUpdateService();
    }

    /**
     * Starts the updating of the images in the background.
     */
    private void startUpdateService() {
        updateDataServiceIntent = new Intent(this, UpdateDataService.class);
        updateDataServiceIntent.setAction(UpdateDataService.ACTION_UPDATE_APP_DATA);
        startService(updateDataServiceIntent);
    }

    /**
     * Stops the updating of the images in the background.
     */
    private void stopUpdateService() {
        // updateDataServiceIntent is set by startUpdateService, which onCreate always calls before
        // this can run.
        stopService(updateDataServiceIntent);
    }
}

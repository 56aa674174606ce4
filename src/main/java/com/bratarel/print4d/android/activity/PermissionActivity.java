/*
 * Full-screen prompt for a single runtime permission, passed in by startInstance as an extra and
 * then shown with matching title, description and button labels. The main button requests the
 * permission in place while the system says a rationale should be shown, and otherwise opens the
 * app settings page. The screen finishes with RESULT_OK when the permission is found at onStart or
 * after a request, and also when the user backs out, so callers must check the permission
 * themselves. The static helpers wrap ContextCompat and ActivityCompat for other screens.
 */
package com.bratarel.print4d.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratarel.print4d.android.R;

public class PermissionActivity extends AppCompatActivity {

    public static final String TAG = PermissionActivity.class.getSimpleName();

    /**
     * Request codes for callers to use; MainActivity matches REQUEST_CODE_LOCATION_PERMISSION in
     * its permission callback.
     */
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    public static final int REQUEST_CODE_WRITE_CONTACTS_PERMISSION = 2;
    public static final int REQUEST_CODE_LOCATION_PERMISSION = 3;

    /**
     * Code for this screen's own permission request, the only one its onRequestPermissionsResult
     * handles.
     */
    private static final int REQUEST_CODE_PERMISSION = 0;

    /**
     * The extra key carries the class name as a prefix.
     */
    private static final String EXTRA_PERMISSION = TAG + ".EXTRA_PERMISSION";

    private String permission;

    private Button buttonView;
    private TextView secondaryButtonView;
    private TextView titleView;
    private TextView descriptionView;


    /**
     * Tell if the camera permission has been granted
     *
     * @param context context to use
     * @return true or false
     */
    @SuppressWarnings("nls")
    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    @SuppressWarnings("nls")
    public static boolean hasWriteContactsPermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_CONTACTS);
    }

    @SuppressWarnings("nls")
    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldExplainPermission(Activity activity, String permission) {
        // True when the permission was requested before and denied without "don't ask again";
        // false before the first request and after "don't ask again".
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void requestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION);
    }

    public static void startInstance(Fragment fragment, String permission, int reqCode) {
        Intent intent = new Intent(fragment.getContext(), PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        fragment.startActivityForResult(intent, reqCode);
        // Slides the prompt in from the top; onDestroy plays the matching slide-out.
        fragment.getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.fake_anim);
    }

    public static void startInstance(Activity activity, String permission, int reqCode) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        activity.startActivityForResult(intent, reqCode);
        activity.overridePendingTransition(R.anim.slide_in_top, R.anim.fake_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // Without an intent, no permission is read and the views are not set up.
        if (getIntent() != null) {
            permission = getIntent().getStringExtra(EXTRA_PERMISSION);
            setupContent();
        }
    }

    private void setupContent() {
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        buttonView = (Button) findViewById(R.id.button);
        secondaryButtonView = (TextView) findViewById(R.id.secondaryButton);

        setupText();
        // True, which means the settings label, is passed whenever the system says no rationale
        // should be shown.
        setupButtons(!shouldExplainPermission(this, permission));

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is repeated at click time because the state can change after a denied
                // request.
                if (shouldExplainPermission(PermissionActivity.this, permission)) {
                    requestPermission(PermissionActivity.this, permission);
                } else {
                    startAppSettings();
                }
            }
        });
        secondaryButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void setupText() {
        // Only these three permissions set text; any other keeps the layout's text.
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION: {
                titleView.setText(R.string.location_permission_title);
                descriptionView.setText(R.string.location_permission_description);
                break;
            }
            case Manifest.permission.WRITE_CONTACTS: {
                titleView.setText(R.string.add_contact_permission_title);
                descriptionView.setText(R.string.add_contact_permission_description);
                break;
            }
            case Manifest.permission.CAMERA: {
                titleView.setText(R.string.scanner_permission_title);
                descriptionView.setText(R.string.scanner_permission_description);
                break;
            }
        }
    }

    private void setupButtons(boolean shouldAppSettings) {
        switch (permission) {
            // Location always gets the same label and a visible cancel button, whatever
            // shouldAppSettings says.
            case Manifest.permission.ACCESS_FINE_LOCATION: {
                buttonView.setText(R.string.turn_on_location);
                secondaryButtonView.setVisibility(View.VISIBLE);
                secondaryButtonView.setText(R.string.location_permission_cancel);
                break;
            }
            case Manifest.permission.WRITE_CONTACTS: {
                buttonView.setText(shouldAppSettings ? R.string.turn_on_in_settings : R.string.turn_on);
                secondaryButtonView.setVisibility(View.GONE);
                break;
            }
            case Manifest.permission.CAMERA: {
                buttonView.setText(shouldAppSettings ? R.string.turn_on_in_settings : R.string.turn_on);
                secondaryButtonView.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // If granted, the screen closes with RESULT_OK. If denied with "don't ask again",
                // the labels switch to the settings wording. A denial that still allows a
                // rationale leaves the screen unchanged.
                if (hasPermission(PermissionActivity.this, permission)) {
                    setResult(RESULT_OK);
                    finish();
                } else if (!shouldExplainPermission(PermissionActivity.this, permission)) {
                    setupButtons(true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void startAppSettings() {

        //open app settings
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI opens this app's details page; NO_HISTORY and EXCLUDE_FROM_RECENTS keep
        // the settings page out of the back stack and recents.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs when the user returns from settings, so a grant made there closes the
        // screen.
        if (hasPermission(PermissionActivity.this, permission)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the secondary button also report RESULT_OK, so the result code does not show
        // whether the permission was granted.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exit animation that pairs with the slide-in set by startInstance.
        overridePendingTransition(R.anim.fake_anim, R.anim.slide_out_down);
    }
}

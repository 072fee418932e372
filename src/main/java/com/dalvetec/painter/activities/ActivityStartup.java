/*
 * Entry activity that makes sure storage permissions are granted before handing off to
 * ActivityMain, passing along any shared or viewed content. On Android M and later it requests
 * whichever read and write storage permissions are missing. A grant continues startup; a refusal
 * shows a dialog that leads to the app's settings screen or quits. Returning from settings checks
 * again without prompting, and below M startup goes straight on.
 */
package com.dalvetec.painter.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;
import com.dalvetec.painter.R;
import com.dalvetec.painter.ui.SimpleUI;

import java.util.ArrayList;
import java.util.List;

public class ActivityStartup extends FragmentActivity {

    /**
     * Request codes that tell the permission result and the return from settings apart in the
     * callbacks below.
     */
    public static final int REQUEST_PERMISSIONS = 9999;
    public static final int REQUEST_SETTINGS = 8888;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.init(this);
        // If permissions are missing, onCreate stops here and onRequestPermissionsResult continues
        // startup.
        if (hasRequiredPermissions(true)) {
            if (!handleShareIn()) {
                openMain();
            }
        }
    }

    private void openMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        startActivity(intent);
        // finish removes this activity, so going back from ActivityMain does not return to it.
        finish();
    }

    /**
     * Returns true only when both storage permissions are granted, and always below M. With prompt
     * true it also requests the denied ones but still returns false; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean hasRequiredPermissions(boolean prompt) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            List<String> deniedPermissions = new ArrayList<>();
            for (int i = 0; i < permissions.size(); i++) {
                if (checkSelfPermission(permissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions.get(i));
                }
            }

            if (!deniedPermissions.isEmpty()) {
                if (prompt) {
                    String[] permissionsArray = new String[deniedPermissions.size()];
                    for (int i = 0; i < deniedPermissions.size(); i++) {
                        permissionsArray[i] = deniedPermissions.get(i);
                    }
                    requestPermissions(permissionsArray, REQUEST_PERMISSIONS);
                }
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Only the first result is checked, so when both permissions were requested, the
                // first one listed decides.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!handleShareIn()) {
                        openMain();
                    }
                } else {
                    informUser();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SETTINGS:
                // Returning from settings opens ActivityMain directly, without handleShareIn, once
                // both permissions are granted; otherwise the dialog shows again.
                if(!hasRequiredPermissions(false)) {
                    informUser();
                } else {
                    openMain();
                }
                break;
        }
    }

    private void informUser() {
        // Sets UIManager.ui and initializes Strings before the dialog and string lookups use them,
        // since this path runs before ActivityMain is opened.
        UIManager.ui = new SimpleUI();
        Strings.init(getApplicationContext());
        CustomDialog dialog = new CustomDialog(this);
        // Not cancelable, so the user must choose either settings or quit.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setMessage(Strings.get(R.string.prompt_file_storage_permission));
        dialog.setPositiveButton(
                Strings.get(R.string.settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_SETTINGS);
                    }
                }
        );
        dialog.setNegativeButton(
                Strings.get(R.string.quit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
    }

    private boolean handleShareIn() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // An ACTION_SEND with an image type, or any ACTION_VIEW, is stored in the static
        // ActivityMain.shareIn before ActivityMain starts. Sends with other types return false,
        // and startup then opens ActivityMain normally.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Intent intentMain = new Intent(this, ActivityMain.class);
                ActivityMain.shareIn = intent;
                startActivity(intentMain);
                finish();
                return true;
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Intent intentMain = new Intent(this, ActivityMain.class);
            ActivityMain.shareIn = intent;
            startActivity(intentMain);
            finish();
            return true;
        }
        return false;
    }

}

/*
 * Base activity that keeps a single listener informed of the camera permission. Setting a listener
 * replaces the earlier one, and with none set the state is read but not reported. The flag that
 * stops repeated requests belongs to the instance, so a recreated activity may ask again.
 */
package com.welnoren.android.paperscan.activities;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the camera permission once and reports it to the listener on every resume and after
 * the user answers, so that camera controls can follow it.
 */
public class ActivityBasePermissionRequest extends AppCompatActivity {

    /**
     * Ties the answer in onRequestPermissionsResult to the request made in onResume.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 21;

    public interface PermissionChanged {
        void onCameraPermissionChanged(Boolean hasCameraPermission);
        void onImagePickerPermissionChanged(Boolean hasImagePickerPermission);
    }

    private PermissionChanged permissionChanged;
    /**
     * Stops a refused permission from being asked for on every later resume, including the resume
     * that follows the dialog closing.
     */
    private boolean cameraPermissionRequested = false;

    public void setOnPermissionChangedListener(PermissionChanged permissionChanged) {
        this.permissionChanged = permissionChanged;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        if (!hasCameraPermission && !cameraPermissionRequested) {
            cameraPermissionRequested = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        }
        if (permissionChanged != null) {
            // Reports the state read now, even while a request just made is still unanswered; the
            // answer comes later through onRequestPermissionsResult.
            permissionChanged.onCameraPermissionChanged(hasCameraPermission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && permissionChanged != null) {
            // An empty grantResults, which the platform gives when the request is interrupted,
            // counts as denied.
            permissionChanged.onCameraPermissionChanged(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}

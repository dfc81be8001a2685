/*
 * Asks for a list of runtime permissions supplied by the caller, then reports a single int under
 * "data_return" and finishes. A value of -2 means every permission was granted, and 0 or higher is
 * the index of the first refused one. A value of -1 means back was pressed, and -4 means system
 * settings write access is missing. Each outcome goes through backActivity.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionsActivity extends AppCompatActivity {
    ArrayList<String> lackPermissionList;
    static final int requestCodeNum=2;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        CustomApplication.addActivity(this);
        // The caller must supply this extra, because it is read without a null check on API 23 and
        // above.
        lackPermissionList=getIntent().getStringArrayListExtra("lackPermissionList");
        // Below API 23 no request is made, and the screen stays open until back returns -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!lackPermissionList.isEmpty()) {
                showPermission(lackPermissionList);
            }
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case requestCodeNum:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Reports -4 when system-settings write access is still missing after
                    // returning from requestCodeNum; otherwise it asks again for the remaining
                    // permissions.
                    if (!Settings.System.canWrite(this)) {
                        backActivity(-4);
                    } else {
                        if (!lackPermissionList.isEmpty()) {
                            showPermission(lackPermissionList);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showPermission(ArrayList<String> mPermissionList){
        String[] permissionArray = new String[mPermissionList.size()];
        int i=0;
        for(String permission:mPermissionList.toArray(permissionArray)){
            i++;
            if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){

            }
        }
        String[] permissions =mPermissionList.toArray(permissionArray);
        // All missing permissions are requested in one call, and the answer arrives in
        // onRequestPermissionsResult with code 124.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Stops at the first denied entry; for [A, B] with B denied, the result is 1.
                for(int i=0;i<permissions.length;i++) {
                    if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                        backActivity(i);
                        return;
                    }
                    perms.put(permissions[i], grantResults[i]);
                }
                // Reached only when no entry was denied, including when the arrays are empty, as
                // in an interrupted request.
                backActivity(-2);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    /**
     * Every outcome except -2 sets LoginActivity.permissionRefused to 1. The result code is always
     * RESULT_OK, so callers must read "data_return".
     */
    private void backActivity(int reData){
        Intent intent=new Intent();
        if(reData!=-2){
            LoginActivity.permissionRefused=1;
        }
        intent.putExtra("data_return", reData);
        setResult(RESULT_OK, intent);
        // finish returns control to the caller, which gets the intent in its onActivityResult.
        finish();

    }
    @Override
    public void onBackPressed() {
        // Back is reported as -1, so the caller treats it as a refusal.
        backActivity(-1);
    }
}

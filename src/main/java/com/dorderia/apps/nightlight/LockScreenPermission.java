/*
 * Asks the user to make MyAdmin an active device admin, or hides the lock-screen notice shown by
 * MainActivity. onCreate gets the DevicePolicyManager, builds the admin component and greys out
 * the enable button if the admin is already active. onClick either opens the system add-admin
 * screen with a two-part explanation, or writes false to the "lockScreenMsg" preference that
 * MainActivity reads in onResume. Either way the activity closes. MainActivity uses the granted
 * admin to lock the device when its countdown ends.
 */
package com.dorderia.apps.nightlight;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class LockScreenPermission extends Activity implements View.OnClickListener {
    public ComponentName adminComponent;
    public static DevicePolicyManager policyManager;
    public Button enableButton;
    public Button invisibleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_lock_screen_permission);

        policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, MyAdmin.class);

        invisibleButton = findViewById(R.id.btnInvisible);
        enableButton = findViewById(R.id.btnEnable);
        invisibleButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);

        // There is nothing to grant once the admin is active, so the button is only usable before
        // that.
        enableButton.setEnabled(!policyManager.isAdminActive(adminComponent));

    }

    //Button clicks
    @Override
    public void onClick(View v) {

        String explanation = getString(R.string.permision_msg1) +"\n\n"+getString(R.string.permision_msg2);

        //To activate the admin
        if (v == enableButton) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            // The explanation joins two string resources with a blank line and is shown on the
            // system admin screen.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
            startActivityForResult(intent, 1);
            finish();
        }
        //Close Message
        if (v == invisibleButton) {
            // MyApplication sets appContext in Application.onCreate, which runs before any
            // activity, so it is set here.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
            SharedPreferences.Editor editor = preferences.edit();
            // MainActivity reads this key with a default of true, so writing false hides its two
            // lock status labels from the next resume on.
            editor.putBoolean("lockScreenMsg", false);
            editor.apply();
            finish();
        }
    }

}

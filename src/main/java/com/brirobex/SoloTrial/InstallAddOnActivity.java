/*
 * Shows the add-on install prompt. Cancel closes it, and each tap on Install creates and runs a
 * new ApkDownloadTask bound to this activity.
 */
package com.brirobex.SoloTrial;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class InstallAddOnActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.install_overlay);
        com.apsalar.sdk.c.a("g_Prompt_Overlay_AddOn");

        Button cancelBtn = (Button) findViewById(R.id.overlay_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button installBtn = (Button) findViewById(R.id.overlay_install_btn);
        installBtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               new ApkDownloadTask(InstallAddOnActivity.this).execute();
           }
        });

    }
}

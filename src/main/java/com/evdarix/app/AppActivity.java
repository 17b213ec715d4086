/*
 * Shows a dialog with a kiosk message when the activity gets an intent carrying a
 * KIOSK_DISPLAY_MESSAGE extra, whether at launch or on a later intent; onCreate and onNewIntent
 * both pass their intent to handleIntent.
 */
package com.evdarix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evdarix.app.generated.BaseActivity;
import com.evdarix.standalone.app.dossierfamilialmagazine.R;

public final class AppActivity extends BaseActivity {
    /**
     * Does nothing when the extra is absent; the title comes from the app configuration, and the
     * single button has an empty listener, so pressing it only dismisses the dialog.
     */
    public void handleIntent(Intent intent) {
        if(intent.hasExtra("KIOSK_DISPLAY_MESSAGE")) {
            new AlertDialog.Builder(this)
                    .setTitle(getAppConfiguration().kioskTitle(this))
                    .setMessage(intent.getStringExtra("KIOSK_DISPLAY_MESSAGE"))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A running instance gets later intents here, not through getIntent().
        handleIntent(intent);
        super.onNewIntent(intent);
    }
}

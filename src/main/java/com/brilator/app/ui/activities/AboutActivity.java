/*
 * Shows the app version, a back button and information about the connected probe. Between onStart
 * and onStop it is the status listener of the injected image controller; on READY or
 * ALREADY_CONNECTED it asks the report writer to format the frame count and probe name and shows
 * the result, or a no-license text when that is null. Other statuses leave the not-connected text
 * set in onCreate.
 */
package com.brilator.app.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import app.capture.ImageController;
import app.capture.ReportWriter;
import app.capture.StatusListener;
import app.device.DeviceListener;

import com.brilator.app.R;
import com.brilator.app.dagger.MyApplication;

public class AboutActivity extends AppCompatActivity implements StatusListener {
    ImageController imageController;
    ReportWriter reportWriter;
    private AppCompatTextView versionText;
    private AppCompatTextView probeInfoText;
    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first: onStart and onStatusChanged use the two injected fields
        // without null checks.
        MyApplication.getComponent().inject(this);

        setContentView(R.layout.activity_about);

        versionText = findViewById(R.id.version_text);
        versionText.setText(getString(R.string.version_numbers, "1.3.1"));
        probeInfoText = findViewById(R.id.actualProbeInfo);
        probeInfoText.setText(getString(R.string.not_connected, 82));
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        imageController.setStateListener(this);
    }

    @Override
    protected void onStop() {
        // Removed before super.onStop, pairing with the registration in onStart, so the controller
        // holds this activity only while it is started.
        imageController.clearStateListener();
        super.onStop();
    }

    @Override
    public void onStatusChanged(DeviceListener.DeviceStatus status) {
        String info;
        switch (status) {
            case ALREADY_CONNECTED:
            case READY:
                info = reportWriter.format(imageController.getFrameCount(), imageController.getProbeName());
                if (info != null)
                    probeInfoText.setText(getString(R.string.probe_info, 82, info));
                else
                    probeInfoText.setText(getString(R.string.no_license_info, 82));
                break;
            default:
                break;
        }
    }
}

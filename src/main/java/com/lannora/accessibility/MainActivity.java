package com.lannora.accessibility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button button = (Button) findViewById(R.id.main_install);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startInstall();
            }
        });
    }

    private void startInstall() {
        // Only when the accessibility setting is off is the user sent to enable the service;
        // otherwise a short toast reports it is already on.
        boolean isOn = AppInstaller.isAccessibilitySettingsOn(this);
        if (isOn) {
            Toast.makeText(this, "已开启", Toast.LENGTH_SHORT).show();
        } else {
            AppInstaller.toAccessibilityService(this);
        }
    }

}

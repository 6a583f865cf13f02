/*
 * Shows a loading layout for half a second, then opens MainActivity, passing on either the
 * newProject flag or the project name it received, and finishes itself.
 */
package com.solderia.coolbeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

public class LoadingActivity extends Activity {

    private boolean newProject;
    private String projectName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        newProject = getIntent().getBooleanExtra("newProject", false);
        projectName = getIntent().getStringExtra("projectName");
        // The delay runs on a Handler bound to the thread running onCreate, the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openMainActivity();
            }
        }, 500);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // newProject takes precedence; with neither extra, MainActivity starts without project
        // extras.
        if (newProject)
            intent.putExtra("newProject", true);
        else if (projectName != null)
            intent.putExtra("projectName", projectName);
        startActivity(intent);
        finish();
    }
}

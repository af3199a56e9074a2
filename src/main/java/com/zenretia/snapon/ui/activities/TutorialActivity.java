package com.zenretia.snapon.ui.activities;

import android.os.Bundle;

import com.zenretia.snapon.R;
import com.zenretia.snapon.ui.activities.abs.BaseActivity;

import tutorial.TutorialDialog;

/**
 * Shows the tutorial dialog; the activity shows nothing else and finishes when the dialog closes.
 */
public class TutorialActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) new TutorialDialog()
                .show(getSupportFragmentManager(), "TUTORIAL_DIALOG_TAG");
    }
}

package com.ralrolio.dp11r;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The first-run guide. Leaving it through its button records that it has been shown.
 */
public class GuideActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_guide_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        MainActivity.setShowGuide(this);
        finish();
    }
}

package com.ralrolio.dp11r;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralrolio.dp11r.module.RepellerDevice;

public class ControlActivity extends AppCompatActivity {

    private static RepellerDevice mDevice;

    public static void setSelectedDevice(RepellerDevice device) {
        mDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
    }
}

/*
 * Displays the school bus layout; it extends AppCompatActivity directly and adds no fragment or
 * logic of its own.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.altelix.aikanbaobei.R;

public class SchoolBusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_bus);
    }
}

/*
 * Fixes the setup order for subclasses: the superclass onCreate, including any state restore from
 * the bundle, finishes before init runs, and init is not given the bundle.
 */
package com.zalrinex.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity whose setup lives in init, which runs at the end of onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    protected abstract void init();
}

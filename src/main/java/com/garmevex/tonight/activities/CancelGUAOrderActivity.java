/*
 * Screen for cancelling a guaranteed order; its onCreate only calls the base class and sets no
 * layout.
 */
package com.garmevex.tonight.activities;

import android.os.Bundle;

import com.garmevex.tonight.app.BaseActivity;

/**
 * 取消 guaranteed(担保) order 页面.
 */
public class CancelGUAOrderActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    
}

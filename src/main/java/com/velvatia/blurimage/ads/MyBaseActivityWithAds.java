package com.velvatia.blurimage.ads;

import android.support.v7.app.AppCompatActivity;

import adnetwork.FullScreenAd;

/**
 * Base of every screen; shows the ad network's full-screen ad when an editor is left.
 */
public class MyBaseActivityWithAds extends AppCompatActivity {

    public void showAdsFullWhenBackPressed() {
        new FullScreenAd(getApplicationContext()).show();
    }
}

package com.sellerex.titan;

import android.content.Intent;

/**
 * The game's connection to Google Play Games sign-in, which follows the activity's start and
 * stop. Sign-in itself is Google's service and is not part of this app, so the client only keeps
 * its state.
 */
public class GoogleServiceClient {
    public final GameApp gameApp;
    public boolean started;

    public GoogleServiceClient(GameApp gameApp) {
        this.gameApp = gameApp;
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

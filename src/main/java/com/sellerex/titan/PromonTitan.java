package com.sellerex.titan;

import android.content.Context;

/**
 * Keeps the GameApp passed to the constructor in a static field, so each new instance overwrites
 * it.
 */
public class PromonTitan {
    public static GameApp gameApp;

    public static byte[] getAppAttestationResposeToken(byte[] request) {
        return null;
    }

    public void addObserver(Context context){

    }

    public PromonTitan(GameApp game) {
        gameApp = game;
    }

}

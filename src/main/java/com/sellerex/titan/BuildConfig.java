package com.sellerex.titan;

import java.util.ArrayList;

/**
 * Build settings of the titan host layer. GameApp.isFeatureEnabled looks features up in
 * EnabledFeatures; this build enables none.
 */
public final class BuildConfig {
    public static final ArrayList<String> EnabledFeatures = new ArrayList<>();
}

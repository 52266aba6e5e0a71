package com.sellerex.titan;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Build settings of the titan host layer. GameApp.isFeatureEnabled looks features up in
 * EnabledFeatures; this build enables none.
 */
public final class BuildConfig {
    public static final ArrayList<String> EnabledFeatures = new ArrayList<>(Arrays.<String>asList());
}

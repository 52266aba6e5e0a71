/*
 * Launches GameApp through the package's launcher intent and checks the start-up path: the native
 * libraries are loaded, the app counts as foreground, the stage view and the Google purchase
 * manager are in place, and the engine received its lifecycle callbacks in a fixed order.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;



import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    @Test
    public void launcherIconStartsTheGameOnTheEngine() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.game");
        GameApp game = Robolectric.buildActivity(GameApp.class, launch).setup().get();

        assertTrue(TitanApplication.nativeLibrariesLoaded);
        assertTrue(TitanApplication.isInForeground());
        assertTrue(game.findViewById(R.id.stage) instanceof GL2JNISurfaceView);
        assertTrue(game.purchaseManager instanceof PurchaseManagerGoogle);
        // Cuts each logged call at its first parenthesis, keeps only callback names and
        // createGameMain, and drops repeats while keeping the order each was first seen; for
        // example "GameApp.nOnStart(...)" becomes "GameApp.nOnStart".
        List<String> calls = engine.lines().stream().map(l -> l.replaceAll("\\(.*", ""))
                .filter(l -> l.matches("\\w+\\.n?On\\w+|GameApp.createGameMain")).distinct()
                .collect(Collectors.toList());
        // Only the first seven names are compared, so later callbacks may follow them.
        assertEquals(List.of("TitanApplication.nOnNativeLibrariesLoaded", "GameApp.nOnApplicationCreate",
                "GameApp.createGameMain", "GameApp.nOnCreate", "GameApp.nOnAppStart", "GameApp.nOnStart",
                "GameApp.nOnResume"), calls.subList(0, 7));
        // The numbers 320, 470 and 160 must appear as consecutive arguments, after at least one
        // earlier argument.
        assertTrue(engine.lines().stream().anyMatch(l -> l.matches("GameApp.createGameMain\\(.*, 320, 470, 160, .*")));
    }
}

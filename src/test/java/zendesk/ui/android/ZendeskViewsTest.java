/*
 * Checks that three Zendesk conversation views draw their state. Each view gets a rendering with
 * text and a colour, is added to a host layout, measured, drawn into a bitmap, and scanned for
 * pixels close to that colour. A small host object supplies the lifecycle and saved-state owners,
 * which the views find through the view tree. A label with no text must draw none of its colour.
 */
package zendesk.ui.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewTreeLifecycleOwner;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;
import androidx.savedstate.ViewTreeSavedStateRegistryOwner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zendesk.ui.android.conversation.activitymessage.ActivityMessageRendering;
import zendesk.ui.android.conversation.activitymessage.ActivityMessageState;
import zendesk.ui.android.conversation.activitymessage.ActivityMessageView;
import zendesk.ui.android.conversation.messagelabel.MessageLabelRendering;
import zendesk.ui.android.conversation.messagelabel.MessageLabelState;
import zendesk.ui.android.conversation.messagelabel.MessageLabelView;
import zendesk.ui.android.conversations.informationbanner.InformationBannerRendering;
import zendesk.ui.android.conversations.informationbanner.InformationBannerState;
import zendesk.ui.android.conversations.informationbanner.InformationBannerView;

/** Job 34: the Zendesk views render their state in Compose and show it. */
@RunWith(RobolectricTestRunner.class)
public class ZendeskViewsTest {
    /** The screen that hosts the views, as Zendesk's messaging screen would. */
    static class Host implements LifecycleOwner, SavedStateRegistryOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final SavedStateRegistryController saved = SavedStateRegistryController.create(this);

        Host() {
            // Saved state must be restored while the lifecycle is still in its initial state, so
            // this call comes before the state is raised.
            saved.performRestore(null);
            // A resumed owner lets views that watch the lifecycle treat the screen as active.
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        public SavedStateRegistry getSavedStateRegistry() {
            return saved.getSavedStateRegistry();
        }
    }

    private Activity activity;
    private FrameLayout root;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        Host host = new Host();
        // Setting both owners on the root lets every view added below it find them by walking up
        // the tree.
        ViewTreeLifecycleOwner.set(root, host);
        ViewTreeSavedStateRegistryOwner.set(root, host);
        activity.setContentView(root);
    }

    /** Shows the view, lets Compose draw it, and counts the pixels of the given colour. */
    private int shown(View view, int color) {
        root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 320-pixel width and a height capped at 200 give the view a known size, whatever
        // the window's size.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A second idle lets the work triggered by the layout finish before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // A zero height would also make createBitmap throw, so this check guards the capture.
        assertTrue(view.isShown() && view.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts if it is nearly opaque and each channel lies within 39 of the
                // target, which admits anti-aliased edges; for 0xFFD32F2F, a red of 211 accepts
                // values from 172 to 250.
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 40
                        && Math.abs(Color.green(p) - Color.green(color)) < 40 && Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void viewsRenderTheirTextInTheirColour() {
        InformationBannerView banner = new InformationBannerView(activity);
        // The rendering function ignores the rendering it is given and returns a fresh one with
        // the text and colour.
        banner.render(r -> new InformationBannerRendering(new InformationBannerState("No connection", 0xFFD32F2F)));
        // More than ten matching pixels show that something was drawn in the given colour.
        assertTrue(shown(banner, 0xFFD32F2F) > 10);
        assertEquals(View.VISIBLE, banner.findViewById(R.id.zuia_information_banner_compose_view).getVisibility());

        ActivityMessageView typing = new ActivityMessageView(activity);
        typing.render(r -> new ActivityMessageRendering(new ActivityMessageState("Grace is typing", 0xFF1976D2)));
        assertTrue(shown(typing, 0xFF1976D2) > 10);

        MessageLabelView label = new MessageLabelView(activity);
        label.render(r -> new MessageLabelRendering(new MessageLabelState("Sent", 0xFF388E3C)));
        assertTrue(shown(label, 0xFF388E3C) > 10);
        // An empty label draws nothing.
        label.render(r -> new MessageLabelRendering(new MessageLabelState(null, 0xFF388E3C)));
        // Removing the label before showing it again makes shown lay it out afresh with the null
        // text; shown still requires a nonzero height, so the label keeps its space but paints no
        // pixel of its colour.
        root.removeView(label);
        assertEquals(0, shown(label, 0xFF388E3C));
    }
}

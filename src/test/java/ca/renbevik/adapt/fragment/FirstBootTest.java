/*
 * Marks the app ready for shipping from LINK management in super-user mode, then restarts it. The
 * next start shows the purchase warning with Accept hidden. Decline plays the introduction video,
 * and the Start LINK dialog follows. Accepting that dialog sets the shared preference
 * "WasAppPreviouslyBooted", so a further start shows no warning.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

/** After "App ready for shipping" the next start shows the first-boot warning, its tutorial, then Start. */
@RunWith(RobolectricTestRunner.class)
public class FirstBootTest {

    private static final String WARNING = "THANK YOU FOR YOUR PURCHASE!";

    @Test
    public void warningAfterShippingUntilStarted() {
        FragmentLayout activity = AppUnderTest.openWithoutDevice();
        assertFalse(AppUnderTest.dialogText().contains(WARNING));
        AppUnderTest.openMenu(activity, 1);
        // Super-user mode is set after Info opens (menu item 1) and before LINK management, where
        // the ready-for-shipping button is tapped.
        Tools.setMode(Tools.E_AppMode.SUPER_USER);
        InfoTest.openManagement(activity);
        activity.findViewById(R.id.btnReadyForShippingApp).performClick();
        AppUnderTest.idle();

        // Starts the app again; the warning must now be on top, unlike the first start checked
        // above.
        AppUnderTest.start(true);
        assertTrue(AppUnderTest.dialogText().contains(WARNING));
        // With Accept invisible, Decline is the only way on; it opens the introduction tutorial.
        assertEquals(View.INVISIBLE, AppUnderTest.topDialog().findViewById(R.id.btnAccept).getVisibility());
        AppUnderTest.tapInDialog(R.id.btnDecline);
        VideoView video = AppUnderTest.topDialog().findViewById(R.id.videoView1);
        assertTrue(shadowOf(video).getVideoPath().endsWith("00_introduction.mp4"));
        AppUnderTest.tapInDialog(R.id.btnExit);

        assertTrue(AppUnderTest.dialogText().contains("Start LINK"));
        AppUnderTest.tapInDialog(R.id.btnAccept);
        // The preference is read straight from "App_Shared_Prefs", with false as the default when
        // it is absent.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("App_Shared_Prefs", Context.MODE_PRIVATE).getBoolean("WasAppPreviouslyBooted", false));
        // A fresh start after Start LINK no longer shows the warning.
        AppUnderTest.start(true);
        assertFalse(AppUnderTest.dialogText().contains(WARNING));
    }
}

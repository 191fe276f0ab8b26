package ca.renbevik.adapt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ca.renbevik.adapt.fragment.FragmentLayout;
import standin.Link;
import standin.Radio;

/**
 * Starts the app as a user opens it, on Robolectric, its host here: the launcher activity with its
 * permissions granted, the stand-in LINKs bonded, then Connect tapped on the BLE LINK's row.
 * Prints the texts each screen shows and writes target/screen-*.png.
 * Run with: mvn -B -q test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        // The stand-in LINKs (stubs/link), bonded to this tablet: one BLE, one behind a serial dongle.
        Link link = Radio.ble("Link-0001", "00:11:22:33:44:01");
        Radio.serial("RNBT-0002", "00:11:22:33:44:02");

        Activity activity = Robolectric.buildActivity(FragmentLayout.class).setup().get();
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        show("Bluetooth list", dialog.getWindow().getDecorView(), "screen-bluetooth-list.png");

        // Connect, as a user taps it on the LINK's row.
        ListView list = dialog.findViewById(R.id.BTList);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvDeviceName)).getText().toString().equals(link.name))
                list.getChildAt(i).findViewById(R.id.btnConnect).performClick();

        // The app runs with its looper's clock kept with real time, as on a tablet, until its preset
        // shows and a moment after, for the first mode poll.
        TextView preset = activity.findViewById(R.id.btnPresetGoInfo);
        long end = System.currentTimeMillis() + 15000;
        while (!preset.getText().toString().equals("Running: " + link.presetName) && System.currentTimeMillis() < end)
            run(10);
        run(2000);
        show("main screen", activity.getWindow().getDecorView(), "screen-main.png");
    }

    /** Lets the main looper run for about millis, its clock moved on by the real time passed. */
    private static void run(long millis) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + millis;
        while (last < end) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    private static void show(String title, View root, String png) throws Exception {
        System.out.println("== " + title);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file.getPath() + ")");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}

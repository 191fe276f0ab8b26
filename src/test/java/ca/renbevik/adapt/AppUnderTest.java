package ca.renbevik.adapt;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ca.renbevik.adapt.fragment.FragmentLayout;

/**
 * Starts the app as its launcher does and reads what the screen shows.
 */
public class AppUnderTest {

    public static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * A new process in the app's terms: the statics that a restart rebuilds are dropped first,
     * because Robolectric keeps them between the tests of one class.
     */
    public static FragmentLayout start(boolean granted) {
        Tools.bluetoothListDialog = null;
        Tools.bluetoothLink = null;
        ca.renbevik.adapt.Bluetooth.BluetoothManager.mInstance = null;
        Application app = RuntimeEnvironment.getApplication();
        if (granted)
            Shadows.shadowOf(app).grantPermissions(PERMISSIONS);
        FragmentLayout activity = Robolectric.buildActivity(FragmentLayout.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Lets the main looper run, its clock kept with real time, until the condition holds; fails
     * after timeoutMillis.
     */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The row of the Bluetooth list that shows deviceName. */
    public static View deviceRow(String deviceName) {
        android.widget.ListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.BTList);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 600);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(deviceName))
                return list.getChildAt(i);
        throw new AssertionError("no row for " + deviceName);
    }

    /** Starts the app, taps Connect on the LINK's row and waits for the main UI with its preset. */
    public static FragmentLayout connect(standin.Link link) {
        FragmentLayout activity = start(true);
        deviceRow(link.name).findViewById(R.id.btnConnect).performClick();
        waitFor("the preset name", () -> presetButtonText(activity).equals("Running: " + link.presetName), 15000);
        // The start commands end with the hardware version, and over BLE the clock.
        waitFor("the start commands", () -> link.received.contains(link.ble ? '(' : '8'), 5000);
        return activity;
    }

    /** Starts the app and opens its main UI with no device, as a long press on the list's logo does. */
    public static FragmentLayout openWithoutDevice() {
        FragmentLayout activity = start(true);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.imgLogo).performLongClick();
        idle();
        return activity;
    }

    /** The rows of a list, laid out as the screen shows them. */
    public static List<View> rows(android.widget.ListView list) {
        if (list.getChildCount() < Math.min(list.getCount(), 8)) {
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 1200);
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** The first text of each row of a list. */
    public static List<String> rowTexts(android.widget.ListView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list))
            texts.add(texts(row).get(0));
        return texts;
    }

    /** Taps the list's row that shows text. */
    public static void tapRow(android.widget.ListView list, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (texts(rows.get(i)).contains(text)) {
                list.performItemClick(rows.get(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** Long-presses the list's row that shows text. */
    public static void longPressRow(android.widget.ListView list, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (texts(rows.get(i)).contains(text)) {
                list.getOnItemLongClickListener().onItemLongClick(list, rows.get(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** Taps the left menu's entry. */
    public static void openMenu(android.app.Activity activity, int index) {
        android.widget.ListView menu = activity.findViewById(android.R.id.list);
        menu.performItemClick(menu.getChildAt(index), index, index);
        idle();
    }

    /** Holds the view pressed for about millis, letting the commands go out, then releases it. */
    public static void hold(View view, long millis) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (long held = 0; held < millis; held += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The dialog on top: the last shown that is still showing. */
    public static android.app.Dialog topDialog() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    /** The texts of the dialog on top, in one string; "" when none shows. */
    public static String dialogText() {
        android.app.Dialog dialog = topDialog();
        return dialog == null ? "" : String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    /** Taps the view with that id in the dialog on top. */
    public static void tapInDialog(int id) {
        topDialog().findViewById(id).performClick();
        idle();
    }

    public static String presetButtonText(android.app.Activity activity) {
        TextView button = activity.findViewById(R.id.btnPresetGoInfo);
        return button == null ? "" : button.getText().toString();
    }

    /** Texts of the visible text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}

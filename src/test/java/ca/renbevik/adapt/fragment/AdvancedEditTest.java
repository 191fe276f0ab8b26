/*
 * Edits a custom preset with no device connected. The test opens option 3 of Mine.adas, changes a
 * station's travel cell and reverts it with the cell's button. It then types a new value and saves
 * under a new name, checking the written file and the Presets list. Helpers from PresetOptionsTest
 * and PresetBrowseTest find the list and the custom folder.
 */
package ca.renbevik.adapt.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ca.renbevik.adapt.AppUnderTest;
import ca.renbevik.adapt.R;

/** A preset's stations edited cell by cell, with Revert, and saved as a new custom preset. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedEditTest {

    @Test
    public void editRevertAndSaveAsNewPreset() throws Exception {
        FragmentLayout activity = AppUnderTest.openWithoutDevice();
        ListView list = PresetOptionsTest.customPresets(activity);
        PresetOptionsTest.option(list, "Mine.adas", 3);

        TableLayout table = activity.findViewById(R.id.table_layout);
        // The table holds two rows, and row 1 is station 1.
        assertEquals(2, table.getChildCount());
        // Station 1, travel: 300 (012C).
        LinearLayout cell = (LinearLayout) ((TableRow) table.getChildAt(1)).getChildAt(1);
        EditText travel = (EditText) cell.getChildAt(0);
        // Each cell pairs the value field with a Revert view, shown only while the value differs
        // from the one loaded.
        View revert = cell.getChildAt(1);
        assertEquals("300", travel.getText().toString());
        assertEquals(View.INVISIBLE, revert.getVisibility());

        travel.setText("301");
        assertEquals(View.VISIBLE, revert.getVisibility());
        revert.performClick();
        assertEquals("300", travel.getText().toString());
        assertEquals(View.INVISIBLE, revert.getVisibility());

        travel.setText("4096");
        activity.findViewById(R.id.btn_save).performClick();
        AppUnderTest.idle();
        ((EditText) AppUnderTest.topDialog().findViewById(R.id.nameEditText)).setText("Edited");
        AppUnderTest.tapInDialog(R.id.btnSave);

        File edited = new File(PresetBrowseTest.customFolder(), "Edited.adas");
        // The 4096 typed for travel is saved as the hex 1000 that opens the last group.
        assertEquals("A07000000" + "000000000000" + "1000006400C8", new String(Files.readAllBytes(edited.toPath())));
        // Back on Presets, the new preset is listed.
        list = PresetBrowseTest.openCustomPresets(activity);
        assertEquals(List.of("Edited.adas", "Mine.adas"), AppUnderTest.rowTexts(list));
    }
}

/*
 * Shows the stations of the preset file named by Tools.editedFile as an editable table, then lets
 * the user either back out or upload the result. onCreateView reads the whole file, builds a
 * Preset from its text and file name, and adds one row per station. Each row holds the index and
 * three EditTextWithRevertButton fields, which are also handed to the Station through its setters.
 * Cancel asks for confirmation before leaving. Save opens an UploadDialogAdvanced sized from the
 * screen and passes it the preset's name and hex content.
 */
package ca.renbevik.adapt.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ca.renbevik.adapt.Comm.Preset;
import ca.renbevik.adapt.Comm.Station;
import ca.renbevik.adapt.Components.EditTextWithRevertButton;
import ca.renbevik.adapt.Dialog.UploadDialogAdvanced;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AdvancedEditFragment extends Fragment
{
    /**
     * Holds the inflated layout, replaced on each onCreateView call.
     */
    private View mainView;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mainView = inflater.inflate (R.layout.edit_new_layout, container, false);

        // Every line, including the last, gets a trailing newline, so lines "a" and "b" become
        // "a\nb\n".
        StringBuilder text = new StringBuilder();

        // If reading fails, the text gathered so far, possibly empty, is still parsed into the
        // Preset below.
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(Tools.editedFile));
            String line;

            while((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e){}

        String fileContent = text.toString();
        // The file name given here is what Save later sends as FILENAME.
        Preset editedPreset = new Preset(fileContent, Tools.editedFile.getName());

        TextView txt_filename = mainView.findViewById (R.id.txt_filename);
        txt_filename.setText (Tools.editedFile.getName());
        TableLayout table_layout = mainView.findViewById(R.id.table_layout);

        for (int i = 0; i < editedPreset.stations.size(); i++)
        {
            TableRow tr = new TableRow(Tools.AppMainActivity);

            // Rows alternate shades by index: even rows, starting at index 0, are black and odd
            // rows are dark grey.
            if ((i % 2 == 0))
            {
                tr.setBackgroundColor(Color.parseColor("#000000"));
            }
            else
            {
                tr.setBackgroundColor(Color.parseColor("#3C3C3C"));
            }

            Station station = editedPreset.stations.get(i);

            // Station
            TextView tv_index = new TextView(Tools.AppMainActivity);
            tv_index.setText(String.valueOf(station.index));
            tv_index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            tv_index.setTextColor(getResources().getColor(R.color.color_white));
            tv_index.setGravity(Gravity.CENTER);
            tv_index.setPadding(0, 10, 0, 0);
            tr.addView(tv_index);

            // Travel
            station.setTravelM1(new EditTextWithRevertButton(Tools.AppMainActivity, String.valueOf(station.travel_m1)));
            tr.addView(station.getTravelM1());

            station.setTiltM2(new EditTextWithRevertButton(Tools.AppMainActivity, String.valueOf(station.tilt_m2)));
            tr.addView(station.getTiltM2());

            station.setPivotM3(new EditTextWithRevertButton(Tools.AppMainActivity, String.valueOf(station.pivot_m3)));
            tr.addView(station.getPivotM3());

            // A 1-pixel-wide, 100-pixel-high empty view gives every row a height of at least 100
            // pixels.
            tr.addView(new View(Tools.AppMainActivity), new TableRow.LayoutParams(1, 100));

            table_layout.addView(tr);
        }

        Button btn_cancel = mainView.findViewById (R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Yes leaves the editor through
                        // FragmentLayout.actTitlesFragment.showDetails; No only closes the dialog.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: // Yes button clicked
                                FragmentLayout.actTitlesFragment.showDetails(5);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Tools.AppMainActivity);
                builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

        Button btn_save = mainView.findViewById (R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                FragmentManager manager =  getFragmentManager();
                UploadDialogAdvanced upload_dialog = new UploadDialogAdvanced();
                Bundle args = new Bundle();

                // The screen size sets the dialog's geometry: it sits at the left edge just below
                // the action bar, spans the full width and takes 35% of the height, e.g. 1200
                // pixels tall gives Math.round(420.0) = 420.
                WindowManager wm = (WindowManager) Tools.AppMainActivity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                args.putInt(getString(R.string.ARGS_POS_X), 0);
                args.putInt(getString(R.string.ARGS_POS_Y), Tools.getActionBarHeight());
                args.putInt(getString(R.string.ARGS_WIDTH), width);
                args.putInt(getString(R.string.ARGS_HEIGHT), Math.round((height * 0.35f)));

                // The activity behind the dialog is dimmed to 0.75.
                args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);
                args.putString("FILENAME", editedPreset.name);
                // The preset is sent in hex form; it is read when the button is pressed, not when
                // the row views are built.
                args.putString("FILECONTENT", editedPreset.toHexString());
                upload_dialog.setArguments(args);
                upload_dialog.show(manager, "dialog");
            }
        });

        return mainView;
    }
}

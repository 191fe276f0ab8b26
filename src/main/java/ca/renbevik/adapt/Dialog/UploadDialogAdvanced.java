/*
 * Saves preset text, handed in through the fragment arguments, as a new file in the app's custom
 * presets folder under a name the user types. onCreateDialog builds a black, title-less dialog
 * whose position and size come from the arguments, and it keeps the content to be saved. onClick
 * then either closes the dialog or checks the typed name, builds the path, refuses an existing
 * file, writes the content and closes. A failed check or write shows a message and returns early,
 * leaving the dialog open.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.renbevik.adapt.Components.FontableButton;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class UploadDialogAdvanced extends DialogFragment implements View.OnClickListener {

    private String fileName = "";
    private String fileContent = "";
    private TextView tvDialogTitle;
    private EditText nameEditText;
    private ProgressBar uploadProgressBar;
    private File myFile;
    private CheckBox cbSendByEmail;
    private boolean mSendByEmail;

    /**
     * A public no-argument constructor lets the framework recreate the fragment, so all input
     * arrives through the arguments bundle.
     */
    public UploadDialogAdvanced() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = Tools.AppMainActivity.getLayoutInflater();
        // The arguments must be set before the dialog is shown. They are read without a null
        // check, both for the four position keys and for FILENAME and FILECONTENT.
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.upload_dialog_new, null);
        tvDialogTitle = view.findViewById(R.id.tvTitle);
        Button bttnSave = view.findViewById(R.id.btnSave);
        nameEditText = view.findViewById(R.id.nameEditText);
        nameEditText.setTextColor(Color.WHITE);
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
        cbSendByEmail = view.findViewById(R.id.cbSendByEmail);
        FontableButton bttnCancel = view.findViewById(R.id.btnCancel);

        bttnSave.setTextColor(Color.WHITE);
        bttnCancel.setTextColor(Color.WHITE);

        SpannableString dialogTitle = new SpannableString("SAVE THIS SEQUENCE IN MY CUSTOM PRESETS");
        Tools.SetToBold(dialogTitle, "MY CUSTOM PRESETS");
        tvDialogTitle.setText(dialogTitle);

        bttnSave.setOnClickListener(this);
        bttnCancel.setOnClickListener(this);

        Dialog dialog = new Dialog(Tools.AppMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Because of the LEFT|TOP gravity set below, lp.x and lp.y are pixel offsets from the
        // top-left corner. These attributes are changed in place before the dialog is shown.
        lp.x = args.getInt(getString(R.string.ARGS_POS_X));
        lp.y = args.getInt(getString(R.string.ARGS_POS_Y));
        lp.width = args.getInt(getString(R.string.ARGS_WIDTH));
        lp.height = args.getInt(getString(R.string.ARGS_HEIGHT));

        fileName = args.getString("FILENAME");
        fileContent = args.getString("FILECONTENT");

        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges, so large offsets or
        // sizes are not pulled back on screen.
        lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Only the Save and Cancel buttons register this listener, so any view other than Cancel
        // is handled as Save.
        if (v.getId() == R.id.btnCancel)
        {
            UploadDialogAdvanced.this.dismiss();
        }
        else
        {
            // The empty check comes first, so an empty field gets its own message before the name
            // rules in Tools.ValidateNameFile are applied.
            if (nameEditText.getText().toString().isEmpty())
            {
                Tools.showMessage("Enter a name");
                return;
            }

            else if (Tools.ValidateNameFile(nameEditText.getText().toString()) == false)
            {
                Tools.showMessage("Filename must must not exceed 15 characters and contain only valid characters.");
                return;

            }

            String rootPath = Tools.AppMainActivity.getExternalFilesDir(null).getPath();
            // For example, a files root of /ext/files, a folder string of Custom and the name Warm
            // give /ext/files/Custom/Warm.
            CharSequence presetPath = Tools.Concatenate(rootPath, "/", getString(R.string.AdaptPresetsFolderCustom), "/", nameEditText.getText());

            // The extension is added only when it is missing, so Warm becomes Warm.adas while
            // Warm.adas stays as it is.
            if ((presetPath.toString().endsWith(".adas")) == false)
            {
                presetPath = Tools.Concatenate(presetPath, ".adas");
            }
            myFile = new File(presetPath.toString());
            // An existing preset is never overwritten, so the user must choose another name.
            if (myFile.exists() == true)
            {
                Tools.showMessage("File already exists!");
                return;
            }

            try {
                // mkdirs creates the custom presets folder on first use, and createNewFile
                // reserves the name before anything is written.
                myFile.getParentFile().mkdirs();
                myFile.createNewFile();
            } catch (IOException exception) {
                Tools.showMessage("Could not create file!");
                return;
            }

            try {
                myFile.getParentFile().mkdirs();
                myFile.createNewFile();
            } catch (IOException exception) {
                Tools.showMessage("Could not create file!");
                return;
            }

            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(myFile);
                // OutputStreamWriter uses the platform default charset, and closing the writer
                // flushes its buffered text before the stream itself is closed.
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                // Writer.append writes a null fileContent as the four characters null.
                myOutWriter.append(fileContent);
                myOutWriter.close();
                fOut.close();
                Tools.showMessage("Custom preset " + nameEditText.getText() + " added successfully !");
                Tools.showMessage("Saved to ", myFile.getPath());
            } catch (Exception exception) {
                // The file is let go and removed, so the name can be saved again, and the dialog
                // stays open for another try.
                if (fOut != null)
                    try { fOut.close(); } catch (IOException ignored) { }
                myFile.delete();
                Tools.showMessage("Error writing to file!");
                return;
            }

            // The dialog closes once the preset is written.
            UploadDialogAdvanced.this.dismiss();
            FragmentLayout.actTitlesFragment.showDetails(5);
        }
    }

}

/*
 * Lets the user name a sequence, then receives it from the link and writes it to a .adas file in
 * the custom presets folder, with a progress bar and optional email. onClick validates the name
 * and path, then queues two commands: a frame receive with this dialog as listener, and a send of
 * the preset name whose reply updates the displayed preset name. OnDataReceived passes progress
 * frames to TrameDone and the final response to Done, which writes the file, mails it if the
 * checkbox was ticked at Save time, and dismisses.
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

import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.DataListenerInterface;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Components.FontableButton;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.fragment.FragmentLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class UploadDialog extends DialogFragment implements DataListenerInterface, View.OnClickListener
{
    private File myFile;
    private EditText nameEditText;
    private TextView tvDialogTitle;
    private ProgressBar uploadProgressBar;
    /**
     * Read from the checkbox when Save is pressed, so later toggles do not change what Done does.
     */
    private boolean mSendByEmail;
    private CheckBox cbSendByEmail;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = Tools.AppMainActivity.getLayoutInflater();
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.upload_dialog_new, null);

        tvDialogTitle = view.findViewById(R.id.tvTitle);
        Button btnSave = view.findViewById(R.id.btnSave);
        nameEditText = view.findViewById(R.id.nameEditText);
        nameEditText.setTextColor(Color.WHITE);
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar);

        cbSendByEmail = view.findViewById(R.id.cbSendByEmail);

        FontableButton btnCancel = view.findViewById(R.id.btnCancel);

        btnSave.setTextColor(Color.WHITE);
        btnCancel.setTextColor(Color.WHITE);

        // Only the MY CUSTOM PRESETS part of the title is handed to the bold styling.
        SpannableString Message = new SpannableString("SAVE THIS SEQUENCE IN MY CUSTOM PRESETS");
        Tools.SetToBold(Message, "MY CUSTOM PRESETS");
        tvDialogTitle.setText(Message);

        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        Dialog dialog = new Dialog(Tools.AppMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.x = args.getInt(getString(R.string.ARGS_POS_X));
        params.y = args.getInt(getString(R.string.ARGS_POS_Y));
        params.width = args.getInt(getString(R.string.ARGS_WIDTH));
        params.height = args.getInt(getString(R.string.ARGS_HEIGHT));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return dialog;
    }

    private void TrameDone(final int Number, final int Quantity)
    {
        Tools.AppMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                uploadProgressBar.setMax(Quantity);
                // Number is zero-based, so frame 4 of 10 shows progress 5 of 10.
                uploadProgressBar.setProgress(Number + 1);
            }
        });
    }

    private void Done(byte[] response)
    {
        Tools.AppMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The title changes through runOnUiThread, while the file work below runs on the
                // calling thread.
                tvDialogTitle.setText("DONE");
            }
        });

        try
        {
            myFile.getParentFile().mkdirs();
            myFile.createNewFile();
        }
        catch (IOException e1)
        {
            Tools.showMessage("Could not create file!");
            // Returning here skips dismiss, so the dialog stays open after a failed create.
            return;
        }

        FileOutputStream fOut = null;
        try
        {
            fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(Tools.getStringFromBytes(response));
            myOutWriter.close();
            fOut.close();
            // Cleared after a full write, so a later failure in mailing or in the message keeps
            // the file and the catch does not close the stream again.
            fOut = null;

            if(mSendByEmail)
            {
                String Subject = String.format("PRESET_%s", myFile.getName());
                Tools.SendMailToTechRenbeVik(Subject, myFile);
            }

            Tools.showMessage("Saved to ", myFile.getPath());
        }
        catch (Exception e)
        {
            // A file that could not be written whole is let go and removed, so the name can be
            // saved again.
            if (fOut != null)
            {
                try { fOut.close(); } catch (IOException ignored) { }
                myFile.delete();
            }
            Tools.showMessage("Error writing to file!");
            CommunicationsManager.Remove();
        }

        this.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        // Only Save and Cancel use this listener, so any other id is treated as Save.
        if (v.getId() == R.id.btnCancel)
        {
            this.dismiss();
            return;
        }
        else mSendByEmail = cbSendByEmail.isChecked();

        // Checks run in order: empty name, then the name rules, then whether the file already
        // exists.
        if (nameEditText.getText().toString().isEmpty())
        {
            Tools.showMessage("Enter a name");
            return;
        }

        if(!Tools.ValidateNameFile((nameEditText.getText().toString())))
        {
            Tools.showMessage("Filename must must not exceed 15 characters and contain only valid characters.");
            return;
        }

        // Example: the name Run1 gives the external files folder, then the custom presets folder,
        // then Run1.adas; a name already ending in .adas gets no second suffix.
        String path = Tools.Concatenate(Tools.AppMainActivity.getExternalFilesDir(null).getPath(), "/", getString(R.string.AdaptPresetsFolderCustom),"/",nameEditText.getText()).toString();

        if (!path.endsWith(".adas"))
        {
            path = Tools.Concatenate(path, ".adas").toString();
        }

        myFile = new File(path);

        if (myFile.exists())
        {
            Tools.showMessage("File already exists!");
            return;
        }

        uploadProgressBar.setProgress(0);

        final String formattedFileName = Tools.GetFileNameFromFilePath(myFile.getAbsolutePath());

        // Both commands go to the queue in one call, the receive command ahead of the name send.
        CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_Receive_Trame, this), new Command(E_LINK_COMMAND.Comm_Send_Preset_Name, formattedFileName.getBytes(), new DataListenerInterface()
        {
            @Override
            public void OnDataReceived(byte[] response)
            {
                // A first reply byte of 1 is taken as acceptance of the name.
                if (response != null && response[0] == 1)
                {
                    FragmentLayout.UpdatePresetName(formattedFileName);
                }
            }
        }));
    }

    @Override
    public void OnDataReceived(byte[] response)
    {
        if(response != null)
        {
            // A first byte of 0x50 marks a progress frame with the frame number at [1] and the
            // count at [2]; any other non-null response is the complete sequence.
            if (response[0] == 0x50)
            {
                TrameDone(response[1], response[2]);
            }
            else
            {
                Done(response);
            }
        }
    }
}

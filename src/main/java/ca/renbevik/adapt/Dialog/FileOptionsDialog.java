/*
 * Shows a list of actions for one file, titled with its path, and forwards the chosen action to
 * the target fragment as a File built from that path. onCreate takes the target fragment as the
 * FileOptionsInterface callback. The target must therefore be set, and must implement the
 * interface, before the dialog is created.
 */
package ca.renbevik.adapt.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

import java.io.File;

public class FileOptionsDialog extends DialogFragment {

    private FileOptionsInterface fileInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the target fragment implements FileOptionsInterface.
        fileInterface = (FileOptionsInterface) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // If no path argument was passed, both the title and any File handed on use the text fail.
        final String path = args.getString("path", "fail");
        AlertDialog.Builder builder = new AlertDialog.Builder(Tools.AppMainActivity);
        builder.setTitle(path);

        builder.setItems(R.array.fileOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Item positions 0 to 3 follow the order of the fileOptions array resource; any
                // other index only dismisses.
                switch (i) {
                    case 0:
                        // Open option
                        fileInterface.openFile(new File(path));
                        break;
                    case 1:
                        // Rename option
                        fileInterface.renameFile(new File(path));
                        break;
                    case 2:
                        // Delete option
                        fileInterface.deleteFile(new File(path));
                        break;
                    case 3:
                        // Edit option
                        fileInterface.editFile(new File(path));
                        break;
                    default:
                        dismiss();
                        break;
                }
            }
        });
        return builder.create();
    }

    public interface FileOptionsInterface {
        void openFile(File file);
        void renameFile(File file);
        void deleteFile(File file);
        void editFile(File file);
    }

}

/*
 * Shows a file browser over two preset folders, one for the company's presets and one for the
 * user's own, with a pair of checkable tabs to switch between them. Choosing a tab calls
 * SetCurrentDirectory, which updates the tab highlights and icons and then hands the folder to
 * openFile to fill the list. From there, tapping a folder opens it in place, and tapping a file
 * hands it to another activity. Long-pressing an entry opens FileOptionsDialog, which targets this
 * fragment and offers the rename, delete, edit and open actions this class implements.
 */
package ca.renbevik.adapt.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import ca.renbevik.adapt.Components.CheckableRelativeLayout;
import ca.renbevik.adapt.Components.DownloadActivity;
import ca.renbevik.adapt.Components.FilesAdapter;
import ca.renbevik.adapt.Components.FontableTextView;
import ca.renbevik.adapt.Dialog.FileOptionsDialog;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

import java.io.File;

public class PresetFragment extends Fragment implements AdapterView.OnItemLongClickListener, FileOptionsDialog.FileOptionsInterface {
	private CheckableRelativeLayout crlCompanyPresets = null;
	private CheckableRelativeLayout crlCustomPresets = null;
	private FontableTextView companyTextTitle = null;
	private FontableTextView companyTextSubTitle = null;
	private FontableTextView customTextTitle = null;
	private FontableTextView customTextSubTitle = null;
	private ImageView ivCompanyPresets = null;
	private ImageView ivCustomPresets = null;
	private ListView lvFiles = null;

	File presetFile;
	private View mainView;

	/**
	 * Assigned in onCreateView. SetCurrentDirectory tells the tabs apart by comparing against
	 * customDirectory by reference, so both must be set before it first runs.
	 */
	private File companyDirectory = null;
	private File customDirectory = null;
	/**
	 * The folder now shown in the list. Rename and delete reload it after they change the file
	 * system.
	 */
	private File currentDirectory = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.presets_layout, container, false);

		crlCompanyPresets = mainView.findViewById(R.id.viewBtnCompanyPresets);
		crlCustomPresets = mainView.findViewById(R.id.viewBtnCustomPresets);

		View includeTextCompanyPresetsLayout = mainView.findViewById(R.id.includeTextCompanyPresets);
		View includeTextCustomPresetsLayout = mainView.findViewById(R.id.includeTextCustomPresets);

		lvFiles = mainView.findViewById(R.id.listFiles);

		companyTextTitle = includeTextCompanyPresetsLayout.findViewById(R.id.tvMainText);
		companyTextSubTitle = includeTextCompanyPresetsLayout.findViewById(R.id.tvSubText);

		customTextTitle = includeTextCustomPresetsLayout.findViewById(R.id.tvMainText);
		customTextSubTitle = includeTextCustomPresetsLayout.findViewById(R.id.tvSubText);

		ivCompanyPresets = crlCompanyPresets.findViewById(R.id.iconCompanyPresets);
		ivCustomPresets = crlCustomPresets.findViewById(R.id.iconCustomPresets);

		companyTextTitle.setText("ADAPT-SOLUTIONS PRESETS");
		companyTextSubTitle.setText("Load manufacturer presets");

		customTextTitle.setText("MY CUSTOM PRESETS");
		customTextSubTitle.setText("Load my custom presets");

		crlCompanyPresets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking a tab that is already checked does nothing, so the list is not rebuilt
				// for the folder already shown.
				if (!crlCompanyPresets.isChecked())
					SetCurrentDirectory(companyDirectory);
			}
		});

		crlCustomPresets.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!crlCustomPresets.isChecked())
					SetCurrentDirectory(customDirectory);
			}
		});

		// Fetched here, after the listeners are set but before the first SetCurrentDirectory.
		// openFile calls isDirectory on its argument, so it would fail on a null folder.
		companyDirectory = Tools.GetCompanyPresetsDirectory();
		customDirectory = Tools.GetCustomPresetsDirectory();

		SetCurrentDirectory(companyDirectory);

		return mainView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Tools.ShowBigWarning(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_PRESET), mainView);
	}

	/**
	 * Any folder other than the exact customDirectory object selects the company tab. For example,
	 * companyDirectory and a separate File with the same path as customDirectory both take the
	 * else branch.
	 */
	private void SetCurrentDirectory(File customPresets) {
		this.currentDirectory = customPresets;

		if (customPresets == customDirectory) {
			crlCompanyPresets.setChecked(false);
			crlCustomPresets.setChecked(true);

			companyTextTitle.setChecked(false);
			companyTextSubTitle.setChecked(false);

			customTextTitle.setChecked(true);
			customTextSubTitle.setChecked(true);

			ivCompanyPresets.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.presets_aspresets_icon_inactive));
			ivCustomPresets.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.presets_custompresets_icon_active));
		} else {
			crlCompanyPresets.setChecked(true);
			crlCustomPresets.setChecked(false);

			companyTextTitle.setChecked(true);
			companyTextSubTitle.setChecked(true);

			customTextTitle.setChecked(false);
			customTextSubTitle.setChecked(false);

			ivCompanyPresets.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.presets_as_icon_active));
			ivCustomPresets.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.presets_custompresets_icon_inactive));
		}

		// Goes through openFile, so the usual directory handling applies, including dropping the
		// first entry at a preset root.
		openFile(currentDirectory);
	}

	@Override
	public void onStart() {
		// Tapping an entry goes back through openFile, so folders open in place and files go to
		// another activity.
		lvFiles.setOnItemLongClickListener(this);
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = (File) parent.getItemAtPosition(position);
				openFile(f);
			}
		});
		super.onStart();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		File selectedFile = (File) lvFiles.getAdapter().getItem(position);
		// Compares absolute paths with either preset root. A long press on an entry that is itself
		// a root still returns true but opens no options dialog.
		if (!selectedFile.getAbsolutePath().equals(Tools.GetCompanyPresetsDirectory().getAbsolutePath()) && !selectedFile.getAbsolutePath().equals(Tools.GetCustomPresetsDirectory().getAbsolutePath())) {
			File f = (File) parent.getAdapter().getItem(position);

			DialogFragment fileOptionsDialog = new FileOptionsDialog();

			Bundle args = new Bundle();
			args.putString("path", f.getPath());
			fileOptionsDialog.setArguments(args);
			// Makes this fragment the dialog's target, so the dialog can reach the
			// FileOptionsInterface methods below.
			fileOptionsDialog.setTargetFragment(this, 0);
			fileOptionsDialog.show(getFragmentManager(), "FileOptions");
		}
		// Returning true consumes the long press, so the item click listener does not also fire
		// for the same touch.
		return true;
	}

	/**
	 * Shared by the rename and delete dialogs. It only closes the dialog.
	 */
	private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	@Override
	public void openFile(final File f) {

		if (f.isDirectory()) {
			this.currentDirectory = f;
			final FilesAdapter adapter = new FilesAdapter(Tools.AppMainActivity, currentDirectory);
			lvFiles.setAdapter(adapter);
			// Only at either preset root, and only when the list holds more than one entry, the
			// adapter's first entry is removed and the list refreshed. Subfolders keep every
			// entry.
			if (lvFiles.getCount() > 1 && (currentDirectory.getAbsolutePath().equals(Tools.GetCompanyPresetsDirectory().getAbsolutePath()) || currentDirectory.getAbsolutePath().equals(Tools.GetCustomPresetsDirectory().getAbsolutePath()))) {
				adapter.Remove(0);
				adapter.notifyDataSetChanged();
			}
		} else {
			// A file that cannot be read is silently ignored.
			if (f.canRead()) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);

				if (f.getName().endsWith(".adas")) {
					intent.setData(Uri.fromFile(f));
					intent.setClass(Tools.AppMainActivity, DownloadActivity.class);
					startActivity(intent);
				} else {
					Uri uri = Uri.fromFile(f);
					String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
					String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					intent.setDataAndType(uri, mimetype != null ? mimetype : "*/*");
					startActivity(Intent.createChooser(intent, "Open using:"));
				}
			}
		}
	}

	@Override
	public void renameFile(final File f) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(Tools.AppMainActivity);
		final EditText input = new EditText(Tools.AppMainActivity);
		input.setHint("Enter new name:");
		alert.setView(input);
		alert.setTitle(Tools.Concatenate("Rename ", f.getName()).toString());
		alert.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// If ValidateNameFile rejects the text, the dialog just closes with nothing
				// renamed and no reload.
				if (Tools.ValidateNameFile(input.getText().toString())) {
					// The new path is the old parent folder, "/", the typed name and then
					// Tools.getExtension(f), so the user types the name without the extension.
					// Whether or not the rename succeeds, the current folder is reloaded.
					if (!f.renameTo(new File(Tools.Concatenate(f.getParent(), "/", input.getText().toString(), Tools.getExtension(f)).toString())))
						Tools.showMessage("Could not rename ", f.getName());
					openFile(currentDirectory);
				}
			}
		});
		alert.setNegativeButton("Cancel", cancelListener);
		alert.create().show();
	}

	@Override
	public void deleteFile(final File f) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(Tools.AppMainActivity);
		String warning = "Are you sure you want to delete the directory and all of it's content?";

		alert.setMessage(warning);
		alert.setTitle(Tools.Concatenate("Delete ", f.getPath()).toString());
		alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The current folder is reloaded after the delete so the list no longer shows the
				// removed entry.
				DeleteRecursive(f);
				openFile(currentDirectory);
			}
		});
		alert.setNegativeButton("Cancel", cancelListener);
		alert.create().show();
	}

	@Override
	public void editFile(File file) {
		// Hands the file to the editor through the static Tools.editedFile field, which must be
		// set before showDetails switches screens.
		Tools.editedFile = file;
		Log.d("Edited File", file.getName());
		FragmentLayout.actTitlesFragment.showDetails(6);
	}

	/**
	 * Depth-first: children are deleted before their parent, since File.delete fails on a
	 * directory that still has contents.
	 */
	private void DeleteRecursive(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				DeleteRecursive(child);
			}
		}
		f.delete();
	}
}

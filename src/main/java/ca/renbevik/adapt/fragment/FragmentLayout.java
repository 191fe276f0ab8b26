/*
 * Hosts a left-side menu list (TitlesFragment) and a details frame, putting one fragment per menu
 * entry into that frame. A home ViewFlipper switches between a disconnected view and the connected
 * UI. Startup runs in order: onCreate loads fonts and the layout, then asks for Bluetooth and
 * location permissions. Only when every permission is granted does onPermissionsGranted set up
 * storage, tutorials, the Bluetooth state receiver and the device list dialog. On connect,
 * LoadUIOnConnection queues the preset-name and version commands and restores the last selected
 * entry. State lives in static fields, and LoadUIOnConnection and UpdatePresetName post their view
 * work through runOnUiThread.
 */
package ca.renbevik.adapt.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.renbevik.adapt.Bluetooth.BluetoothManager;
import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Components.ActivityChecker;
import ca.renbevik.adapt.Components.CustomAdapter;
import ca.renbevik.adapt.Components.PresetInfoActionProvider;
import ca.renbevik.adapt.Dialog.BigWarningDialog;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.VideoTutorial.VideoTutorialManager;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FragmentLayout extends ActivityChecker
{
	/**
	 * Index of the fragment now in the details frame; -1 means none yet. showDetails treats -1 as
	 * entry 0, and LoadUIOnConnection sets it to -1 so the next showDetails always replaces the
	 * fragment.
	 */
	public static int CurrentlySelectedFragment = -1;
	/**
	 * Menu entry whose fragment is shown. onBackPressed switches on it, and SetFragmentMenuEnabled
	 * leaves that row untouched.
	 */
	public static int CurrentIndex;
	/**
	 * Set by the constructor, so Instance returns the most recently constructed activity, or null
	 * before any exists.
	 */
	private static FragmentLayout m_self = null;
	public static TitlesFragment actTitlesFragment;
	private static BigWarningDialog mAppNotPreviouslyBootedBigWarningDialog;
	private static PresetInfoActionProvider mPresetInfoActionProvider;
	private static String mPresetName;
	public static Typeface tfLight;
	public static Typeface tfMedium;
	public static Typeface linkTypeFace;
	private static ListView titlesListView;
	private static Menu mMenu;
	private static ViewFlipper vfHomeFlipper;

	private static final int PERMISSION_STORAGE = 0;

	static
	{
		// Runs when the class loads, so the library is in place before the native TransferData can
		// be called.
		System.loadLibrary("BootloaderHandler");
	}

	public static FragmentLayout Instance()
	{
		return m_self;
	}

	public FragmentLayout()
	{
		m_self = this;
	}

	public static PresetFragment presetFragment;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem item;

		getMenuInflater().inflate(R.menu.actionmenu, menu);
		item = menu.findItem(R.id.menuCurrentPreset);
		// A new provider replaces the static one each time the menu is built. Until then,
		// UpdatePresetName and SetFragmentMenuEnabled skip the button because the field is null.
		mPresetInfoActionProvider = new PresetInfoActionProvider(Tools.AppMainActivity);
		item.setActionProvider(mPresetInfoActionProvider);
		mMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		try
		{
			// The listener is attached again on every menu open. Any exception, such as the item
			// being absent, is ignored and the menu still opens. Returning false lets normal item
			// handling go on.
			menu.findItem(R.id.menuTryReconnect).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					Tools.triggerRebirth();
					return false;
				}
			});
		}
		catch(Exception ex)
		{ }

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.menuLinkInfo)
			Tools.ShowBigWarning(getString(R.string.ARGS_WINDOW_TYPE_FOLIO_WARNING), null);

		return super.onOptionsItemSelected(item);
	}

	//Back key steps back within the Info and Edit views, otherwise returns to the first menu entry.
	@Override
	public void onBackPressed()
	{
		try
		{
			// May be null or any fragment type, so each case below checks before using it.
			Fragment frg = getFragmentManager().findFragmentById(R.id.details);

			switch(CurrentIndex)
			{
				case 0:
					super.onBackPressed();
					break;

				case 1://If on InfoFragment
					if(frg instanceof InfoFragment)
					{
						InfoFragment infoFrag = (InfoFragment) frg;

						// A flipper showing a later child steps back one view; on its first child,
						// back returns to menu entry 0.
						if(infoFrag.vFlipper.getDisplayedChild() != 0)
							infoFrag.ShowPreviousView();
						else
							actTitlesFragment.showDetails(0);
					}
					else
						super.onBackPressed();
					break;

				case 2://If on EditFragment
					// If the frame holds another type, the cast throws, and the catch falls back
					// to the default back behaviour.
					EditFragment editFrag = (EditFragment) frg;
					if(editFrag != null)
					{
						if(editFrag.currentView == EditFragment.EditViews.ADD_MOVE_POINT_BLANK)
						{
							editFrag.setDefaultView();
						}
						else
							actTitlesFragment.showDetails(0);
					}
					else
						super.onBackPressed();
					break;

				// Entries 3 and above always return to entry 0.
				default:
					actTitlesFragment.showDetails(0);
					break;
			}
		}
		catch(Exception ex)
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		tfLight = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.Light_Font));
		tfMedium = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.Medium_Font));
		linkTypeFace = Typeface.createFromAsset(getAssets(), "fonts/NEURPOLI.TTF");

		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.fragment_layout);
		setTitle("");

		//Check permissions for android 6 and above
		Tools.Init(this);

		// The flag stays set while the request is pending. Both onPermissionsGranted and
		// handlePermissionsDenied clear it.
		Tools.setIsRequestingPermission(true);
		checkAndRequestPermissions();
	}

	/**
	 * Matched in onRequestPermissionsResult, so results carrying another request code are ignored.
	 */
	private int REQUEST_PERMISSIONS_CODE = 101;

	private void checkAndRequestPermissions()
	{
		String[] permissions;

		// Android 12 and later add the runtime permissions BLUETOOTH_CONNECT and BLUETOOTH_SCAN.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			permissions = new String[]{
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			};
		else
			permissions = new String[]{
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			};

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// When everything is already granted, setup continues at once with no system dialog.
			// Otherwise the answer arrives in onRequestPermissionsResult.
			if(!hasPermissions(permissions))
				ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_CODE);
			else
				onPermissionsGranted();
		}
	}

	private boolean hasPermissions(String... permissions)
	{
		// Stops at the first permission not granted; an empty list counts as granted.
		for(String permission : permissions)
		{
			if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if(requestCode == REQUEST_PERMISSIONS_CODE)
		{
			// An interrupted request delivers empty arrays, which count as not granted.
			boolean allGranted = grantResults.length > 0;

			// Every denied entry is logged. When the rationale check is false after a denial,
			// further requests no longer prompt. Example: four permissions with one denied gives
			// allGranted false, so the settings dialog is shown.
			for(int i = 0; i < permissions.length; i++)
			{
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					Log.d("PermissionsResult", "Permission denied: " + permissions[i]);

					if(!ActivityCompat.shouldShowRequestPermissionRationale(Tools.AppMainActivity, permissions[i]))
						Log.d("PermissionsResult", "Don't ask again selected for: " + permissions[i]);

					allGranted = false;
				}
				else
					Log.d("PermissionsResult", "Permission granted: " + permissions[i]);
			}

			if(allGranted)
				onPermissionsGranted();
			else
				handlePermissionsDenied();
		}
	}

	private void handlePermissionsDenied()
	{
		Tools.setIsRequestingPermission(false);
		showPermissionsDeniedDialog();
	}

	private void showPermissionsDeniedDialog()
	{
		// The positive button opens this app's system details screen, built from a package URI,
		// where permissions can be granted by hand.
		new AlertDialog.Builder(Tools.AppMainActivity)
				.setTitle("Permissions Required")
				.setMessage("This app requires certain permissions to function correctly. Please grant the required permissions in the app settings.")
				.setPositiveButton("Go to Settings", (dialog, which) ->
				{
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					startActivity(intent);
				})
				.setNegativeButton("Cancel", (dialog, which) ->
				{
					// User cancelled the dialog
				})
				.show();
	}

	private void onPermissionsGranted()
	{
		Tools.setIsRequestingPermission(false);
		// Storage and tutorials are set up before any view or receiver work below.
		Tools.SetupStorage();
		VideoTutorialManager.Init(this);

		vfHomeFlipper = findViewById(R.id.homeViewFlipper);
		vfHomeFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Unregistered in onDestroy.
		registerReceiver(BluetoothManager.BluetoothReceiver, filter);

		// Shows the device list right away so a device can be picked.
		Tools.showBluetoothListDialog(null);

		// After "App ready for shipping" the first start shows the welcome warning over the list.
		if(!Tools.appPreviouslyBooted())
			mAppNotPreviouslyBootedBigWarningDialog = Tools.ShowBigWarning(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_APP_NOT_PREVIOUSLY_BOOTED), null, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		try
		{
			// If one dispose call throws, the later steps, including unregistering the receiver,
			// are skipped and only a log line remains.
			Tools.bluetoothLink.dispose();
			CommunicationsManager.dispose();
			mMenu = null;

			unregisterReceiver(BluetoothManager.BluetoothReceiver);
		}
		catch(Exception ex)
		{
			Log.e("FRAGMENT_LAYOUT", "Error disposing frament layout");
		}
	}

	public static class TitlesFragment extends ListFragment
	{
		/**
		 * True only when the details frame exists and is visible.
		 */
		public boolean mDualPane;

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			// Drawables come in active/inactive pairs, one pair per entry in menu order: pendant,
			// info, edit, bypass, reset, presets. They go to CustomAdapter together with the
			// menuOptions strings.
			int[] iconIds = new int[]{
					R.drawable.left_menu_active_pendant_icon,
					R.drawable.left_menu_inactive_pendant_icon,
					R.drawable.left_menu_active_info_icon,
					R.drawable.left_menu_inactive_info_icon,
					R.drawable.left_menu_active_edit_icon,
					R.drawable.left_menu_inactive_edit_icon,
					R.drawable.left_menu_active_bypass_icon,
					R.drawable.left_menu_inactive_bypass_icon,
					R.drawable.left_menu_active_reset_icon,
					R.drawable.left_menu_inactive_reset_icon,
					R.drawable.left_menu_active_presets_icon,
					R.drawable.left_menu_inactive_presets_icon};

			CustomAdapter adapter = new CustomAdapter(Tools.AppMainActivity, getResources()
					.getStringArray(R.array.menuOptions), iconIds);

			setListAdapter(adapter);

			// Check to see if we have a frame in which to embed the details
			// fragment directly in the containing UI.
			View detailFrame = Tools.AppMainActivity.findViewById(R.id.details);
			mDualPane = detailFrame != null && detailFrame.getVisibility() == View.VISIBLE;

			// The "curChoice" key matches onSaveInstanceState, and the restored value replaces the
			// static one.
			if(savedInstanceState != null)// Restore last state for checked position.
				CurrentlySelectedFragment = savedInstanceState.getInt("curChoice", 0);

			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// On a first start the value is -1, so BasicFragment is shown.
			showDetails(CurrentlySelectedFragment);

			// Stored after showDetails, so the SetFragmentMenuEnabled call inside the first
			// showDetails finds no list yet and does nothing.
			titlesListView = getListView();
			actTitlesFragment = this;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", CurrentlySelectedFragment);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			showDetails(position);
		}

		// Shows the fragment for the selected menu entry in the details frame.
		public void showDetails(int index)
		{
			// Re-enables the menu rows and preset button each time, undoing an earlier
			// SetFragmentMenuEnabled(false).
			SetFragmentMenuEnabled(true);
			if(index == -1)
			{
				index = 0;
				CurrentIndex = 0;
			}
			getListView().setItemChecked(index, true);

			// Check what fragment is currently shown, replace if needed.
			Fragment details = getFragmentManager().findFragmentById(R.id.details);

			// Choosing the entry already shown, with a fragment present, creates nothing new.
			if(details == null || CurrentlySelectedFragment != index)
			{
				// The diagnostic task of an outgoing InfoFragment is stopped before it is
				// replaced.
				if(details instanceof InfoFragment)
				{
					InfoFragment frag = (InfoFragment) details;
					frag.StopDiagnosticTask();
				}

				// Make new fragment to show this selection.
				switch(index)
				{
					// An index outside 0 to 6 also gets BasicFragment, while CurrentIndex keeps
					// the raw value. For example, index 9 shows BasicFragment with CurrentIndex 9;
					// back then hits the default case, and showDetails(0) replaces it because 9
					// differs from 0.
					default:
					case 0:
						details = new BasicFragment();
						break;
					case 1:
						details = new InfoFragment();
						break;
					case 2:
						details = new EditFragment();
						break;
					case 3:
						details = new BypassFragment();
						break;
					case 4:
						details = new ResetFragment();
						break;
					case 5:
						// Kept in a static field so it can be reached without the fragment
						// manager.
						presetFragment = new PresetFragment();
						details = presetFragment;
						break;
					case 6:
						details = new AdvancedEditFragment();
						break;
				}
				CurrentIndex = index;

				// Execute a transaction, replacing any existing fragment with this one inside the frame.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.details, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Allows the swap even after state is saved, for example when LoadUIOnConnection
				// calls in while paused. The catch is that the change may not survive a restore.
				ft.commitAllowingStateLoss();
				CurrentlySelectedFragment = index;
			}
		}// showDetails()
	}// TitlesFragment class

	/**
	 * Flipper child 1 is the connected UI and child 0 the disconnected view. Checking the
	 * displayed child makes repeated calls with the same state do nothing, and nothing happens
	 * until the menu fragment exists.
	 */
	public static void LoadUIOnConnection(boolean isConnected)
	{
		Tools.AppMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(actTitlesFragment != null)
				{
					if(isConnected && vfHomeFlipper.getDisplayedChild() != 1)
					{
						InitStartCommands(1000);
						int index = CurrentlySelectedFragment;
						CurrentlySelectedFragment = -1;

						actTitlesFragment.showDetails(index);
						vfHomeFlipper.setDisplayedChild(1);
					}
					else if(!isConnected && vfHomeFlipper.getDisplayedChild() != 0)
					{
						// The selection is left as it is, so the next connect brings back the same
						// entry.
						Tools.setActionBarRegular();
						vfHomeFlipper.setDisplayedChild(0);
					}
				}
			}
		});
	}

	public static String getPresetNameFromButton()
	{
		return mPresetName;
	}

	public static native void TransferData(String filePath, short appId, int maxTransferSize);

	/***
	 *
	 * @param presetName name of the running preset
	 */
	public static void UpdatePresetName(String presetName)
	{
		// Null names are ignored. The Connecting string is shown as it is; any other name gets a
		// prefix, so "Default" shows "Running: Default".
		if(presetName != null)
		{
			Tools.AppMainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mPresetName = presetName;

					if(mPresetInfoActionProvider != null)
					{
						if(presetName.equals(Tools.AppMainActivity.getString(R.string.Connecting)))
							mPresetInfoActionProvider.ChangeButtonText(presetName);
						else
							mPresetInfoActionProvider.ChangeButtonText(Tools.Concatenate("Running: ", mPresetName).toString());
					}
				}
			});

			// Only gives other threads a chance to run; it does not wait for the posted runnable.
			Thread.yield();
		}
	}

	public static void InitStartCommands(long comDelay)
	{
		// Polling is off while the start commands are queued; the delayed post at the end turns it
		// back on.
		CommunicationsManager.noPolling = true;
		// Each command has a callback that uses the getMessage() text directly and one that
		// decodes raw bytes. Only this command gets comDelay.
		Command setChangePreset = new Command(E_LINK_COMMAND.Comm_Receive_Preset_Name, e -> UpdatePresetName(e.getMessage()), array -> {
			if(array != null)
			{
				String preset = Tools.getStringFromBytes(array);
				UpdatePresetName(preset);
			}
		}, comDelay);

		Command softwareVersionCommand = new Command(E_LINK_COMMAND.Comm_Receive_Software_Version_Number, (e -> Tools.setLinkSoftwareVersionValue(e.getMessage())), array -> {
			if(array != null)
			{
				// Three 2-byte fields at offsets 0, 2 and 4. With values 1, 4 and 12,
				// Arrays.toString gives "[1, 4, 12]" and substring removes the brackets. Splitting
				// on ", " and joining with "." then gives "1.4.12".
				int[] tempArr = new int[3];
				tempArr[0] = Tools.getIntFromByteString(array, 0, 2);
				tempArr[1] = Tools.getIntFromByteString(array, 2, 2);
				tempArr[2] = Tools.getIntFromByteString(array, 4, 2);

				String result = Arrays.toString(tempArr);
				String newResult = result.substring(1, result.length() - 1);
				Iterable<String> iterator = Splitter.on(", ").split(newResult);

				Tools.setLinkSoftwareVersionValue(Joiner.on(".").join(iterator));
			}
		});

		Command hardwareVersionCommand = new Command(E_LINK_COMMAND.Comm_Receive_Hardware_Version, (e -> {
			String version = e.getMessage();
			Tools.setLinkHardwareVersionValue(version);

			// The link version is checked only after the hardware version is stored, and only when
			// a bootloader manager exists; the byte path does the same.
			if(Tools.LinkBootloaderManager != null)
				Tools.LinkBootloaderManager.validateLinkVersion(null);
		}), array -> {
			if(array != null)
			{
				String version = String.valueOf(Tools.getIntFromByteString(array));
				Tools.setLinkHardwareVersionValue(version);

				if(Tools.LinkBootloaderManager != null)
					Tools.LinkBootloaderManager.validateLinkVersion(null);
			}
		});

		CommunicationsManager.add(setChangePreset, softwareVersionCommand, hardwareVersionCommand);

		// The clock is set only over BLE connections.
		if(Tools.bluetoothLink.bluetoothConnection.isBLE)
		{
			// The pattern makes 14 digits, year first. Locale.US keeps the digits ASCII before
			// getBytes turns them into the payload.
			final SimpleDateFormat dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

			String formattedTime = dateTime.format(new Date());
			Command setClock = new Command(E_LINK_COMMAND.Comm_SetClock, formattedTime.getBytes());

			CommunicationsManager.add(setClock);
		}

		//Wait a second with polling disabled before turning it back on. The wait is 1000 ms
		// whatever comDelay is, and holds no thread (the UI thread when called from
		// LoadUIOnConnection).
		new Handler(Looper.getMainLooper()).postDelayed(() -> CommunicationsManager.noPolling = false, 1000);
	}

	@Override
	protected void onStart()
	{
		// The mode is set before the superclass start runs.
		Tools.setMode(Tools.E_AppMode.REGULAR);
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause()
	{
		// The first-boot warning is dismissed and its reference dropped on every pause.
		if(mAppNotPreviouslyBootedBigWarningDialog != null)
		{
			mAppNotPreviouslyBootedBigWarningDialog.dismiss();
			mAppNotPreviouslyBootedBigWarningDialog = null;
		}

		super.onPause();
	}

	public static void SetFragmentMenuEnabled(boolean enable)
	{
		if(titlesListView != null)
		{
			// Counts the list's child views; every row except the one at CurrentIndex is toggled.
			// Example: with CurrentIndex 2 and six rows, rows 0, 1, 3, 4 and 5 change.
			int count = titlesListView.getChildCount();

			for(int i = 0; i < count; i++)
			{
				if(i != CurrentIndex)
					titlesListView.getChildAt(i).setEnabled(enable);
			}

			if(mPresetInfoActionProvider != null)
				mPresetInfoActionProvider.SetButtonEnabled(enable);

			titlesListView.setEnabled(enable);
		}
	}

	public static void reconnect()
	{
		// Only disposes the current link; this method opens no new connection.
		Tools.bluetoothLink.dispose();
	}
}

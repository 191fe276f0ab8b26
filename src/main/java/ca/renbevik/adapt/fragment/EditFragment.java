/*
 * A Fragment screen for editing a device's stored sequence of stations: it shows the active
 * station and the total count, steps between stations, and starts the add, move, delete,
 * delete-all, upload and blank-point procedures. A ViewFlipper switches between the normal edit
 * page and one shared procedure page, whose Save and Cancel buttons are rewired each time a
 * procedure starts. Requests are Command objects queued on CommunicationsManager, and their
 * replies come back through listeners that call UpdateInterfaceBasedOnPosition or
 * UpdateTotalStationsText, which post their UI work to the main activity's UI thread. Which
 * buttons are enabled depends on the reported position, the total-station text and
 * Tools.isSuperUser(), while static fields keep the blank-point and preset-length state.
 */
package ca.renbevik.adapt.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.DataListenerInterface;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.Comm.ExceptionHandler;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Components.NothingAnimation;
import ca.renbevik.adapt.Components.SendButton;
import ca.renbevik.adapt.Dialog.DeleteDialog;
import ca.renbevik.adapt.Dialog.UploadDialog;
import ca.renbevik.adapt.Dialog.WarningDoubleCheckDialog;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.VideoTutorial.ETutorialVideoType;

import java.util.HashMap;
import java.util.Map;

/**
 * onCreateView must run before onResume or any click, because it binds every view field and calls
 * InitCommands, and onResume and the handlers read both mCommands and those views.
 */
public class EditFragment extends Fragment
{

	/**
	 * Child indexes come from EditViews.intValue: 0 is the normal edit page and 1 is the shared
	 * add/move/blank-point page.
	 */
	private ViewFlipper vFlipper;
	/**
	 * Exclusive upper bound for enabling Add in normal mode, so Add stays enabled only for
	 * positions 1 to 29.
	 */
	private final static int MAX_STATION_NB = 30;
	private View mainView;
	/**
	 * tvTitleInfoValue holds the total station count as text: either a decimal number or the
	 * NoPositionInfo string. Several handlers parse it back with Integer.parseInt, so the text
	 * itself serves as the stored total.
	 */
	private TextView tvTitleInfoValue, tvPosition;
	private TextView tvTitle, tvCautionMessage;
	private Button btnAdd, btnMove, btnDelete, btnDeleteAll, btnSave;
	private Button btnActionSave, btnActionCancel, btnPreviousStation, btnNextStation;
	private ToggleButton btnToggle7, btnToggle9;
	/**
	 * viewEditAddMove is flipper page 1, holding the jog buttons, the caution text and the
	 * Cancel/Save pair. viewSuperUserBar is shown or hidden by setDefaultView according to
	 * super-user mode.
	 */
	private View viewEditAddMove, viewSuperUserBar;
	/**
	 * A new dialog is created and stored here on each Delete or Delete All press, replacing the
	 * previous reference.
	 */
	private DeleteDialog deleteDialog;
	/**
	 * One listener is shared by the previous-station, next-station and receive-position commands,
	 * so every reply to those three requests refreshes the position display the same way.
	 */
	private final DataListenerInterface positionListener = new DataListenerInterface()
	{
		@Override
		public void OnDataReceived(byte[] data)
		{
			// Only the first two bytes of the reply are converted, through
			// Tools.getIntFromByteHexString; any later bytes are ignored.
			int pos = Tools.getIntFromByteHexString(data, 0, 2);
			UpdateInterfaceBasedOnPosition(pos);
		}
	};
	private ImageView ivTutorialExplanation, ivStatus;
	/**
	 * Filled once by InitCommands and keyed by command type. The same Command instances are queued
	 * again on each request, so their listeners and handlers stay attached.
	 */
	private Map<E_LINK_COMMAND, Command> mCommands;
	/**
	 * Tracks which flipper page is shown; it is set before each setDisplayedChild call, and that
	 * call uses its intValue.
	 */
	public EditViews currentView;
	/**
	 * These flags are static, so every instance shares them and they outlive the view. The
	 * blank-point Save handler sets them, the send-failure handlers in InitCommands clear them,
	 * and the super-user Save check reads them.
	 */
	public static boolean blankPointStartSet = false;
	public static boolean blankPointEndSet = false;
	/**
	 * procedureTitle is made bold once in onCreateView and then used as the prefix of every
	 * procedure text. ChangeSize then scales that title span by 1.5.
	 */
	private SpannableString procedureTitle, procedureText;
	/**
	 * A value of 0 means no preset length is chosen. The toggles set it to 7 or 9, a failed send
	 * resets it to 0, and super-user Save refuses to go on while it is 0.
	 */
	public static short definedLength = 0;

	/**
	 * The listeners that call this can run off the UI thread, so all view work is posted with
	 * runOnUiThread. Worked example in normal mode with position 5 and total text "12": Add
	 * (5<30), Move, Delete (5>1), Delete All and Previous are enabled, and Next is enabled because
	 * 5<12. At position 12, Next becomes disabled.
	 */
	private void UpdateInterfaceBasedOnPosition(final int pos)
	{
		try
		{
			Tools.AppMainActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// Enabled states are captured before the update so that a step button disabled
					// by this reply can have its ongoing SendButton press cancelled below.
					boolean previousBtnState = btnPreviousStation.isEnabled();
					boolean nextBtnState = btnNextStation.isEnabled();

					// 255 means no position information, 1 is the home station
					switch (pos)
					{
						case 255:
							ivStatus.setImageDrawable(getResources().getDrawable(R.drawable.edit_innactive_station_flag_icon));
							tvPosition.setText(getText(R.string.NoPositionInfo));
							break;
						case 1:
							ivStatus.setImageDrawable(getResources().getDrawable(R.drawable.edit_home_station_icon));
							tvPosition.setText(Integer.toString(pos));
							break;
						default:
							ivStatus.setImageDrawable(getResources().getDrawable(R.drawable.edit_active_station_flag_icon));
							tvPosition.setText(Integer.toString(pos));
							break;
					}

					// In super-user mode position 0 also counts, and Next is always left enabled.
					// Position 255 turns off Add, Move, Delete and Delete All.
					if (Tools.isSuperUser())
					{
						btnAdd.setEnabled(pos < 30);
						btnMove.setEnabled(pos != 255);
						btnDelete.setEnabled(pos > 0 && pos != 255);
						btnDeleteAll.setEnabled(pos != 255);
						btnPreviousStation.setEnabled(pos > 0);
						btnNextStation.setEnabled(true);
					}
					else
					{
						// In normal mode the stations start at 1. Delete needs a position above 1,
						// so the home station cannot be deleted, and Previous is disabled on it.
						btnAdd.setEnabled(pos > 0 && pos < MAX_STATION_NB);
						btnMove.setEnabled(pos > 0 && pos != 255);
						btnDelete.setEnabled(pos > 1 && pos != 255);
						btnDeleteAll.setEnabled(pos > 0 && pos != 255);
						btnPreviousStation.setEnabled(pos > 1);

						// The default of 256 is above every one-byte position, so when the total
						// is unknown or the position is 255, the check pos >= totalStations is
						// false and Next stays enabled.
						int totalStations = 256;

						if (!tvTitleInfoValue.getText().toString().equals(Tools.AppMainActivity.getString(R.string.NoPositionInfo))
								&& pos != 255)
						{
							// This relies on the total text being a decimal number written by
							// UpdateTotalStationsText.
							totalStations = Integer.parseInt(tvTitleInfoValue.getText().toString());
						}

						// Example: with a total of 8, position 8 disables Next and position 7
						// leaves it enabled.
						btnNextStation.setEnabled(pos >= totalStations ? false : true);
					}

					btnPreviousStation.setTextColor(Color.WHITE);
					btnNextStation.setTextColor(Color.WHITE);

					// When a step button goes from enabled to disabled, the static
					// SendButton.Cancel is called on a new background thread instead of inside
					// this UI-thread runnable.
					if (previousBtnState && !btnPreviousStation.isEnabled())
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								SendButton.Cancel();
							}
						}).start();
					}
					if (nextBtnState && !btnNextStation.isEnabled())
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								SendButton.Cancel();
							}
						}).start();
					}
				}
			});
		}
		catch (Exception e)
		{
			// This catch only covers posting the runnable. Exceptions thrown inside run() happen
			// later on the UI thread and do not reach it.
			Tools.showMessage("WTF");
		}

	}

	/**
	 * Inflates the layout, binds views, sets the initial texts, builds the commands and icon
	 * selectors, and wires every listener. InitCommands must come before the Previous/Next
	 * SendButtons are created, because those read mCommands.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.edit_bypass_reset_layout, container, false);

		View windowBar = mainView.findViewById(R.id.editWindowBar);
		vFlipper = mainView.findViewById(R.id.editViewFlipper);

		// Each page is picked by its EditViews index, so the layout's child order must match the
		// enum.
		View viewEdit = vFlipper.getChildAt(EditViews.NORMAL.intValue);
		viewEditAddMove = vFlipper.getChildAt(EditViews.ADD_MOVE_POINT_BLANK.intValue);

		windowBar.setBackgroundColor(getResources().getColor(R.color.color_window_bar_background_color));
		vFlipper.setBackgroundColor(getResources().getColor(R.color.color_default_background_color));

		// The flipper's in-animation doubles as a hook: listeners attached to it later fire once
		// when a page is shown and then remove themselves.
		vFlipper.setInAnimation(new NothingAnimation());
		vFlipper.setOutAnimation(new NothingAnimation());

		tvTitle = windowBar.findViewById(R.id.tvTitle);
		TextView tvTitleInfoText = windowBar.findViewById(R.id.tvTitleInformativeText);
		tvTitleInfoValue = windowBar.findViewById(R.id.tvTitleInformativeValue);
		TextView tvPositionText = windowBar.findViewById(R.id.tvPositionInformativeText);
		tvPosition = windowBar.findViewById(R.id.tvPosition);
		ivStatus = windowBar.findViewById(R.id.ivFlag);

		viewSuperUserBar = viewEdit.findViewById(R.id.viewSuperUserBar);

		btnAdd = viewEdit.findViewById(R.id.btnAdd);
		btnMove = viewEdit.findViewById(R.id.btnMove);
		btnDelete = viewEdit.findViewById(R.id.btnDelete);
		btnDeleteAll = viewEdit.findViewById(R.id.btnDeleteAll);
		btnSave = viewEdit.findViewById(R.id.btnSave);
		btnPreviousStation = viewEdit.findViewById(R.id.btnAction1);
		btnNextStation = viewEdit.findViewById(R.id.btnAction2);
		// The ids btnAction1 and btnAction2 exist on both pages: on the normal page they are
		// Previous/Next, and on the procedure page they are Cancel/Save.
		btnActionCancel = viewEditAddMove.findViewById(R.id.btnAction1);
		btnActionSave = viewEditAddMove.findViewById(R.id.btnAction2);
		tvCautionMessage = viewEditAddMove.findViewById(R.id.tvCautionMessage);
		ivTutorialExplanation = viewEditAddMove.findViewById(R.id.imageView1);
		Button btnTBackward = viewEditAddMove.findViewById(R.id.btnBackward);
		Button btnTDown = viewEditAddMove.findViewById(R.id.btnDown);
		Button btnTInward = viewEditAddMove.findViewById(R.id.btnInward);
		Button btnTForward = viewEditAddMove.findViewById(R.id.btnForward);
		Button btnTUp = viewEditAddMove.findViewById(R.id.btnUp);
		Button btnTOutward = viewEditAddMove.findViewById(R.id.btnOutward);
		Button btnBlankPoint = viewSuperUserBar.findViewById(R.id.btnBlankPoint);
		btnToggle7 = viewSuperUserBar.findViewById(R.id.toggleBtn7);
		btnToggle9 = viewSuperUserBar.findViewById(R.id.toggleBtn9);

		// Position and total both show NoPositionInfo until the first replies arrive.
		tvPosition.setText(getString(R.string.NoPositionInfo));
		tvPositionText.setText(getString(R.string.EditPositionInfo));
		tvTitleInfoText.setText("Total stations: ");
		tvTitleInfoValue.setText(getText(R.string.NoPositionInfo));
		btnActionSave.setText(getText(R.string.Save));
		btnActionCancel.setText(getText(R.string.Cancel));
		btnNextStation.setText(getText(R.string.NextStation));
		btnPreviousStation.setText(getText(R.string.PreviousStation));

		procedureTitle = new SpannableString("PROCEDURE");
		procedureText = new SpannableString("");

		InitCommands();
		Tools.SetToBold(procedureTitle, procedureTitle.toString());
		setButtonIconSelectors();

		// Events callback
		btnActionCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This default Cancel only returns to the normal page. The Add, Move and
				// blank-point handlers replace it each time they open the procedure page.
				setDefaultView();
			}
		});

		// The layout listener is never removed, so the padding is applied again on every global
		// layout pass. Example: a button 100 px tall gets a top padding of 22 for Add and 25 for
		// the others.
		mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// top padding of half the button height minus a fixed offset
				btnAdd.setPadding(0, (btnAdd.getMeasuredHeight() / 2) - 28, 0, 0);
				btnMove.setPadding(0, (btnMove.getMeasuredHeight() / 2) - 25, 0, 0);
				btnDelete.setPadding(0, (btnDelete.getMeasuredHeight() / 2) - 25, 0, 0);
				btnDeleteAll.setPadding(0, (btnDeleteAll.getMeasuredHeight() / 2) - 25, 0, 0);
				btnSave.setPadding(0, (btnSave.getMeasuredHeight() / 2) - 25, 0, 0);
			}
		});

		// The six jog buttons on the procedure page send the shared motor commands from
		// Tools.GlobalCommands while they are touched.
		btnTBackward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Backward)));
		btnTDown.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Down)));
		btnTInward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Inward)));
		btnTForward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Forward)));
		btnTUp.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Up)));
		btnTOutward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Outward)));

		// Add fills the procedure text and image, points Save at AddSaveAction and Cancel at a
		// confirmation dialog, arms a one-shot warning, then flips to page 1 and locks the
		// fragment menu.
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				procedureText = new SpannableString(TextUtils
						.concat(procedureTitle,
								"\n\n",
								"1. Use controls to position the new station you wish to add. Remember: the LINK moves in the shortest and most direct way from one station to the next.",
								"\n\n",
								"2. Once satisfied with the new location of the added station, hit save to add the new station into the sequence."));

				// Formatting is applied before the title is resized, and both change the same
				// SpannableString in place before setText.
				Tools.DoTextFormatting(procedureText);
				Tools.ChangeSize(procedureText, procedureTitle.toString(), 1.5F);
				tvCautionMessage.setText(procedureText);
				ivTutorialExplanation.setImageResource(R.drawable.edit_add_concept_graphic);
				ivTutorialExplanation.setVisibility(View.VISIBLE);

				btnActionSave.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						AddSaveAction();
					}
				});

				// During Add, Cancel asks for confirmation first; that dialog's SAVE choice also
				// runs AddSaveAction.
				btnActionCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_ADD_DCHECK));
					}
				});

				tvTitle.setText(getString(R.string.TitleAdd));
				currentView = EditViews.ADD_MOVE_POINT_BLANK;

				// An Animation holds a single listener, so this one replaces whatever is on the
				// shared in-animation, including the start-up warning listener if that has not
				// fired yet. It is set before setDisplayedChild so that it catches the flip which
				// follows.
				vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_ADD_WARNING));
						// The listener removes itself so that later flips, such as returning to
						// the normal page, do not show the add warning again.
						vFlipper.getInAnimation().setAnimationListener(null);
					}
				});

				// The flipper switches to the procedure page here, which runs its in-animation and
				// so fires the one-shot warning listener set just above.
				vFlipper.setDisplayedChild(currentView.intValue);
				// The menu stays disabled until setDefaultView enables it again.
				FragmentLayout.SetFragmentMenuEnabled(false);
			}
		});

		// Move follows the same sequence as Add, with the move texts and image, MoveSaveAction and
		// the move warning and double-check dialog types.
		btnMove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				procedureText = new SpannableString(TextUtils
						.concat(procedureTitle,
								"\n\n",
								"1. Use controls to position the active station. Remember: the LINK moves in the shortest and most direct way from one station to the next.",
								"\n\n",
								"2. Once satisfied with the new location of the station, hit save to confirm. The station will be overwritten in the sequence of the LINK."));

				Tools.DoTextFormatting(procedureText);
				Tools.ChangeSize(procedureText, procedureTitle.toString(), 1.5F);
				tvCautionMessage.setText(procedureText);
				ivTutorialExplanation.setImageResource(R.drawable.edit_move_concept_graphic);
				ivTutorialExplanation.setVisibility(View.VISIBLE);

				btnActionSave.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						MoveSaveAction();
					}
				});

				btnActionCancel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_MOVE_DCHECK));
					}
				});

				tvTitle.setText(getString(R.string.TitleMove));
				currentView = EditViews.ADD_MOVE_POINT_BLANK;

				vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_MOVE_WARNING));
						vFlipper.getInAnimation().setAnimationListener(null);
					}
				});

				vFlipper.setDisplayedChild(currentView.intValue);
				FragmentLayout.SetFragmentMenuEnabled(false);
			}
		});

		// In super-user mode, upload needs both blank points and a preset length; each missing
		// item gives its own toast. Normal users go straight to the upload dialog.
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (Tools.isSuperUser())
				{
					// Both flags are reset when the blank-point procedure starts, so both steps
					// must be saved again after each start.
					if (blankPointStartSet && blankPointEndSet)
					{
						if (definedLength == 0)
						{
							Toast.makeText(getActivity(), "Error: Preset length must be specified in super user mode.", Toast.LENGTH_LONG).show();
						}
						else
						{
							ShowUploadDialog();
						}
					}
					else
					{
						Toast.makeText(getActivity(), "Error: Blank Points must be specified in super user mode.", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					ShowUploadDialog();
				}
			}
		});

		// These commands carry positionListener, so every step reply refreshes the position, the
		// icons and the button states.
		btnPreviousStation.setOnTouchListener(new SendButton(mCommands.get(E_LINK_COMMAND.Comm_Previous_Station)));
		btnNextStation.setOnTouchListener(new SendButton(mCommands.get(E_LINK_COMMAND.Comm_Next_Station)));

		// Delete opens a dialog that covers the edit area: from the left edge of mainView to the
		// right of the screen, and from below the action bar to 25 px above the Previous button.
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentManager fm = getFragmentManager();
				deleteDialog = new DeleteDialog();

				Bundle args = new Bundle();

				WindowManager wm = (WindowManager) Tools.AppMainActivity.getSystemService(Activity.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				// Example: screen width 1280 and mainView x 200 give a width of 1080. With
				// Previous's top at 700 and an action bar of 56, the height is 619.
				int width = size.x;
				int activeStation = 0;
				int[] mainViewPos = new int[2];
				int[] btnPreviousPos = new int[2];

				mainView.getLocationOnScreen(mainViewPos);
				btnPreviousStation.getLocationOnScreen(btnPreviousPos);

				args.putString(getString(R.string.ARGS_WINDOW_TYPE), getString(R.string.Delete));

				// The dialog gets station 0 when no position is known; otherwise it gets the
				// parsed decimal position text.
				if (tvPosition.getText().toString().equals(getString(R.string.NoPositionInfo)))
				{
					args.putInt(getString(R.string.ARGS_ACTIVE_STATION), activeStation);
				}
				else
				{
					activeStation = Integer.parseInt((String) tvPosition.getText());
					args.putInt(getString(R.string.ARGS_ACTIVE_STATION), activeStation);
				}

				args.putInt(getString(R.string.ARGS_POS_X), mainViewPos[0]);
				args.putInt(getString(R.string.ARGS_POS_Y), Tools.getActionBarHeight());
				args.putInt(getString(R.string.ARGS_WIDTH), width - mainViewPos[0]);
				args.putInt(getString(R.string.ARGS_HEIGHT), btnPreviousPos[1] - Tools.getActionBarHeight() - 25);
				args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75F);

				deleteDialog.setArguments(args);
				deleteDialog.show(fm, "dialog");

				// The dismiss listener is attached after show(); the dialog calls it with the
				// user's choice.
				deleteDialog.setOnDismissDialogEventListener(new DeleteDialog.OnDismissDialogEventListener()
				{

					@Override
					public void onEvent(boolean deleteConfirmed)
					{
						// After a confirmed delete, the display resets to "no position" and then
						// total, position and preset name are requested again to rebuild it.
						if (deleteConfirmed)
						{
							UpdateInterfaceBasedOnPosition(255);
							CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Receive_Total_Stations), mCommands.get(E_LINK_COMMAND.Comm_Receive_Position),
									Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Receive_Preset_Name));
						}
					}

				});

			}
		});

		// Delete All builds the same dialog as Delete and also passes the total station count, or
		// 0 while the total is unknown.
		btnDeleteAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentManager fm = getFragmentManager();
				deleteDialog = new DeleteDialog();

				Bundle args = new Bundle();

				WindowManager wm = (WindowManager) Tools.AppMainActivity.getSystemService(Activity.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				int width = size.x;
				int activeStation = 0;
				int[] mainViewPos = new int[2];
				int[] btnPreviousPos = new int[2];

				mainView.getLocationOnScreen(mainViewPos);
				btnPreviousStation.getLocationOnScreen(btnPreviousPos);

				args.putString(getString(R.string.ARGS_WINDOW_TYPE), getString(R.string.DeleteAll));

				if (tvPosition.getText().toString().equals(getString(R.string.NoPositionInfo)))
				{
					args.putInt(getString(R.string.ARGS_ACTIVE_STATION), activeStation);
				}
				else
				{
					activeStation = Integer.parseInt((String) tvPosition.getText());
					args.putInt(getString(R.string.ARGS_ACTIVE_STATION), activeStation);
				}

				// The total text is parsed here the same way as the position text, so it must hold
				// either NoPositionInfo or a decimal number.
				if (tvTitleInfoValue.getText().toString().equals(getString(R.string.NoPositionInfo)))
				{
					args.putInt(getString(R.string.ARGS_TOTAL_STATION), 0);
				}
				else
				{
					int totalStation = Integer.parseInt((String) tvTitleInfoValue.getText());
					args.putInt(getString(R.string.ARGS_TOTAL_STATION), totalStation);
				}
				args.putInt(getString(R.string.ARGS_POS_X), mainViewPos[0]);
				args.putInt(getString(R.string.ARGS_POS_Y), Tools.getActionBarHeight());
				args.putInt(getString(R.string.ARGS_WIDTH), width - mainViewPos[0]);
				args.putInt(getString(R.string.ARGS_HEIGHT), btnPreviousPos[1] - Tools.getActionBarHeight() - 25);
				args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75F);

				deleteDialog.setArguments(args);
				deleteDialog.show(fm, "dialog");

				deleteDialog.setOnDismissDialogEventListener(new DeleteDialog.OnDismissDialogEventListener()
				{

					@Override
					public void onEvent(boolean deleteConfirmed)
					{
						if (deleteConfirmed)
						{
							UpdateInterfaceBasedOnPosition(255);
							CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Receive_Total_Stations), mCommands.get(E_LINK_COMMAND.Comm_Receive_Position),
									Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Receive_Preset_Name));
						}
					}
				});
			}
		});

		// The blank-point procedure takes two steps on the procedure page: the first Save marks
		// the start point and the second marks the end point, then it returns. No warning listener
		// is armed for it, and its text skips DoTextFormatting.
		btnBlankPoint.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The procedure text is rebuilt from the bold title and the two step lines each
				// time the procedure starts.
				procedureText = new SpannableString(TextUtils.concat(procedureTitle, "\n\n", "1. Set blank point Start and then press Save.", "\n\n", "2. Set blank point End and then press Save."));

				Tools.ChangeSize(procedureText, procedureTitle.toString(), 1.5F);
				tvCautionMessage.setText(procedureText);
				ivTutorialExplanation.setVisibility(View.INVISIBLE);

				// Both flags are cleared so that the first Save below is always taken as the start
				// point.
				blankPointStartSet = false;
				blankPointEndSet = false;
				// Cancel only returns, whatever Add or Move set it to before.
				btnActionCancel.setOnClickListener(v2 -> setDefaultView());

				// This Save listener stays in place until the next procedure replaces it, and it
				// picks the step from blankPointStartSet.
				btnActionSave.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (!blankPointStartSet)
						{
							// The flag is set before the command is queued; the command's
							// exception handler sets it back to false if the send fails.
							blankPointStartSet = true;
							CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Send_Blank_Obsctruction_Start));
							tvTitle.setText(getString(R.string.BlankPointEnd));
						}
						else
						{
							// The second Save marks the end point and returns to the normal page
							// right away, without waiting for the send to finish.
							blankPointEndSet = true;
							CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Send_Blank_Obsctruction_End));
							setDefaultView();
						}
					}
				});

				tvTitle.setText(getString(R.string.BlankPointStart));
				currentView = EditViews.ADD_MOVE_POINT_BLANK;

				vFlipper.setDisplayedChild(currentView.intValue);
				FragmentLayout.SetFragmentMenuEnabled(false);
			}
		});

		// The two toggles act as a radio pair: checking one unchecks and re-enables the other and
		// disables itself, so the user cannot uncheck it directly. Unchecking the partner calls
		// its own listener with false, which does nothing.
		btnToggle7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked)
			{
				if (isChecked)
				{
					definedLength = 7;

					btnToggle9.setChecked(false);
					btnToggle9.setEnabled(true);
					btnToggle7.setEnabled(false);
					// The length is sent as its decimal text in the platform's default charset, so
					// 7 becomes the single byte for the character '7'.
					CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_Send_Preset_Length, Integer.toString(definedLength).getBytes(), new ExceptionHandler()
					{
						@Override
						public void handleException(Exception e)
						{
							// On a send failure the length returns to 0, so super-user Save is
							// blocked again.
							definedLength = 0;

							// The reset is posted to the UI thread because this handler is not on
							// it, and it re-enables and unchecks both toggles.
							Tools.AppMainActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									btnToggle7.setEnabled(true);
									btnToggle7.setChecked(false);

									btnToggle9.setEnabled(true);
									btnToggle9.setChecked(false);
								}
							});
						}
					}));
				}
			}
		});

		btnToggle9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean isChecked)
			{
				if (isChecked)
				{
					definedLength = 9;

					btnToggle7.setChecked(false);
					btnToggle7.setEnabled(true);
					btnToggle9.setEnabled(false);
					CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_Send_Preset_Length, Integer.toString(definedLength).getBytes(), new ExceptionHandler()
					{
						@Override
						public void handleException(Exception e)
						{
							definedLength = 0;

							Tools.AppMainActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									btnToggle7.setEnabled(true);
									btnToggle7.setChecked(false);

									btnToggle9.setEnabled(true);
									btnToggle9.setChecked(false);
								}
							});
						}
					}));
				}
			}
		});

		// The start-up listener shows the big edit warning after the first page flip and then
		// removes itself. The Add and Move handlers replace it if they run before that flip.
		vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				Tools.ShowBigWarning(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_EDIT), mainView);
				vFlipper.getInAnimation().setAnimationListener(null);
			}
		});

		return mainView;
	}

	/**
	 * On each resume the display resets to "no position" and the normal page, then total stations
	 * and position are queued in that order. The position reply's Next check reads the total text.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Execute the commands which serves to validate the position
		UpdateInterfaceBasedOnPosition(255);
		setDefaultView();
		// Both requests go through CommunicationsManager, and their replies update the view
		// through the listeners set in InitCommands.
		CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Receive_Total_Stations), mCommands.get(E_LINK_COMMAND.Comm_Receive_Position));
	}

	/**
	 * Builds the fragment-local commands. Step and position commands share positionListener.
	 * Blank-point commands show the error and clear their flag on failure. The total-stations
	 * command has both a failure handler and a data listener.
	 */
	private void InitCommands()
	{
		mCommands = new HashMap<E_LINK_COMMAND, Command>();
		mCommands.put(E_LINK_COMMAND.Comm_Move_Station, new Command(E_LINK_COMMAND.Comm_Move_Station));
		// If the start send fails, the next blank-point Save is taken as the start step again.
		mCommands.put(E_LINK_COMMAND.Comm_Send_Blank_Obsctruction_Start, new Command(E_LINK_COMMAND.Comm_Send_Blank_Obsctruction_Start, new ExceptionHandler()
		{
			@Override
			public void handleException(Exception e)
			{
				Tools.showMessage(e.getMessage());
				blankPointStartSet = false;
			}
		}));
		mCommands.put(E_LINK_COMMAND.Comm_Send_Blank_Obsctruction_End, new Command(E_LINK_COMMAND.Comm_Send_Blank_Obsctruction_End, new ExceptionHandler()
		{
			@Override
			public void handleException(Exception e)
			{
				Tools.showMessage(e.getMessage());
				blankPointEndSet = false;
			}
		}));
		mCommands.put(E_LINK_COMMAND.Comm_Previous_Station, new Command(E_LINK_COMMAND.Comm_Previous_Station, positionListener));
		mCommands.put(E_LINK_COMMAND.Comm_Next_Station, new Command(E_LINK_COMMAND.Comm_Next_Station, positionListener));
		mCommands.put(E_LINK_COMMAND.Comm_Receive_Position, new Command(E_LINK_COMMAND.Comm_Receive_Position, positionListener));
		mCommands.put(E_LINK_COMMAND.Comm_Add_Station, new Command(E_LINK_COMMAND.Comm_Add_Station));
		// On failure the total text goes back to NoPositionInfo, which makes the Next check fall
		// back to the default of 256.
		mCommands.put(E_LINK_COMMAND.Comm_Receive_Total_Stations,
				new Command(E_LINK_COMMAND.Comm_Receive_Total_Stations, new ExceptionHandler()
				{
					@Override
					public void handleException(Exception e)
					{
						UpdateTotalStationsText(getString(R.string.NoPositionInfo));
						Tools.showMessage(e.getMessage());
					}
				}, new DataListenerInterface()
				{
					@Override
					public void OnDataReceived(byte[] data)
					{
						// Unlike the position reply, the whole reply is converted here, not just
						// its first two bytes.
						UpdateTotalStationsText(Integer.toString(Tools.getIntFromByteHexString(data, 0, data.length)));
					}
				}));
	}

	/**
	 * Shows a warning or double-check dialog over the caution text, then picks its dismiss
	 * behaviour from windowType. DCHECK types map CANCEL to the normal page and SAVE to the save
	 * action. WARNING types map CANCEL to the normal page and WATCH_TUTORIAL to the tutorial, and
	 * ignore other actions. A type that matches none of these gets no listener.
	 */
	private void ShowWarningDoubleCheckDialog(String windowType)
	{
		FragmentManager fm = getFragmentManager();
		WarningDoubleCheckDialog wdcd = new WarningDoubleCheckDialog();

		Bundle args = new Bundle();
		WindowManager wm = (WindowManager) Tools.AppMainActivity.getSystemService(Activity.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int height = size.y;
		int activeStation = 0;
		int[] cautionMsgPos = new int[2];
		int[] btnTravelPos = new int[2];

		// Screen positions are read now, so the procedure page must already be laid out for these
		// numbers to be meaningful.
		tvCautionMessage.getLocationOnScreen(cautionMsgPos);
		viewEditAddMove.findViewById(R.id.btnTravel).getLocationOnScreen(btnTravelPos);

		args.putString(getString(R.string.ARGS_WINDOW_TYPE), windowType);

		if (tvPosition.getText().toString().equals(getString(R.string.NoPositionInfo)))
		{
			args.putInt(getString(R.string.ARGS_ACTIVE_STATION), activeStation);
		}

		else
		{
			activeStation = Integer.parseInt((String) tvPosition.getText());
			args.putInt(getString(R.string.ARGS_ACTIVE_STATION), activeStation);
		}

		// Example: caution text at (40, 300), Travel at x 700, status bar 24 and screen height 800
		// give position (40, 276), width 660 and height 500.
		args.putInt(getString(R.string.ARGS_POS_X), cautionMsgPos[0]);
		args.putInt(getString(R.string.ARGS_POS_Y), (cautionMsgPos[1] - Tools.getStatusBarHeight()));
		args.putInt(getString(R.string.ARGS_WIDTH), btnTravelPos[0] - cautionMsgPos[0]);
		args.putInt(getString(R.string.ARGS_HEIGHT), (height - cautionMsgPos[1]));
		args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75F);

		wdcd.setArguments(args);
		wdcd.show(fm, "dialog");

		// windowType is compared with the resource strings, so callers must pass one of the four
		// ARGS_WINDOW_TYPE strings.
		if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_ADD_DCHECK)))
		{
			wdcd.setOnDismissDialogEventListener(new WarningDoubleCheckDialog.OnDismissDialogEventListener()
			{
				@Override
				public void onEvent(WarningDoubleCheckDialog.E_Action action)
				{
					switch (action)
					{
						case CANCEL:
							setDefaultView();
							break;
						case SAVE:
							AddSaveAction();
							break;
						default:
						{
						}

					}
				}
			});
		}

		else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_ADD_WARNING)))
		{
			wdcd.setOnDismissDialogEventListener(new WarningDoubleCheckDialog.OnDismissDialogEventListener()
			{
				@Override
				public void onEvent(WarningDoubleCheckDialog.E_Action action)
				{
					switch (action)
					{
						case CANCEL:
							setDefaultView();
							break;
						// Watching the tutorial first opens a fresh copy of the same warning
						// dialog and then starts the add tutorial video over mainView.
						case WATCH_TUTORIAL:
							ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_ADD_WARNING));
							Tools.ShowTutorial("04_add.mp4", ETutorialVideoType.LINKIT, mainView);
							break;
						default:
						{
						}
					}
				}
			});
		}

		else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_MOVE_DCHECK)))
		{
			wdcd.setOnDismissDialogEventListener(new WarningDoubleCheckDialog.OnDismissDialogEventListener()
			{
				@Override
				public void onEvent(WarningDoubleCheckDialog.E_Action action)
				{
					switch (action)
					{
						case CANCEL:
							setDefaultView();
							break;
						case SAVE:
							MoveSaveAction();
							break;
						default:
						{
						}
					}
				}
			});
		}

		else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_MOVE_WARNING)))
		{
			wdcd.setOnDismissDialogEventListener(new WarningDoubleCheckDialog.OnDismissDialogEventListener()
			{
				@Override
				public void onEvent(WarningDoubleCheckDialog.E_Action action)
				{
					switch (action)
					{
						case CANCEL:
							setDefaultView();
							break;
						case WATCH_TUTORIAL:
							ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_MOVE_WARNING));
							Tools.ShowTutorial("05_move.mp4", ETutorialVideoType.LINKIT, mainView);
							break;
						default:
						{
						}
					}
				}
			});
		}
	}

	/**
	 * Queues the move and then a preset-name refresh, and returns to the normal page. Unlike
	 * AddSaveAction, it does not request the total or position again.
	 */
	private void MoveSaveAction()
	{
		CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Move_Station), Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Receive_Preset_Name));
		setDefaultView();
	}

	/**
	 * Returns to the normal page first, then queues the add followed by total, position and
	 * preset-name refreshes, so the new count and position replace the old display.
	 */
	private void AddSaveAction()
	{
		setDefaultView();
		CommunicationsManager.add(mCommands.get(E_LINK_COMMAND.Comm_Add_Station), mCommands.get(E_LINK_COMMAND.Comm_Receive_Total_Stations), mCommands
				.get(E_LINK_COMMAND.Comm_Receive_Position), Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Receive_Preset_Name));
	}

	/**
	 * The upload dialog uses the same left edge, top and width as the delete dialogs, but its
	 * height is a fixed share of the screen height.
	 */
	private void ShowUploadDialog()
	{
		FragmentManager fm = getFragmentManager();
		UploadDialog upDial = new UploadDialog();
		Bundle args = new Bundle();
		WindowManager wm = (WindowManager) Tools.AppMainActivity.getSystemService(Activity.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int height = size.y;
		int width = size.x;
		int[] mainViewPos = new int[2];
		int[] btnPreviousPos = new int[2];

		mainView.getLocationOnScreen(mainViewPos);
		btnPreviousStation.getLocationOnScreen(btnPreviousPos);

		args.putInt(getString(R.string.ARGS_POS_X), mainViewPos[0]);
		args.putInt(getString(R.string.ARGS_POS_Y), Tools.getActionBarHeight());
		args.putInt(getString(R.string.ARGS_WIDTH), width - mainViewPos[0]);
		// Example: a screen height of 800 gives round(280.0) = 280 px.
		args.putInt(getString(R.string.ARGS_HEIGHT), Math.round(height * 0.35f));
		args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75F);

		upDial.setArguments(args);
		upDial.show(fm, "dialog");
	}

	/**
	 * Posted to the UI thread because command callbacks call this from elsewhere.
	 */
	private void UpdateTotalStationsText(final String text)
	{
		Tools.AppMainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The null check skips the update if a reply arrives before onCreateView has bound
				// the view.
				if (tvTitleInfoValue != null)
				{
					tvTitleInfoValue.setText(text);
				}
			}
		});
	}

	/**
	 * Restores the title and page 0, re-enables the fragment menu, and rechecks super-user mode so
	 * the bar matches the current state. It does not reset the procedure page's Save/Cancel
	 * listeners; the next procedure replaces them.
	 */
	public void setDefaultView()
	{
		tvTitle.setText(getText(R.string.TitleEdit));
		currentView = EditViews.NORMAL;
		vFlipper.setDisplayedChild(currentView.intValue);
		FragmentLayout.SetFragmentMenuEnabled(true);

		// Super-user mode is checked again on every return to the normal page.
		if (Tools.isSuperUser())
		{
			viewSuperUserBar.setVisibility(View.VISIBLE);
		}
		else
		{
			viewSuperUserBar.setVisibility(View.GONE);
		}
	}

	/**
	 * intValue is the child index in the flipper, so the layout must keep the normal page first
	 * and the shared procedure page second.
	 */
	public enum EditViews
	{
		NORMAL("NORMAL", 0), ADD_MOVE_POINT_BLANK("ADD_MOVE_POINT_BLANK", 1);
		public final String stringValue;
		public final int intValue;

		private EditViews(String value, int intVal)
		{
			stringValue = value;
			intValue = intVal;
		}

		/**
		 * Returns stringValue, which matches the constant's name for both values.
		 */
		@Override
		public String toString()
		{
			return stringValue;
		}
	}

	/**
	 * Gives each of the five edit buttons a top icon chosen by state: the active icon when pressed
	 * or checked, the inactive icon when disabled or otherwise. A StateListDrawable uses the first
	 * state set that matches, so the order matters and pressed wins over disabled.
	 */
	private void setButtonIconSelectors()
	{
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.edit_active_add_icon));
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.edit_active_add_icon));
		stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.edit_inactive_add_icon));
		// The empty state set matches any state, so it must stay last as the fallback.
		stateListDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.edit_inactive_add_icon));
		btnAdd.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);

		stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.edit_active_move_icon));
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.edit_active_move_icon));
		stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.edit_inactive_move_icon));
		stateListDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.edit_inactive_move_icon));
		btnMove.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);

		stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.edit_active_delete_icon));
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.edit_active_delete_icon));
		stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.edit_inactive_delete_icon));
		stateListDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.edit_inactive_delete_icon));
		btnDelete.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);

		stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.edit_active_delete_all_icon));
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.edit_active_delete_all_icon));
		stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.edit_inactive_delete_all_icon));
		stateListDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.edit_inactive_delete_all_icon));
		btnDeleteAll.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);

		stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.edit_active_save_icon));
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(R.drawable.edit_active_save_icon));
		stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.edit_inactive_save_icon));
		stateListDrawable.addState(new int[] {}, getResources().getDrawable(R.drawable.edit_inactive_save_icon));
		btnSave.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
	}
}

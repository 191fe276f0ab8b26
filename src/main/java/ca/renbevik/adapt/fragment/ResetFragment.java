/*
 * Builds the screen for resetting the LINK. It reuses one page of the shared edit layout, hides
 * the widgets it does not use, and shows a formatted caution message next to six jog buttons that
 * send motor commands through SendButton. The confirm button opens a double-check dialog, and
 * choosing SAVE there runs ResetSaveAction. On LINK software older than 110 that calls
 * Tools.ResetDevice. On newer software it queues a zero-reset command, shows a "Homing..."
 * LoadToast and disables the button until the homing callbacks registered with Tools turn it back
 * on. The toast and a wait latch are static, so hideLoadToast can reach them without an instance.
 */
package ca.renbevik.adapt.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Components.NothingAnimation;
import ca.renbevik.adapt.Components.SendButton;
import ca.renbevik.adapt.Dialog.WarningDoubleCheckDialog;
import ca.renbevik.adapt.LoadToast.LoadToast;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.VideoTutorial.ETutorialVideoType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResetFragment extends Fragment {
	private ViewFlipper vFlipper;
	private Button btnAction2;
	private TextView tvCautionMessage;
	private TextView tvTitleInfo, tvTitleInfoValue;
	private TextView tvPosition;
	private ImageView ivTutorialExplanation;
	private Button btnTravel;

	/**
	 * Created anew by each hideLoadToast call. Nothing in this class counts it down, so each await
	 * runs until its timeout.
	 */
	private static CountDownLatch mWaitLatch;
	/**
	 * Static so the static hideLoadToast can reach it. Each onCreateView replaces it with a new
	 * toast.
	 */
	private static LoadToast lt;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String stringCaution = Tools.Concatenate(Tools.AppMainActivity.getResources().getString(R.string.CAUTION), " (!)").toString();
		String stringImportantNote = Tools.AppMainActivity.getResources().getString(R.string.VERY_IMPORTANT);

		View fragmentView = inflater.inflate(R.layout.edit_bypass_reset_layout, container, false);
		View includeEditWindowBar = fragmentView.findViewById(R.id.editWindowBar);
		vFlipper = fragmentView.findViewById(R.id.editViewFlipper);

		// The flipper page is picked with EditFragment's view index. All the widgets below come
		// from that page or from the window bar.
		View includeEditAddMovePointBlank = vFlipper.getChildAt(EditFragment.EditViews.ADD_MOVE_POINT_BLANK.intValue);

		vFlipper.setBackgroundColor(this.getResources().getColor(R.color.color_default_background_color));
		vFlipper.setInAnimation(new NothingAnimation());
		vFlipper.setOutAnimation(new NothingAnimation());

		includeEditWindowBar.setBackgroundColor(this.getResources().getColor(R.color.color_window_bar_background_color));

		vFlipper.setDisplayedChild(EditFragment.EditViews.ADD_MOVE_POINT_BLANK.intValue);

		TextView tvTitle = includeEditWindowBar.findViewById(R.id.tvTitle);
		tvTitleInfo = includeEditWindowBar.findViewById(R.id.tvTitleInformativeText);
		tvTitleInfoValue = includeEditWindowBar.findViewById(R.id.tvTitleInformativeValue);
		TextView tvPositionInfo = includeEditWindowBar.findViewById(R.id.tvPositionInformativeText);
		tvPosition = includeEditWindowBar.findViewById(R.id.tvPosition);

		ImageView ivFlag = includeEditWindowBar.findViewById(R.id.ivFlag);
		ivFlag.setImageDrawable(this.getResources().getDrawable(R.drawable.edit_innactive_station_flag_icon));

		tvCautionMessage = includeEditAddMovePointBlank.findViewById(R.id.tvCautionMessage);
		ivTutorialExplanation = includeEditAddMovePointBlank.findViewById(R.id.imageView1);

		Button btnTravelBackward = includeEditAddMovePointBlank.findViewById(R.id.btnBackward);
		Button btnTravelTiltDown = includeEditAddMovePointBlank.findViewById(R.id.btnDown);
		Button btnTravelInside = includeEditAddMovePointBlank.findViewById(R.id.btnInward);
		Button btnTravelForward = includeEditAddMovePointBlank.findViewById(R.id.btnForward);
		Button btnTravelTiltUp = includeEditAddMovePointBlank.findViewById(R.id.btnUp);
		Button btnTravelOutside = includeEditAddMovePointBlank.findViewById(R.id.btnOutward);

		final Button btnAction1 = includeEditAddMovePointBlank.findViewById(R.id.btnAction1);
		btnAction2 = includeEditAddMovePointBlank.findViewById(R.id.btnAction2);

		btnTravel = includeEditAddMovePointBlank.findViewById(R.id.btnTravel);

		// The bypass texts set here are overwritten by the reset texts right after
		// SetupVisibility, so the reset texts are the ones shown.
		tvTitle.setText(getString(R.string.TitleBypass));
		tvPosition.setText(getString(R.string.NoPositionInfo));
		tvPositionInfo.setText(getString(R.string.BypassPositionInfo));

		SetupVisibility();

		tvTitle.setText(getString(R.string.TitleReset));
		tvPosition.setText(getString(R.string.NoPositionInfo));
		tvPositionInfo.setText(getString(R.string.ResetPositionInfo));

		String message = "The LINK must be at the mechanical 'HOME' before you reset. Use visual cues (yellow stickers) as reference and make sure the LINK is properly positioned at home. Failure to do so will alter the sequence of the LINK and will likely cause serious damage to the LINK and the vehicle.";
		// Joins the caution heading, the important note and the message with blank lines between
		// them. The Tools calls below then style the two headings by their text.
		SpannableString spannedMessage = new SpannableString(TextUtils.concat(stringCaution, "\n\n", stringImportantNote, "\n\n" + message));

		Tools.SetToBold(spannedMessage, stringCaution);
		Tools.SetToBold(spannedMessage, stringImportantNote);

		Tools.ChangeColor(spannedMessage, stringCaution, Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
		Tools.ChangeColor(spannedMessage, stringImportantNote, Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));

		Tools.DoTextFormatting(spannedMessage);

		Tools.ChangeSize(spannedMessage, stringCaution, 1.5f);
		Tools.ChangeSize(spannedMessage, stringImportantNote, 1.5f);

		tvCautionMessage.setText(spannedMessage);

		btnAction1.setText(getString(R.string.ConfirmReset));
		btnAction1.setTextColor(Color.WHITE);

		btnTravelBackward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Backward)));
		btnTravelTiltDown.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Down)));
		btnTravelInside.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Inward)));
		btnTravelForward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Forward)));
		btnTravelTiltUp.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Up)));
		btnTravelOutside.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Outward)));

		// Confirming does not reset at once. It opens the double-check dialog, and only its SAVE
		// result reaches ResetSaveAction.
		btnAction1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_RESET_DCHECK));
			}
		});

		// Shows the reset warning when the flipper's in-animation ends. The listener then removes
		// itself, so the warning appears once and not on every later flip.
		vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_RESET_WARNING));

				vFlipper.getInAnimation().setAnimationListener(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		lt = new LoadToast(Tools.AppMainActivity);
		// Registers this screen as the receiver of Tools' preset and homing events. Only the
		// homing events do anything here; success and failure both turn the confirm button back on
		// after the toast is hidden.
		Tools.setPresetCallbacks(new Tools.PresetCallback() {
			@Override
			public void onPresetFinish() {

			}

			@Override
			public void onPresetProgress(int progress, int total) {

			}

			@Override
			public void onHomingSuccess() {
				lt.success();
				hideLoadToast();
				btnAction1.setEnabled(true);
			}

			@Override
			public void onHomingFailed() {
				lt.error();
				lt.setText("Homing failed.");
				hideLoadToast();

				btnAction1.setEnabled(true);
			}

			@Override
			public void onHomingText(String text) {
				lt.setText(text);
				hideLoadToast();
			}
		});

		return fragmentView;
	}

	private void ShowWarningDoubleCheckDialog(final String windowType) {
		FragmentManager fm = getFragmentManager();
		WarningDoubleCheckDialog newFragment = new WarningDoubleCheckDialog();
		Bundle bundle = new Bundle();
		// The dialog is placed over the caution message. Its x and y come from the message's
		// screen position, with y less the status bar height. Its width runs from the message's
		// left edge to the travel button's left edge, and its height from the message's top to the
		// bottom of the screen. For example, a message at (40, 300), a travel button at x 900, a
		// 24-pixel status bar and a 1200-pixel screen give x 40, y 276, width 860 and height 900.
		int[] tvCautionMessagePosition = new int[2];
		int[] btnTravelPosition = new int[2];

		final Display display = ((WindowManager) Tools.AppMainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);

		int screenHeight = size.y;

		tvCautionMessage.getLocationOnScreen(tvCautionMessagePosition);
		btnTravel.getLocationOnScreen(btnTravelPosition);

		bundle.putString(getString(R.string.ARGS_WINDOW_TYPE), windowType);

		// While the position text is still the NoPositionInfo placeholder, station 0 is sent.
		// Otherwise the text must parse as an integer.
		if (TextUtils.equals(tvPosition.getText(), getText(R.string.NoPositionInfo)))
			bundle.putInt(getString(R.string.ARGS_ACTIVE_STATION), 0);
		else
			bundle.putInt(getString(R.string.ARGS_ACTIVE_STATION), Integer.parseInt((String) tvPosition.getText()));

		bundle.putInt(getString(R.string.ARGS_POS_X), tvCautionMessagePosition[0]);
		bundle.putInt(getString(R.string.ARGS_POS_Y), tvCautionMessagePosition[1] - Tools.getStatusBarHeight());
		bundle.putInt(getString(R.string.ARGS_WIDTH), btnTravelPosition[0] - tvCautionMessagePosition[0]);
		bundle.putInt(getString(R.string.ARGS_HEIGHT), screenHeight - tvCautionMessagePosition[1]);

		bundle.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), 0.75f);

		newFragment.setArguments(bundle);
		newFragment.show(fm, "dialog");

		// The result listener depends on the window type. The double-check dialog acts only on
		// SAVE, and the warning dialog acts only on CANCEL and WATCH_TUTORIAL.
		if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_RESET_DCHECK))) {
			newFragment.setOnDismissDialogEventListener(new WarningDoubleCheckDialog.OnDismissDialogEventListener() {
				@Override
				public void onEvent(WarningDoubleCheckDialog.E_Action myEventType) {
					switch (myEventType) {
						case SAVE:
							ResetSaveAction();
							break;
						default:
							break;
					}
				}
			});
		} else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_RESET_WARNING))) {
			newFragment.setOnDismissDialogEventListener(new WarningDoubleCheckDialog.OnDismissDialogEventListener() {
				@Override
				public void onEvent(WarningDoubleCheckDialog.E_Action myEventType) {
					switch (myEventType) {
						case CANCEL:
							// Cancelling the warning leaves the reset screen through
							// showDetails(0).
							FragmentLayout.actTitlesFragment.showDetails(0);
							break;
						case WATCH_TUTORIAL:
							// Opens the warning again before playing the tutorial, so it is back
							// on screen once the video is done.
							ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_RESET_WARNING));
							Tools.ShowTutorial("10_reset.mp4", ETutorialVideoType.LINKIT, tvCautionMessage);
							break;
						default:
							break;
					}
				}
			});
		}
	}

	// Waits up to two seconds before hiding the load toast
	public static void hideLoadToast(){
		// Blocks the calling thread. With no countdown in this class, await returns after the full
		// 2000 ms, and then the toast hides.
		try {
			mWaitLatch = new CountDownLatch(1);
			mWaitLatch.await(2000, TimeUnit.MILLISECONDS);
			lt.hide();
		} catch (Exception e) {
			Log.d("DEBUG", "Error waiting for connection");
		}
	}

	private void ResetSaveAction() {
		// Finds the confirm button again from the flipper page, since onCreateView held it only in
		// a local variable.
		View includeEditMainResetLayout = vFlipper.getChildAt(EditFragment.EditViews.ADD_MOVE_POINT_BLANK.intValue);
		Button btnAction1 = includeEditMainResetLayout.findViewById(R.id.btnAction1);

		// The version decides the reset path. For example, 109 goes to Tools.ResetDevice with no
		// toast, while 110 or above queues the zero-reset command and waits on the homing
		// callbacks.
		if(Tools.getLinkSoftwareVersionAsInteger() < 110)
			Tools.ResetDevice();
		else {
			CommunicationsManager.add(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Zero_Reset_With_Response_No_Preset));
			lt.setText("Homing...");
			lt.show();
			// Disabled so the reset cannot be sent twice while homing runs. onHomingSuccess and
			// onHomingFailed turn it back on.
			btnAction1.setEnabled(false);
		}
	}

	/**
	 * Must run after onCreateView has found these views. The reset screen uses neither the title's
	 * informative texts, the second action button nor the tutorial image.
	 */
	private void SetupVisibility() {
		tvTitleInfo.setVisibility(View.INVISIBLE);
		tvTitleInfoValue.setVisibility(View.INVISIBLE);

		btnAction2.setVisibility(View.GONE);
		ivTutorialExplanation.setVisibility(View.INVISIBLE);
	}
}

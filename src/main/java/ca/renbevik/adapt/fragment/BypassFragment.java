/*
 * Builds the bypass screen, where the travel, tilt and pivot buttons send motor commands while
 * they are held. onCreateView inflates the edit layout, shows the add/move page of its view
 * flipper, hides controls this mode does not use, writes a highlighted caution message and wires
 * the buttons. When the flipper's in-animation ends, a warning dialog opens over the area between
 * the caution text and the travel buttons. The fragment menu is disabled in onResume and
 * re-enabled by Quit. Cancelling the warning returns to the overview, while choosing the tutorial
 * reopens the warning and plays a video.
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
import ca.renbevik.adapt.Components.NothingAnimation;
import ca.renbevik.adapt.Components.SendButton;
import ca.renbevik.adapt.Dialog.WarningDoubleCheckDialog;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;
import ca.renbevik.adapt.VideoTutorial.ETutorialVideoType;

@SuppressWarnings("nls")
public class BypassFragment extends Fragment
{
	/**
	 * Holds the edit pages. Only the add/move page is shown here, and the end of its in-animation
	 * opens the warning dialog.
	 */
	private ViewFlipper vFlipper;
	
	private TextView tvTitleInfo;
	private TextView tvTitleInfoValue;
	private TextView tvPosition;
	
	private TextView tvCautionMessage;
	private ImageView ivTutorialExplanation;
	private Button btnAction2;
	
	/**
	 * The add/move page of the flipper. The caution text, travel buttons and action buttons are
	 * all looked up inside it, and ShowWarningDoubleCheckDialog reads the travel button group from
	 * it again.
	 */
	private View viewEditAddMove;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		//Inflate the view
		View editPointFragmentView = inflater.inflate(R.layout.edit_bypass_reset_layout, container, false);

		//Zone 1
		View viewEditWindowBar = editPointFragmentView.findViewById(R.id.editWindowBar);
		
		//Zone 2
		vFlipper = editPointFragmentView.findViewById(R.id.editViewFlipper);
		// The same enum index is passed to setDisplayedChild below, so the page whose widgets are
		// wired here is the page that is displayed.
		viewEditAddMove = vFlipper.getChildAt(EditFragment.EditViews.ADD_MOVE_POINT_BLANK.intValue);
		
		//backgrounds
		viewEditWindowBar.setBackgroundColor(getResources().getColor(R.color.color_window_bar_background_color));
		vFlipper.setBackgroundColor(getResources().getColor(R.color.color_default_background_color));
		
		//Setup the animation
		vFlipper.setInAnimation(new NothingAnimation());
		// getInAnimation() is used further down to attach the end listener, so an in-animation
		// must be set before that call or it would return no animation to listen to.
		vFlipper.setOutAnimation(new NothingAnimation());
		vFlipper.setDisplayedChild(EditFragment.EditViews.ADD_MOVE_POINT_BLANK.intValue);
		
				
		
		//Get all component from the xml
		TextView tvTitle = viewEditWindowBar.findViewById(R.id.tvTitle);
		
		tvTitleInfo = viewEditWindowBar.findViewById(R.id.tvTitleInformativeText);
		tvTitleInfoValue = viewEditWindowBar.findViewById(R.id.tvTitleInformativeValue);
		
		TextView tvPositionInfo = viewEditWindowBar.findViewById(R.id.tvPositionInformativeText);
		tvPosition = viewEditWindowBar.findViewById(R.id.tvPosition);
		
		ImageView ivFlag = viewEditWindowBar.findViewById(R.id.ivFlag);
		ivFlag.setImageDrawable(getResources().getDrawable(R.drawable.edit_innactive_station_flag_icon));
		
		//Zone 2
		//Get all component from the xml
		tvCautionMessage = viewEditAddMove.findViewById(R.id.tvCautionMessage);
		ivTutorialExplanation = viewEditAddMove.findViewById(R.id.imageView1);
		
		//Travel Buttons
		Button btnBackward = viewEditAddMove.findViewById(R.id.btnBackward);
		Button btnDown = viewEditAddMove.findViewById(R.id.btnDown);
		Button btnInward = viewEditAddMove.findViewById(R.id.btnInward);
		Button btnForward = viewEditAddMove.findViewById(R.id.btnForward);
		Button btnUp = viewEditAddMove.findViewById(R.id.btnUp);
		Button btnOutward = viewEditAddMove.findViewById(R.id.btnOutward);
		
		//Include the Action Buttons
		View viewIncludeActionButtons = viewEditAddMove.findViewById(R.id.IncludeActionButtons);
		Button btnAction1 = viewIncludeActionButtons.findViewById(R.id.btnAction1);
		btnAction2 = viewIncludeActionButtons.findViewById(R.id.btnAction2);
		
		//Setup Title
		tvTitle.setText(getString((R.string.TitleBypass)));
		
		tvPosition.setText(getString(R.string.NoPositionInfo));
		tvPositionInfo.setText(getString(R.string.BypassPositionInfo));
				
		//update view depending on current setting state
		SetupVisibility();
		
		//Setup Title
		tvTitle.setText(getString((R.string.TitleBypass)));
		tvPosition.setText(getString(R.string.NoPositionInfo));
		tvPositionInfo.setText(getString(R.string.BypassPositionInfo));
		
		//Setup Caution Message
		CharSequence cautionMessage = Tools.AppMainActivity.getResources().getString(R.string.CAUTION) +
				"\n\n" +
				"Use the controls to move the seat and the LINK to make installation easier. " +
				"Remember you are in BYPASS mode. None of the movements you make will be recorded. " +
				"Use extreme caution to not damage the LINK or the vehicle.";
		
		// The spans are applied only to the occurrences of the CAUTION string, making that word
		// bold, yellow and 1.5 times larger, while the body text keeps its default style.
		SpannableString coloredCautionMessage = new SpannableString(cautionMessage);
		Tools.SetToBold(coloredCautionMessage,Tools.AppMainActivity.getResources().getString(R.string.CAUTION));
		Tools.ChangeColor(coloredCautionMessage, Tools.AppMainActivity.getResources().getString(R.string.CAUTION), Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
		Tools.DoTextFormatting(coloredCautionMessage);
		Tools.ChangeSize(coloredCautionMessage, Tools.AppMainActivity.getResources().getString(R.string.CAUTION), 1.5f);
		tvCautionMessage.setText(coloredCautionMessage);
			
		//The default action 1
		btnAction1.setText(getString(R.string.Quit));
		btnAction1.setTextColor(Color.WHITE);
		
		// travel button with send command on touch
		btnBackward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Backward)));
		// Each direction gets its own SendButton wrapping the command looked up in
		// Tools.GlobalCommands, in opposite pairs: backward/forward travel, down/up tilt,
		// inward/outward pivot.
		btnDown.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Down)));
		btnInward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Inward)));
		btnForward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Travel_Forward)));
		btnUp.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Tilt_Up)));
		btnOutward.setOnTouchListener(new SendButton(Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_Motor_Pivot_Outward)));
		
				
       btnAction1.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				//Show the overview fragment
				FragmentLayout.SetFragmentMenuEnabled(true);
				// Quit re-enables the menu that onResume disabled, then shows overview entry 0.
				FragmentLayout.actTitlesFragment.showDetails(0);
			}
		});
        
        // The listener removes itself after the first end event, so the warning dialog opens once
        // per view creation rather than on every later page animation.
        vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener()
        {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				//Display the warning dialog
	    		ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_BYPASS_WARNING));
	    		
	    		//release the listener
	    		vFlipper.getInAnimation().setAnimationListener(null);
	    		
			}

        });
               
		//Return View
		return editPointFragmentView;
		
	}//END OF onCreateView Method
	
	/**
	 * While this screen is resumed the fragment menu stays disabled, so the user leaves through
	 * Quit or the warning dialog's cancel action.
	 */
	@Override
	public  void onResume()
	{
		super.onResume();
		
		//Disable the Fragment Menu
		FragmentLayout.SetFragmentMenuEnabled(false);
        
	}//END OF onResume Method
	
    //************************************************
  	//METHOD: Display the warning dialog
    //************************************************
  	private void ShowWarningDoubleCheckDialog(String windowType)
      {
          //Get the fragment manager
          FragmentManager fm = getFragmentManager();
          
          //Create and show the warning dialog fragment
          WarningDoubleCheckDialog dialog = new WarningDoubleCheckDialog();
          Bundle args = new Bundle();
          
          int xStart, yStart, endHeight, endwidth;
          // Both arrays receive screen coordinates as {x, y} from getLocationOnScreen.
          int startDialog[] = new int[2];
          int LocationOfTouch[] = new int[2];
          WindowManager wm = (WindowManager) Tools.AppMainActivity.getSystemService(Context.WINDOW_SERVICE);
          Display display = wm.getDefaultDisplay();
          Point size = new Point();
          display.getSize(size);
          // Starts as the full display height and is reduced below by the caution text's top
          // position.
          endHeight = size.y;
          
          
  		

		
		//Get start positions for the Text
		tvCautionMessage.getLocationOnScreen(startDialog);
		
		//Get start positions for the Button
		View viewTravelButtons = viewEditAddMove.findViewById(R.id.btnTravel);
		viewTravelButtons.getLocationOnScreen(LocationOfTouch);
		
		//Set the window type of the dialog
  		args.putString(getString(R.string.ARGS_WINDOW_TYPE), windowType);
  		
		// TextUtils.equals compares text content. The no-position placeholder maps to station 0,
		// and any other position text is parsed as an integer station number.
		if (TextUtils.equals(tvPosition.getText(), getText(R.string.NoPositionInfo)))
			args.putInt(getString(R.string.ARGS_ACTIVE_STATION), 0);
		else
			args.putInt(getString(R.string.ARGS_ACTIVE_STATION), Integer.parseInt((String) tvPosition.getText()) );
		//send the position and size to the dialog
		xStart = startDialog[0];
		// Example: caution text at (40, 200), travel buttons at x 640, status bar 50, display
		// height 1200 gives x 40, y 150, width 600, height 1000. Only y has the status bar
		// removed.
		yStart = startDialog[1] - Tools.getStatusBarHeight();
		endwidth =  LocationOfTouch[0] - startDialog[0];
		endHeight -= startDialog[1];
		
		
		
		args.putInt(getString(R.string.ARGS_POS_X),xStart);
		args.putInt(getString(R.string.ARGS_POS_Y),yStart);
		args.putInt(getString(R.string.ARGS_WIDTH),endwidth);
		args.putInt(getString(R.string.ARGS_HEIGHT),endHeight);
          // Asks the dialog to dim the screen behind it by 0.75.
          args.putFloat(getString(R.string.ARGS_DIM_AMMOUNT), .75f);
          dialog.setArguments(args);
          dialog.show(fm, "dialog");
          
          // The dismiss listener is attached only for the bypass warning type, after show() has
          // been called.
          if(windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_BYPASS_WARNING)))
          {
          	dialog.setOnDismissDialogEventListener(new WarningDoubleCheckDialog.OnDismissDialogEventListener()
    			{
    		        @Override
    		        public void onEvent(WarningDoubleCheckDialog.E_Action actionEvent)
    		        {
    		        	
    		        	switch(actionEvent)
    		        	{
    		            	// Cancel leaves bypass mode by showing overview entry 0.
    		            	case CANCEL:
    		            		
    		                	//Show the Overview fragment
    		            		FragmentLayout.actTitlesFragment.showDetails(0);
    		            		
    		                	break;
    		            	
    		            	// The warning is shown again before the tutorial starts. That call
    		            	// attaches a fresh listener, so the warning keeps coming back until
    		            	// the user cancels.
    		            	case WATCH_TUTORIAL:
    		            		
    		            		//redisplay the warning pop up on exit
    		            		ShowWarningDoubleCheckDialog(getString(R.string.ARGS_WINDOW_TYPE_BYPASS_WARNING));
    		            		
    		            		//display the tutorial with LINK It
    		            		Tools.ShowTutorial("09_bypass.mp4",ETutorialVideoType.LINKIT,tvCautionMessage);
    		            		
    		            		break;
    		            	
    		            	// Any other action only closes the dialog and leaves the user on the
    		            	// bypass screen.
    		            	default:
    		            		break;
    		        	}
    		        }
    			});
          }
       
 	}//END OF ShowWarningDoubleCheckDialog Method


  	/**
  	 * Reads btnAction2, tvTitleInfo, tvTitleInfoValue and ivTutorialExplanation, so it must run
  	 * after onCreateView has looked them up. INVISIBLE keeps the title fields' space in the
  	 * layout, while GONE removes the second action button from it.
  	 */
  	private void SetupVisibility()
  	{
		// Hide the title information
  		tvTitleInfo.setVisibility(TextView.INVISIBLE);
   		tvTitleInfoValue.setVisibility(TextView.INVISIBLE);
   		
   		//Hide the second action button
   		btnAction2.setVisibility(TextView.GONE);
   		
   		//Hide the tutorial
   		ivTutorialExplanation.setVisibility(ImageView.INVISIBLE);
  	}//END OF SetupVisibility
  
}//END OF BypassFragment Class

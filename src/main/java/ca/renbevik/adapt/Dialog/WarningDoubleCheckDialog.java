/*
 * Builds a fixed-position confirmation dialog and reports which button closed it. The window-type
 * string in the fragment arguments chooses the text, picture and button labels. onCreateDialog
 * reads those arguments and fills the inflated layout. It wires each of the three buttons to
 * record an E_Action, then places, sizes and dims the window using further argument values. A
 * button press stores its action in ActionToTake and then dismisses, and onDismiss passes that
 * stored action to the registered listener. A dialog closed without a button press therefore
 * reports CANCEL.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import ca.renbevik.adapt.Components.FontableButton;
import ca.renbevik.adapt.Components.FontableTextView;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

public class WarningDoubleCheckDialog extends DialogFragment {
//-----------------------------------------------------------------------------
//                             <----  Constants  ---->
//-----------------------------------------------------------------------------
//*****************************************************************************	
	public enum E_Action {
		
		/**
		 * Reported by the negative button, and by any dismissal that does not go through a button,
		 * because it is the starting value of ActionToTake.
		 */
		CANCEL,
		/**
		 * Reported by the positive button in every window type, including the warning types, where
		 * that button reads Accept.
		 */
		SAVE,
		/**
		 * Reported by the neutral button, which stays visible only for window types containing
		 * "Warning".
		 */
		WATCH_TUTORIAL,
	}
	
//-----------------------------------------------------------------------------
//                             <----  Structs  ---->
//-----------------------------------------------------------------------------
//*****************************************************************************	
	public interface OnDismissDialogEventListener{
		
		/**
		 * Called once per dismissal with the action recorded at that moment.
		 */
		void onEvent(E_Action EventType);
	}
	
//-----------------------------------------------------------------------------
//                          <----  Variables  ---->
//-----------------------------------------------------------------------------
//*****************************************************************************	
	private	E_Action 						ActionToTake;	
	/**
	 * Optional; when it is null, dismissal raises no event.
	 */
	private OnDismissDialogEventListener	mListener;
	
//-----------------------------------------------------------------------------
//                       <----  Public Functions  ---->
//-----------------------------------------------------------------------------
//*****************************************************************************
/**
 * Constructor
 */
	public WarningDoubleCheckDialog(){
		
		// The default covers closing by the back key or by code, where no button handler runs to
		// set another value.
		ActionToTake = E_Action.CANCEL;
	}
	
//*****************************************************************************
/**
 * On Dismiss
 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		// The listener is told after the base class has handled the dismissal, using whatever
		// ActionToTake holds at that point.
		super.onDismiss(dialog);
	
		if(mListener != null)
			mListener.onEvent(ActionToTake);
	}	
	
//*****************************************************************************
/**
 * Set On Dismiss Dialog Event Listener
 */
	public void setOnDismissDialogEventListener(OnDismissDialogEventListener listener) {
		
		// Replaces any earlier listener; if it is set after the dialog has been dismissed, that
		// event is not reported.
		mListener = listener;
	}
	
//*****************************************************************************
/**
 * On create dialog
 * 
 * create a dialog and set it up
 */
	@Override
	public Dialog onCreateDialog(Bundle a_SavedInstanceState) {

		SpannableString MainMessage;
		String     ActiveWindow;
		// The arguments must be set before the dialog is shown, because they are dereferenced
		// below without a null check; every key is looked up through a string resource.
		Bundle     arguments = getArguments();
		FontableButton  NegativeButx = null;
		FontableButton  NeutralButx = null;		
		FontableButton  PositiveButx = null;		
		// Inflation, drawables and the dialog itself all use Tools.AppMainActivity rather than the
		// fragment's own activity.
		LayoutInflater inflater = Tools.AppMainActivity.getLayoutInflater();
		FontableTextView  MainMessageTv = null;
		ImageView		  TutorialExplainIv; 
		
		// The content is chosen in two steps: a substring test on this value picks the button set,
		// then an exact match against a resource string picks the message and picture.
		ActiveWindow = arguments.getString(getString(R.string.ARGS_WINDOW_TYPE));
		View view = inflater.inflate(R.layout.warning_double_check_layout, null);
		MainMessageTv=view.findViewById(R.id.DialogMainMessage);
		TutorialExplainIv=view.findViewById(R.id.ivTutorialExplain);
		NegativeButx = view.findViewById(R.id.btnAction1);
		NeutralButx  = view.findViewById(R.id.btnAction2);
		PositiveButx = view.findViewById(R.id.btnAction3);	
		NegativeButx.setTextColor(Color.WHITE);
		NeutralButx.setTextColor(Color.WHITE);
		PositiveButx.setTextColor(Color.WHITE);
				
		if(ActiveWindow != null){
			
			// Warning types show three buttons: Decline reports CANCEL, Watch Tutorial reports
			// WATCH_TUTORIAL and Accept reports SAVE.
			if(ActiveWindow.contains("Warning")){
			
				NegativeButx.setText (getText(R.string.Decline));
				NeutralButx.setText (getText(R.string.WatchTutorial));
				PositiveButx.setText (getText(R.string.Accept));				
								
				if(ActiveWindow.equals(getString(R.string.ARGS_WINDOW_TYPE_ADD_WARNING))){
					
					// Add and Move warnings show an explanatory graphic, while Bypass and Reset
					// clear the image.
					TutorialExplainIv.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.edit_add_concept_graphic));
					MainMessage = new SpannableString(Tools.Concatenate(
							
							"This action will add a new station in the sequence of the LINK." +
							" Use this action to adjust or alter the LINK’s sequence.",
							Tools.NEWLINE,
							"NOTE: the new station will be added after the active station.","\n\n",
							getString(R.string.CAUTION),"\n\n",
							"All safety features are bypassed. We cannot assume warranty in case of damage."));						
					
   					// The styling calls find their target by its text inside MainMessage, so each search
   					// string must match text that is in the message.
   					Tools.SetToBold(MainMessage,   getString(R.string.CAUTION));
   					Tools.ChangeColor(MainMessage, getString(R.string.CAUTION), getResources().getColor(R.color.color_yellow_warning));
   					Tools.DoTextFormatting(MainMessage);					
   					Tools.ChangeSize(MainMessage,  getString(R.string.CAUTION),1.5f);
   					Tools.ChangeColor(MainMessage, "All safety features are bypassed. We cannot assume warranty in case of damage.",
   	 					             Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
				}					
				
				else if(ActiveWindow.equals(getString(R.string.ARGS_WINDOW_TYPE_MOVE_WARNING))){
					
					TutorialExplainIv.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.edit_move_concept_graphic));
					MainMessage = new SpannableString(Tools.Concatenate(
							
							"This action will automatically alter the sequence of the LINK." +
							" Use this step to adjust the location of the active station.",
							"\n\n",
							getString(R.string.CAUTION),"\n\n",
							"All safety features are bypassed. We cannot assume warranty in case of damage."));						
					
   					Tools.SetToBold(MainMessage,   getString(R.string.CAUTION));
   					Tools.ChangeColor(MainMessage, getString(R.string.CAUTION), getResources().getColor(R.color.color_yellow_warning));
   					Tools.DoTextFormatting(MainMessage);					
   					Tools.ChangeSize(MainMessage, getString(R.string.CAUTION),1.5f);
   					Tools.ChangeColor(MainMessage, "All safety features are bypassed. We cannot assume warranty in case of damage.",
   	 					             Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
				}					
				
				else if(ActiveWindow.equals(getString(R.string.ARGS_WINDOW_TYPE_BYPASS_WARNING))){
					
					TutorialExplainIv.setImageDrawable(null);
					// Turned into a String so the exact same text is both placed in the message
					// and passed as the search text for the colour change, so the two always
					// match.
					String WarningRider = Tools.Concatenate(
							"(!) USE EXTREME CAUTION:\n\n",
							" You have complete control over the LINK. " +
							"All safety features are bypassed. We cannot assume warranty in case of damage at this point.").toString();
					MainMessage = new SpannableString(Tools.Concatenate(
							"This action will give you access to all possible movements of the LINK.",
							" Use this feature for the physical installation of the LINK, to gain access to all possible movements of the unit.","\n\n",
							WarningRider));						
					
   					// The search text keeps the two trailing newlines so it matches the heading
   					// exactly as it was concatenated into WarningRider.
   					Tools.SetToBold(MainMessage,   "(!) USE EXTREME CAUTION:\n\n");
   					Tools.DoTextFormatting(MainMessage);	
   					Tools.ChangeSize(MainMessage, "(!) USE EXTREME CAUTION:\n\n",1.5f);
   					// WarningRider includes the heading, so the heading gets the warning colour as
   					// well as the bold and larger size.
   					Tools.ChangeColor(MainMessage, WarningRider,
   	 					             Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
				}
				
				else if(ActiveWindow.equals(getString(R.string.ARGS_WINDOW_TYPE_RESET_WARNING))){
					
					TutorialExplainIv.setImageDrawable(null);
					String WarningRider = Tools.Concatenate(
							"(!) USE EXTREME CAUTION:\n\n",
							" You have complete control over the LINK. " +
							"All safety features are bypassed. We cannot assume warranty in case of damage at this point.").toString();
					MainMessage = new SpannableString(Tools.Concatenate(
							"Use this page to reset the starting point of the LINK’s sequence. The LINK must be brought to the mechanical HOME in order to properly reset.",
							"\n\n",
							WarningRider));						
					
   					Tools.SetToBold(MainMessage, "(!) USE EXTREME CAUTION:\n\n");
   					Tools.DoTextFormatting(MainMessage);	
   					Tools.ChangeSize(MainMessage, "(!) USE EXTREME CAUTION:\n\n",1.5f);
   					Tools.ChangeColor(MainMessage, WarningRider,
   	 					             Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
				}			
				
				else
					MainMessage = null;
								
				// A type that contains "Warning" but matches none of the four warning resources
				// gets a null message, so the text view is left empty while the buttons keep their
				// warning labels.
				MainMessageTv.setText(MainMessage);
			}
			
			else if(ActiveWindow.contains("DCheck")){
				
				// Double-check types hide the neutral button, so a press can report only CANCEL or
				// SAVE.
				TutorialExplainIv.setImageDrawable(Tools.AppMainActivity.getResources().getDrawable(R.drawable.seat_icon));				
				NegativeButx.setText (getText(R.string.Cancel));
				// GONE rather than INVISIBLE also removes the button's space from the layout.
				NeutralButx.setVisibility(View.GONE);
				PositiveButx.setText (getText(R.string.Save));	
								
				if(ActiveWindow.equals(getString(R.string.ARGS_WINDOW_TYPE_MOVE_DCHECK))){

					MainMessage = new SpannableString(Tools.Concatenate(
												"SAVE YOUR CHANGES?","\n\n",
												"Press Save to retain the new location of the MOVED station in the LINK.","\n\n",
												"Press Cancel to leave MOVE. "+
												"The station will not be moved and its current location will be lost!"));					
					Tools.SetToBold(MainMessage, "SAVE YOUR CHANGES?");
	   				Tools.DoTextFormatting(MainMessage);					   				
					Tools.ChangeSize(MainMessage, "SAVE YOUR CHANGES?",1.5f);
				}
	
				else if(ActiveWindow.equals(getString(R.string.ARGS_WINDOW_TYPE_ADD_DCHECK))){

					MainMessage = new SpannableString(Tools.Concatenate(
							"SAVE YOUR CHANGES?","\n\n",
							"Press Save to retain the new location of the added station in the LINK.","\n\n",
							"Press Cancel to leave ADD. "+
							"The new station and its location will be lost!"));					
					Tools.SetToBold(MainMessage, "SAVE YOUR CHANGES?");
	   				Tools.DoTextFormatting(MainMessage);					   				
					Tools.ChangeSize(MainMessage,"SAVE YOUR CHANGES?",1.5f);
				}					
				
				else if(ActiveWindow.equals(getString(R.string.ARGS_WINDOW_TYPE_RESET_DCHECK))){
					
					// Replaces the Save label set above for the reset case only; the button still
					// reports SAVE.
					PositiveButx.setText (getText(R.string.Accept));
					MainMessage = new SpannableString(Tools.Concatenate(
							"ARE YOU SURE YOU WANT TO RESET?","\n\n",
							"The current position will be set as ‘HOME’","\n\n",
							"Once you have accepted, you will be returned to Pendant mode."));					
					Tools.SetToBold(MainMessage,  "ARE YOU SURE YOU WANT TO RESET?");
	   				Tools.DoTextFormatting(MainMessage);					   				
					Tools.ChangeSize(MainMessage,"ARE YOU SURE YOU WANT TO RESET?",1.5f);
				}
				
				else
					MainMessage = null;				
				
				// As in the warning branch, an unmatched DCheck type leaves the message empty.
				MainMessageTv.setText(MainMessage);
			}
		}
		
		// Listeners are attached even when ActiveWindow is null or matches neither family; in that
		// case the buttons keep the layout's own labels and the message view is not touched.
		msgButton1OnClick(NegativeButx);
		msgButton2OnClick(NeutralButx);
		msgButton3OnClick(PositiveButx);
		
		final Dialog dialog = new Dialog(Tools.AppMainActivity);
		
		//set no title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		// The content is set only after the no-title request, because Android requires window
		// features to be requested before content is added.
		dialog.setContentView(view);
	
		// Touches outside the dialog do not close it; the back key still can, and that reports
		// CANCEL.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);
		
		//position, size and dim the dialog window
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// With the TOP|LEFT gravity set below, x and y are offsets from the top-left corner; a
		// missing key reads as 0, which puts the dialog in that corner.
		params.x          = arguments.getInt (getString(R.string.ARGS_POS_X));
		params.y          = arguments.getInt (getString(R.string.ARGS_POS_Y));
		// Width and height are used as given by the caller; a missing key reads as 0.
		params.width      = arguments.getInt (getString(R.string.ARGS_WIDTH));
		params.height     = arguments.getInt (getString(R.string.ARGS_HEIGHT));
		params.gravity    = Gravity.TOP|Gravity.LEFT;
		// The spelling of this resource key must match the one the caller used to store the value,
		// or the dim amount reads as 0.
		params.dimAmount  = arguments.getFloat(getString(R.string.ARGS_DIM_AMMOUNT));		
		// Lets the window extend past the screen bounds instead of being moved or clipped to fit.
		params.flags     |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		
		return dialog;//brings the dialog box up
	}

	/*
	 * Standard negative button on click event	
	 * 
	 * 	button	-	Negative button
	 */
	private void msgButton1OnClick(FontableButton button){
		
		// Each of the three helpers only installs a click handler; closing always goes through
		// Dismiss, which records the action first.
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {

				Dismiss(E_Action.CANCEL);
			}			
		});
	}

	/*
	 * Standard neutral button on click event	
	 * 
	 * 	button	-	Neutral button
	 */
	private void msgButton2OnClick(FontableButton button){
		
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){

				Dismiss(E_Action.WATCH_TUTORIAL);
			}			
		});
	}

	/*
	 * Standard positive button on click event	
	 * 
	 * 	button	-	Positive button
	 */
	private void msgButton3OnClick(FontableButton button){
		
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){

				Dismiss(E_Action.SAVE);
			}			
		});
	}

	private void Dismiss(E_Action Action){
		
		// Must be stored before dismiss(), because dismissing leads to onDismiss, which reads this
		// field.
		ActionToTake = Action;
		dismiss();		
	}
}

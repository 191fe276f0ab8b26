/*
 * Builds a warning dialog whose title, body text and buttons are chosen by a window-type string in
 * the fragment's arguments. Each button dismisses through the inherited Dismiss with an action:
 * watch tutorial, decline or accept. Some window types hide buttons or rebind Decline to a
 * different action. Text is styled on SpannableStrings through Tools helpers before it is set on
 * the views. The same arguments bundle then supplies the window's position, size, dim amount and
 * modal flag, applied to the dialog's layout params after the content view is set.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ca.renbevik.adapt.Components.FontableButton;
import ca.renbevik.adapt.Components.FontableTextView;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

//ie. Update Firmware Warning
public class BigWarningDialog extends OnDismissDialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments bundle is dereferenced without a null check here and below, so the
        // fragment must be created with arguments.
        final Bundle b = this.getArguments();
        // The inflater and the dialog both come from the static main activity rather than the
        // fragment, so Tools.AppMainActivity must be set before this runs.
        LayoutInflater factory = Tools.AppMainActivity.getLayoutInflater();
        final String windowType = b.getString(getString(R.string.ARGS_WINDOW_TYPE));
        final View myView = factory.inflate(R.layout.big_warning_pop_up, null);
        final SpannableString aTitle;
        final SpannableString aMainText;
        final FontableTextView tvTitle = myView.findViewById(R.id.tvTitle);
        final FontableTextView tvMainText = myView.findViewById(R.id.tvMainText);
        final FontableButton btnWatchTutorial = myView.findViewById(R.id.btnWatchTutorial);
        final FontableButton btnDecline = myView.findViewById(R.id.btnDecline);
        final FontableButton btnAccept = myView.findViewById(R.id.btnAccept);

        // These are the default bindings. Some window types below replace Decline's listener, and
        // the later setOnClickListener call overwrites this one.
        btnWatchTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dismiss(OnDismissDialogFragment.E_Action.WATCH_TUTORIAL);
            }
        });
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Dismiss(OnDismissDialogFragment.E_Action.DECLINE);
            }
        });
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dismiss(OnDismissDialogFragment.E_Action.ACCEPT);
            }
        });

        // With no window type, both texts stay null, and setText(null) leaves the views empty.
        if (windowType != null) {
            // Window types are matched by exact string equality against string resources, in
            // order. The last branch uses contains instead.
            if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_EDIT))) {
                aTitle = new SpannableString("( ! ) ADVANCED USER ONLY ( ! )");
                aMainText = new SpannableString(Tools.Concatenate("The functions found in Edit mode grant you complete control over the movements of the LINK. Please use extreme caution as all the safety features are bypassed in the Edit mode.", Tools.NEWLINE, Tools.NEWLINE, "(!) CAUTION: Improper use could cause irreparable damage to the LINK as well as possible bodily injury.", Tools.NEWLINE, Tools.NEWLINE, "Please take a moment and watch the included tutorials to familiarize yourself with the movements and dangers involved.", " Please feel free to contact our technical support at any time if you have questions or concerns: 1.555.010.0199", Tools.NEWLINE, Tools.NEWLINE, "Are you sure you want to proceed?"));
                Tools.SetToBold(aTitle, "( ! ) ADVANCED USER ONLY ( ! )");
                Tools.DoTextFormatting(aTitle);
                // Is Bold  first occurrence of the text found on this screen
                Tools.SetToBold(aMainText, "Edit");
                Tools.SetToBold(aMainText, "CAUTION:");
                // The span is located by the exact sentence text, so a change to that sentence in
                // the Concatenate call above must also be made here. The same holds for the colour
                // calls in the other branches.
                Tools.ChangeColor(aMainText, "(!) CAUTION: Improper use could cause irreparable damage to the LINK as well as possible bodily injury.", Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
                Tools.DoTextFormatting(aMainText);
                // Only the closing question is centred. The rest keeps the default alignment.
                Tools.ChangeAlignment(aMainText, Layout.Alignment.ALIGN_CENTER, "Are you sure you want to proceed?");
            } else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_PRESET))) {
                aTitle = new SpannableString("( ! ) BEFORE LOADING PRESETS ( ! )");
                aMainText = new SpannableString("The LINK must be at the mechanical HOME before a preset should be added. Failure to RESET before using this section will alter the sequence of the LINK and will likely cause serious damage to the LINK and the vehicle.");
                Tools.SetToBold(aTitle, "( ! ) BEFORE LOADING PRESETS ( ! )");
                Tools.DoTextFormatting(aTitle);
                // Is Bold  first occurrence of the text found on this screen
                Tools.SetToBold(aMainText, "RESET");
                Tools.DoTextFormatting(aMainText);
            } else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_DEPRECATED))) {
                aTitle = new SpannableString("( ! ) LINK VERSION DEPRECATED ( ! )");
                String updateButtonLabel = getString(R.string.UpdateLink);
                aMainText = new SpannableString(Tools.Concatenate("The current version of the LINK software is deprecated or obsolete."," Press \"", updateButtonLabel, "\" to install the updated version.",Tools.NEWLINE,Tools.NEWLINE,"(!) CAUTION: The LINK must be at the mechanical HOME before running this update. If you update the LINK and it is not at the mechanical HOME, you risk damaging the unit and it will not run properly. For information on how to bring the LINK to the mechanical HOME, watch the tutorial.","\n\n","For additional information or assistance, please contact technical support: 1.555.010.0199."));
                Tools.SetToBold(aTitle, "( ! ) LINK VERSION DEPRECATED ( ! )");
                Tools.DoTextFormatting(aTitle);
                Tools.ChangeColor(aMainText, "(!) CAUTION: The LINK must be at the mechanical HOME before running this update. If you update the LINK and it is not at the mechanical HOME, you risk damaging the unit and it will not run properly. For information on how to bring the LINK to the mechanical HOME, watch the tutorial.",Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
                Tools.DoTextFormatting(aMainText);
                // The body text and the Accept label come from the same resource, so the button
                // name quoted in the message matches the button.
                updateButtonLabel = getString(R.string.UpdateLink);

                final SpannableString curText = new SpannableString(updateButtonLabel);
                Tools.DoTextFormatting(curText);
                // Accept is relabelled here, but it still dismisses with ACCEPT.
                btnAccept.setText(curText);
            } else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_FOLIO_WARNING))) {
                aTitle = new SpannableString("( ! ) ADAPT FOLIO WARNING ( ! )");
                aMainText = new SpannableString("You are about to open another Adapt Solutions application called Adapt Folio. Continue ?");
                Tools.SetToBold(aTitle, "( ! ) ADAPT FOLIO WARNING ( ! )");
                Tools.DoTextFormatting(aTitle);

                Tools.DoTextFormatting(aMainText);
                // INVISIBLE keeps the button's space in the layout, unlike GONE, so the other
                // buttons do not shift.
                btnWatchTutorial.setVisibility(View.INVISIBLE);
            } else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_UPDATE))) {
                String name = Tools.LinkBootloaderManager.getFormatedNameOfCurrentVersion();

                // name is dereferenced here, so getFormatedNameOfCurrentVersion must not return
                // null. A name containing the error-response text is shown as "LINK V N/A"
                // instead.
                if (name.contains(getString(R.string.ERROR_RESPONSE)))
                    name="LINK V N/A";
                aTitle = new SpannableString("( ! ) ADVANCED USER ONLY ( ! )");
                String dstVersionStr = Tools.LinkBootloaderManager.getFormatedNameOfVersionToUpdateTo();
                String updateButtonLabel = getString(R.string.UpdateLink);
                aMainText = new SpannableString(Tools.Concatenate("You are about to update the LINK from ", name , " to ", dstVersionStr, ". Press \"", updateButtonLabel, "\" to install this version.", Tools.NEWLINE, Tools.NEWLINE,"(!) CAUTION: The LINK must be at the mechanical HOME before updating the LINK. For information, watch the tutorial."));
                Tools.SetToBold(aTitle, "( ! ) ADVANCED USER ONLY ( ! )");
                Tools.DoTextFormatting(aTitle);
                Tools.ChangeColor(aMainText, "(!) CAUTION: The LINK must be at the mechanical HOME before updating the LINK. For information, watch the tutorial.",Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));

                Tools.DoTextFormatting(aMainText);
                updateButtonLabel = getString(R.string.UpdateLink);
                final SpannableString curText = new SpannableString(updateButtonLabel);
                Tools.DoTextFormatting(curText);
                btnAccept.setText(curText);
            } else if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_LINK_REDUCED_POWER_MODE))) {
                aTitle = new SpannableString("( ! ) REDUCED POWER MODE ( ! )");
                aMainText = new SpannableString(Tools.Concatenate("You are currently in ", "REDUCED POWER MODE", "\n\n","This mode is to prevent damage to the LINK following changes or modifications to the cycle.","\n\n","(Reset; power failure; loading a new preset; etc.)","\n\n","To EXIT the REDUCED POWER MODE, the LINK must run a full cycle.", Tools.NEWLINE,"It is possible and normal that the LINK stops while in this mode." ,Tools.NEWLINE,"This allows you to VISUALLY confirm that the LINK's cycle will not damage the unit."));
                Tools.SetToBold(aTitle, "( ! ) REDUCED POWER MODE ( ! )");
                Tools.DoTextFormatting(aTitle);
                Tools.ChangeColor(aMainText, "REDUCED POWER MODE",Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
                Tools.SetToBold(aMainText, "REDUCED POWER MODE");
                Tools.DoTextFormatting(aMainText);
                Tools.ChangeAlignment(aMainText,Layout.Alignment.ALIGN_CENTER);
                btnWatchTutorial.setVisibility(View.INVISIBLE);
                // Only Decline stays visible. It is relabelled DONE and rebound to ACCEPT, so
                // closing this notice reports acceptance.
                btnAccept.setVisibility(View.INVISIBLE);
                btnDecline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dismiss(OnDismissDialogFragment.E_Action.ACCEPT);
                    }
                });
                btnDecline.setText(Tools.AppMainActivity.getString(R.string.DONE));
            } else if (windowType.contains(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_APP_NOT_PREVIOUSLY_BOOTED))) {

                aTitle = new SpannableString("THANK YOU FOR YOUR PURCHASE!");
                String adaptFolioIcon = Tools.AppMainActivity.getResources().getString(R.string.AdaptFolioIcon);

                aMainText = new SpannableString(Tools.Concatenate("We appreciate your business and would like to welcome you to the LINK IT application.", Tools.NEWLINE, "To ensure proper use and ease of installation, please watch the short tutorial that explains the features of this software. We also suggest you use the ADAPT FOLIO app ", adaptFolioIcon, " to retrieve your full color installation manual. Please take the time to read through each of the steps to ensure your installation goes as smoothly as possible.","\n\n","If you have any questions or concern,", Tools.NEWLINE, "please contact our toll free tech support: 555.010.0199 or by email: tech@vendor.example"));
                Tools.SetToBold(aTitle, "THANK YOU FOR YOUR PURCHASE!");
                Tools.DoTextFormatting(aTitle);

                Tools.DoTextFormatting(aMainText);
                // The email address becomes a link only after formatting. It responds to taps
                // because of the movement method set on the body view below.
                Linkify.addLinks(aMainText, Linkify.EMAIL_ADDRESSES);
                Tools.ChangeAlignment(aMainText,Layout.Alignment.ALIGN_CENTER);


                btnWatchTutorial.setVisibility(View.INVISIBLE);
                // Only the exact ACCEPT_ENABLED window type shows Accept. Every other matching
                // variant hides it.
                if (windowType.equals(getString(R.string.ARGS_WINDOW_TYPE_BIG_WARNING_APP_NOT_PREVIOUSLY_BOOTED_ACCEPT_ENABLED)))
                {
                    btnAccept.setVisibility(View.VISIBLE);
                }
                else  {
                    btnAccept.setVisibility(View.INVISIBLE);
                }

                // With the real tutorial button hidden, Decline is rebound to WATCH_TUTORIAL and
                // relabelled to take its place.
                btnDecline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dismiss(OnDismissDialogFragment.E_Action.WATCH_TUTORIAL);
                    }
                });
                String startLINK = getString(R.string.Start_LINK);
                final SpannableString curText = new SpannableString(startLINK);
                Tools.DoTextFormatting(curText);
                btnAccept.setText(curText);
                btnDecline.setText(Tools.AppMainActivity.getString(R.string.WatchTutorial));
            }
            else
            {
                // An unrecognised window type falls through to empty title and body, and the
                // default buttons stay as bound above.
                aTitle = null;
                aMainText = null;
            }
        }
        else
        {
            aTitle = null;
            aMainText = null;
        }
        tvTitle.setText(aTitle);
        tvMainText.setText(aMainText);
        // The LinkMovementMethod is set for every window type, but only the not-previously-booted
        // text adds links.
        tvMainText.setMovementMethod(LinkMovementMethod.getInstance());

        // A plain Dialog on the main activity is returned instead of the default DialogFragment
        // dialog, so its look comes entirely from the calls below.
        final Dialog dialog = new Dialog(Tools.AppMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(myView);
        // Touches outside do not close the dialog. Back can still close it unless the modal flag
        // below is set.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);


        // These params are edited in place and setAttributes is never called, so the values only
        // take effect if the window reads them when it is first shown.
        WindowManager.LayoutParams d = dialog.getWindow().getAttributes();
        // Set position.
        d.x = b.getInt(getString(R.string.ARGS_POS_X));
        d.y = b.getInt(getString(R.string.ARGS_POS_Y));
        // Set size.
        d.width = b.getInt(getString(R.string.ARGS_WIDTH));
        // Bundle.getInt returns 0 for a missing key, so each of these values must be present in
        // the arguments.
        d.height = b.getInt(getString(R.string.ARGS_HEIGHT));
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner. For example, x=100
        // and y=50 place the dialog's corner 100 px right of and 50 px below that corner.
        d.gravity = Gravity.LEFT | Gravity.TOP;
        // A missing dim key reads as 0f, which means no dimming behind the dialog.
        d.dimAmount = b.getFloat(getString(R.string.ARGS_DIM_AMMOUNT));


        // Modal dialogs cannot be cancelled.
        if (b.getBoolean(getString(R.string.ARGS_MODAL), false))
            setCancelable(false);


        // Allow the window to extend beyond the screen limits
        d.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        return dialog;
    }


}

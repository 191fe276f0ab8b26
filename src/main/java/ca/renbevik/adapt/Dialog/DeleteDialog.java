/*
 * Asks the user to confirm deleting the active station, or every station from the active one to
 * the end, and on Confirm queues the matching link command. onCreateDialog picks the wording,
 * images and Confirm action from the window-type argument. Both buttons record an outcome in
 * Result before dismissing. onDismiss then hands Result to the listener registered through
 * setOnDismissDialogEventListener, so the caller learns whether a delete command was queued.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.Components.FontableButton;
import ca.renbevik.adapt.Components.FontableTextView;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

public class DeleteDialog extends DialogFragment
{
    /**
     * Outcome reported on dismissal: true only after a Confirm button has queued a delete command;
     * any other way of closing leaves it false.
     */
    private boolean Result;

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // With no listener set the outcome is dropped, so the listener must be registered before
        // the dialog is dismissed to receive it.
        if (mListener != null)
        {
            mListener.onEvent(Result);
        }
    }

    private OnDismissDialogEventListener mListener;

    public void setOnDismissDialogEventListener(OnDismissDialogEventListener listener)
    {
        mListener = listener;
    }

    public interface OnDismissDialogEventListener
    {
        void onEvent(boolean Response);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The arguments must carry the window type, the station numbers and the window geometry; a
        // missing int key reads as 0.
        final Bundle args = getArguments();

        String Caution = Tools.AppMainActivity.getResources().getString(R.string.CAUTION);
        String message1 = Tools.Concatenate(Caution, "\n\n", "This action will delete the active station. " +
                            "The LINK will travel the shortest and " +
                            "fastest distance between the remaining positions. Use caution and make sure that " +
                            "the sequence will not damage the vehicle or the LINK.").toString();

        String message2 = Tools.Concatenate(Caution, "\n\n", "This action will delete all the following stations. " +
                                                             "The sequence of the LINK will end with the active station. " +
                                                             "You will have to complete the remainder of the sequence of the " +
                                                             "LINK manually, using the ADD feature.").toString();

        // Reset each time the dialog is built, so closing it by back or by an outside touch
        // reports false.
        Result = false;

        String Type = args.getString(getString(R.string.ARGS_WINDOW_TYPE));
        int ActiveStation = args.getInt(getString(R.string.ARGS_ACTIVE_STATION));
        int TotalStation = args.getInt(getString(R.string.ARGS_TOTAL_STATION));

        LayoutInflater inflater = Tools.AppMainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.delete_layout, null);

        final ImageView ivTutorial = view.findViewById(R.id.ivTutorial);
        final FontableTextView tvTitle = view.findViewById(R.id.tvTitle);
        final View tvTitleInformativeText = view.findViewById(R.id.tvTitleInformativeText);
        final View tvTitleInformativeValue = view.findViewById(R.id.tvTitleInformativeValue);
        final FontableTextView tvPositionInformativeText = view.findViewById(R.id.tvPositionInformativeText);
        final FontableTextView tvPosition = view.findViewById(R.id.tvPosition);
        final ImageView ivFlag = view.findViewById(R.id.ivFlag);
        final FontableTextView tvCaution = view.findViewById(R.id.tvCaution);

        // The informative title text and value are hidden for both delete variants.
        tvTitleInformativeText.setVisibility(View.INVISIBLE);
        tvTitleInformativeValue.setVisibility(View.INVISIBLE);
        tvPosition.setBackgroundResource(R.drawable.position_tv_delete_background);
        ivFlag.setImageResource(R.drawable.reset_redupflag_icon);

        ((FontableButton)view.findViewById(R.id.btnAction1)).setText(getString(R.string.Cancel));
        ((FontableButton)view.findViewById(R.id.btnAction2)).setText(getString(R.string.Confirm));

        // A null type, or one matching neither Delete nor DeleteAll, leaves the layout's default
        // texts and gives Confirm no click action, so only Cancel sets an outcome.
        if(Type != null)
        {
            if(Type.equals(getString(R.string.Delete)))
            {
                tvTitle.setText(getString(R.string.TitleDelete));
                tvPositionInformativeText.setText("The active station will be deleted!");
                tvPosition.setText(Integer.toString(ActiveStation));
                // Each styling call receives the full message together with the Caution heading as
                // its target text.
                SpannableString Message = new SpannableString(message1);
                Tools.SetToBold(Message, Caution);
                Tools.ChangeColor(Message, Caution, Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
                Tools.DoTextFormatting(Message);
                Tools.ChangeSize(Message, Caution, 1.5f);
                tvCaution.setText(Message);
                ivTutorial.setImageResource(R.drawable.edit_delete_enter_warning);

                view.findViewById(R.id.btnAction2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_Delete_Station));
                        // Set before dismiss because dismissing runs onDismiss, which reads Result
                        // for the listener.
                        Result = true;

                        DeleteDialog.this.dismiss();
                    }
                });
            }
            else if(Type.equals(getString(R.string.DeleteAll)))
            {
                tvTitle.setText(getString(R.string.TitleDeleteAll));
                // Example: active station 5 of 8 gives the text All stations after station no.4
                // will be deleted! and the position badge 5-8, covering stations 5 through 8.
                tvPositionInformativeText.setText(Tools.Concatenate("All stations after station no.", Integer.toString(ActiveStation - 1), " will be deleted!").toString());
                tvPosition.setText(String.format("%d-%d", ActiveStation, TotalStation));

                SpannableString Message = new SpannableString(message2);
                Tools.SetToBold(Message, Caution);
                Tools.ChangeColor(Message, Caution, Tools.AppMainActivity.getResources().getColor(R.color.color_yellow_warning));
                Tools.DoTextFormatting(Message);
                Tools.ChangeSize(Message, Caution, 1.5f);
                tvCaution.setText(Message);
                ivTutorial.setImageResource(R.drawable.edit_deleteall_enter_warning);

                view.findViewById(R.id.btnAction2).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // As with the single delete, the command is queued before the dialog
                        // closes and no reply is awaited here.
                        CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_Delete_All_Station));
                        Result = true;

                        DeleteDialog.this.dismiss();
                    }
                });
            }
        }

        view.findViewById(R.id.btnAction1).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cleared explicitly so Cancel reports false whatever Result held before.
                Result = false;

                DeleteDialog.this.dismiss();
            }
        });

        Dialog dialog = new Dialog(Tools.AppMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        // With TOP|LEFT gravity, x and y are offsets from the top-left corner; for example x=100
        // and y=50 put the dialog 100 pixels right and 50 pixels down.
        params.x = args.getInt(getString(R.string.ARGS_POS_X));
        params.y = args.getInt(getString(R.string.ARGS_POS_Y));
        params.width = args.getInt(getString(R.string.ARGS_WIDTH));
        params.height = args.getInt(getString(R.string.ARGS_HEIGHT));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // FLAG_LAYOUT_NO_LIMITS allows the window to extend past the screen bounds instead of
        // being kept inside them.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return dialog;
    }
}

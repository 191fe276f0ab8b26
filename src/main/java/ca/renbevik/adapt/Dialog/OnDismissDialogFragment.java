/*
 * Base dialog that reports one E_Action to a listener when dismissed. Subclasses close it through
 * Dismiss with the chosen action, and closing it any other way reports DECLINE.
 */
package ca.renbevik.adapt.Dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;

public class OnDismissDialogFragment extends DialogFragment
{
    E_Action ActionToTake = E_Action.DECLINE;

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (mListener != null)
        {
            mListener.onEvent(ActionToTake);
        }
    }

    private OnDismissDialogEventListener mListener;

    public void setOnDismissDialogEventListener(OnDismissDialogEventListener listener)
    {
        mListener = listener;
    }

    public interface OnDismissDialogEventListener
    {
        void onEvent(E_Action result);
    }

    public static enum E_Action
    {
        DECLINE,
        ACCEPT,
        WATCH_TUTORIAL,
    }

    void Dismiss(E_Action Action)
    {
        // Stored before dismissing because onDismiss reads it for the listener.
        ActionToTake = Action;
        this.dismiss();
    }
}

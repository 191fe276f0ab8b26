/*
 * Asks for a password and checks it against the PasswordRequired argument when the dialog closes.
 * The OK button and the keyboard's Go or Enter action only dismiss. onDismiss then runs
 * ValidatePassword and passes the result to the listener, so every way of closing, back included,
 * is checked. PasswordEntered and IsPasswordNotEmpty let the caller read what was typed.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

public class PasswordRequiredDialog extends DialogFragment
{
    public EditText etPassword;
    private Button m_btnOK;
    private String m_PasswordRequired;

    private boolean IsPasswordValid;
    public String PasswordEntered;

    /**
     * Trims before measuring, so input of only spaces counts as empty, while ValidatePassword
     * compares the untrimmed text.
     */
    public boolean IsPasswordNotEmpty() { return etPassword.getText().toString().trim().length() > 0;}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        m_PasswordRequired = args.getString("PasswordRequired");

        LayoutInflater inflater = Tools.AppMainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.password_required_dialog_layout, null);
        etPassword = view.findViewById(R.id.etPassword);
        m_btnOK = view.findViewById(R.id.password_required_dialog_btnOK);

        // Without the input-type argument the value is 128, which keeps the layout's own input
        // type; only 16 switches the field to masked numbers.
        int InputType = args.getInt(Tools.AppMainActivity.getString(R.string.ARGS_INPUT_TYPE), 128);
        if(InputType == 16) // numeric password format
        {
            etPassword.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // The action id passed with the label is KEYCODE_ENTER, which is why the editor listener
        // accepts that id as well as IME_ACTION_GO.
        etPassword.setImeActionLabel(getString(R.string.Accept), KeyEvent.KEYCODE_ENTER);
        etPassword.setImeOptions(EditorInfo.IME_ACTION_GO);

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == KeyEvent.KEYCODE_ENTER)
                {
                    PasswordRequiredDialog.this.dismiss();
                    return true;
                }
                // Other actions return false so their default handling still runs.
                return false;
            }
        });

        m_btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                PasswordRequiredDialog.this.dismiss();
            }
        });

        Dialog dialog = new Dialog(Tools.AppMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.x = args.getInt(getString(R.string.ARGS_POS_X));
        params.y = args.getInt(getString(R.string.ARGS_POS_Y));
        params.width = args.getInt(getString(R.string.ARGS_WIDTH));
        params.height = args.getInt(getString(R.string.ARGS_HEIGHT));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        return dialog;
    }

    private void ValidatePassword()
    {
        PasswordEntered = etPassword.getText().toString();
        // The match is exact and case-sensitive, so a required 1234 against an entered 1234 with a
        // trailing space fails; the PasswordRequired argument must be present.
        IsPasswordValid = m_PasswordRequired.equals(PasswordEntered);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Validation reads the field's text as it stands when the dialog closes.
        ValidatePassword();
        if (mListener != null) mListener.onEvent(IsPasswordValid);
    }

    private OnDismissDialogEventListener mListener;

    public void setOnDismissDialogEventListener(OnDismissDialogEventListener listener)
    {
        mListener = listener;
    }

    public interface OnDismissDialogEventListener
    {
        void onEvent(boolean result);
    }
}

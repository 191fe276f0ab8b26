/*
 * Shows a progress bar while the link sends its logs, saves them once complete and reports a
 * message to a listener on dismissal. onCreateDialog reads the cycle and version values, places
 * the window, and starts the transfer by queueing a receive-log command with this dialog as data
 * listener. OnDataReceived sends progress frames to LogReceived, which updates the bar on the UI
 * thread, and the final frame to AllLogsReceived, which saves the log and dismisses. m_Message
 * holds the success text or an error text, and stays null if the dialog closes before either is
 * set.
 */
package ca.renbevik.adapt.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.DataListenerInterface;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.Comm.ExceptionHandler;
import ca.renbevik.adapt.CommunicationsManager;
import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

public class ReceiveLogsDialog extends DialogFragment implements DataListenerInterface
{
    public static Activity act;
    private String m_Message;
    private String cycleValue;
    private String linkVersionValue;
    private ProgressBar pbProgress;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        LayoutInflater inflater = Tools.AppMainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.receive_log_layout, null);
        pbProgress = view.findViewById(R.id.prgBar);
        pbProgress.setProgress(0);

        Dialog dialog = new Dialog(Tools.AppMainActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        dialog.getWindow().setBackgroundDrawableResource(R.color.color_black);

        cycleValue = args.getString("CyclesValue");
        linkVersionValue = args.getString("LinkVersionValue");

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Placement comes from the arguments, measured from the top-left corner because of the
        // gravity set below.
        params.x = args.getInt(getString(R.string.ARGS_POS_X));
        params.y = args.getInt(getString(R.string.ARGS_POS_Y));
        params.width = args.getInt(getString(R.string.ARGS_WIDTH));
        params.height = args.getInt(getString(R.string.ARGS_HEIGHT));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // Started only after pbProgress has been looked up, since the reply path updates it.
        StartWork();

        return dialog;
    }

    private void StartWork()
    {
        pbProgress.setProgress(0);
        CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_Receive_LOG, new ExceptionHandler()
        {
            @Override
            public void handleException(Exception e)
            {
                // A failed command stores its error text and closes the dialog, so the listener
                // receives that text.
                m_Message = e.getMessage();
                ReceiveLogsDialog.this.dismiss();
            }
        }, this));
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (mListener != null) mListener.onEvent(m_Message);
    }

    private OnDismissDialogEventListener mListener;

    public void setOnDismissDialogEventListener(OnDismissDialogEventListener listener)
    {
        mListener = listener;
    }

    public interface OnDismissDialogEventListener
    {
        void onEvent(String result);
    }

    private void LogReceived(final int logIndex, final int totalLogs)
    {
        Tools.AppMainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log.d("LOG INDEX",String.valueOf(logIndex));
                    Log.d("TOTAL LOGS",String.valueOf(totalLogs));
                    // The maximum is reset only when the total changes; for example, index 3 of 10
                    // gives maximum 10 and progress 3.
                    if (pbProgress.getMax() != totalLogs)
                    {
                        pbProgress.setMax(totalLogs);
                    }
                    pbProgress.setProgress(logIndex);
                }
                catch (Exception e)
                {
                    // The two numbers are appended with no separator, so index 3 of 10 gives FAIL
                    // LOGRECEIVED_EVENT 310.
                    m_Message = "FAIL LOGRECEIVED_EVENT " + logIndex + totalLogs;
                    dismiss();
                }
            }
        });
    }

    private void AllLogsReceived(byte[] response)
    {
        pbProgress.setProgress(100);
        // The success text is set first and is replaced by the exception message if saving fails.
        m_Message = Tools.AppMainActivity.getString(R.string.All_Logs_Received);

        try
        {
            // A classic connection saves the log with the cycle and version values; a BLE
            // connection saves the raw response alone.
            if (!Tools.bluetoothLink.bluetoothConnection.isBLE)
            {
                Tools.SaveLog(response, cycleValue, linkVersionValue);
            }
            else
            {
                Tools.SaveBLELog(response);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            m_Message = e.getMessage();
        }
        dismiss();
    }

    @Override
    public void OnDataReceived(byte[] response)
    {
        if(response != null)
        {
            Log.d("LOGS RECEIVED", new String(response));

            // A first byte of 0x50 marks a progress frame, with the index at [1] and the total at
            // [2], both unsigned. Any other non-null response is taken as the complete log.
            if (response[0] == 0x50)
            {
                LogReceived(response[1] & 0xFF, response[2] & 0xFF);
            }
            else
            {
                AllLogsReceived(response);
            }
        }
    }
}

/*
 * Turns a held touch on a view into a stream of repeated key commands. On press the instance
 * claims a static slot shared by all buttons and schedules a runnable that queues its command
 * every 50 ms until release or Cancel. While one button holds the slot, presses on the others are
 * ignored. Cancel removes the pending runnable, clears the slot and queues a Comm_Cancel command
 * with the REMOVE_ALL_PREVIOUS_COMMANDS priority.
 */
package ca.renbevik.adapt.Components;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.E_COMMAND_PRIORITY;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.CommunicationsManager;

public class SendButton implements View.OnTouchListener {
    private char buttonToSend;
    private Command mSimpleKeyCommand = null;
    private Command mReceiveDiagnosticCommand = null;
    /**
     * The one instance currently repeating, or null when none is; static, so it is shared by all
     * buttons.
     */
    private static SendButton running = null;

    private final Runnable touchRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("TouchEvent", "touchRunnable");
            // send the command and repeat every 50 ms while the button is held
            CommunicationsManager.add(mSimpleKeyCommand);
            handler.postDelayed(touchRunnable,50);
        }
    };

    private Handler handler = null;

    public SendButton(Command simpleKeyCommand)
    {
        mSimpleKeyCommand = simpleKeyCommand;
        mReceiveDiagnosticCommand = null;
        // A Handler built with no Looper binds to the constructing thread's Looper, so buttons
        // must be created on a Looper thread such as the UI thread, where the runnable will then
        // run.
        handler = new Handler();
    }

    public SendButton(Command simpleKeyCommand, Command receiveDiagnosticCommand)
    {
        mSimpleKeyCommand = simpleKeyCommand;
        mReceiveDiagnosticCommand = receiveDiagnosticCommand;
        handler = new Handler();
    }

    public static void Cancel()
    {
        if(running != null)
        {
            running.handler.removeCallbacks(running.touchRunnable);
            running = null;
            Log.d("TouchEvent", "Cancel");
            CommunicationsManager.add(new Command(E_LINK_COMMAND.Comm_Cancel, E_COMMAND_PRIORITY.REMOVE_ALL_PREVIOUS_COMMANDS));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // The first command goes out 50 ms after the press, not at the moment of the press.
        if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && SendButton.running == null)
        {
            SendButton.running= this;
            handler.postDelayed(touchRunnable,50);
            // Returning false leaves the down event unconsumed, so the view's own handling still
            // runs.
            return false;
        }
        else if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP || //-- release click
                motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL )   // -- drag off actions
        {
            // Only the button that started repeating may stop it, so releasing another button
            // leaves the running repeat alone.
            if(SendButton.running == this)
            {
                SendButton.Cancel();
            }
            return false;
        }

        // Moves, and presses made while another button is running, reach this line and are
        // consumed.
        return true;
    }
}

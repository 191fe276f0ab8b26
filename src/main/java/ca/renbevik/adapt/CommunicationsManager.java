/*
 * Runs one background worker that takes Command objects from a queue, writes each one as a
 * LINKPacket over the Bluetooth link held by Tools, and reads the reply. A reply can be a single
 * packet, an ACK or NACK byte, or a transfer in several parts, and the result goes to the
 * command's listener on the UI thread. Callers queue work with add(), which pauses the worker,
 * appends to mCommandsToAdd and resumes it. At the top of each turn the worker merges that staging
 * list into mCommands by priority, adding a polling command about once per second. All state is
 * static and shared between the worker and caller threads, and add() ignores commands until Init
 * has created the lists. The Bootloader_ methods read and write raw frames for firmware updates
 * and return integer status codes, where 0 means success.
 */
package ca.renbevik.adapt;

import android.util.Log;

import ca.renbevik.adapt.Bluetooth.BluetoothDeviceView;
import ca.renbevik.adapt.Comm.Command;
import ca.renbevik.adapt.Comm.DataListenerInterface;
import ca.renbevik.adapt.Comm.E_COMMAND_PRIORITY;
import ca.renbevik.adapt.Comm.E_COMMAND_REMOVE;
import ca.renbevik.adapt.Comm.E_LINK_COMMAND;
import ca.renbevik.adapt.Comm.ExceptionHandler;
import ca.renbevik.adapt.Comm.LINKPacket;
import ca.renbevik.adapt.Utils.BLELogsManager;
import ca.renbevik.adapt.Utils.LinkBootloaderManager;
import ca.renbevik.adapt.fragment.FragmentLayout;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CommunicationsManager
{
    /**
     * The single worker thread. A non-null value means a worker was started and not yet stopped,
     * and start() refuses to create a second one while it is set.
     */
    private static Thread mCommunicationsThread;
    /**
     * The device last passed to one of the open-connection methods. Bootloader_Finished reopens
     * it, and the zero-reset case reads its isBLE flag.
     */
    private static BluetoothDeviceView mBluetoothDevice;
    /**
     * mConnectionEstablished gates every read and write helper; each throws the connection-failed
     * error while it is false. mTryReconnect decides between reconnecting and disposing after a
     * connection error.
     */
    private static boolean mConnectionEstablished, mTryReconnect;
    // Read and written by the worker and its callers' threads.
    private static volatile boolean mCommInProgress, mSetInPause, mCancelComm;
    /**
     * The command the worker is handling. It is set when the command is taken from the queue and
     * set back to null at the end of each turn, and the receive and error paths read it.
     */
    private static Command mCurrentCommand;
    /**
     * mCommands is the working queue the worker takes from, and mCommandsToAdd is the staging list
     * callers fill. add and cancelCommandsInQueue change these lists only after pause() has waited
     * for the worker to leave its turn.
     */
    private static LinkedList<Command> mCommands, mCommandsToAdd;
    /**
     * Holds the time polling was last added, or the last turn in which polling was skipped. A poll
     * therefore comes only after the queue has been idle for a full POLL_DELAY.
     */
    private static long lastPollTick;
    /**
     * Counts failures with the two no-response messages. It goes back to 0 after any command whose
     * case finishes without throwing.
     */
    private static int noResponseCounter;

    public static void setTryReconnectIfFail(boolean b)
    {
        mTryReconnect = b;
    }

    public static boolean getTryReconnect()
    {
        return mTryReconnect;
    }

    private static Command getCurrentCommand()
    {
        return mCurrentCommand;
    }

    /**
     * Set during a log transfer so that addCommandsToQueue does not insert a poll between the log
     * request and its parts. It is public, so other code can also hold polling off.
     */
    public static boolean noPolling = false;


    private static final long POLL_DELAY = 1000; //poll interval in milliseconds

    /**
     * Bytes per trame in Comm_Send_Trames. Each trame is sent with one extra terminator byte, so a
     * trame packet carries 13 bytes.
     */
    private static final int TRAME_LENGTH = 12;
    /**
     * Together with FILE_HEADER_LENGTH this gives the 24-byte prefix of a Comm_Send_Trames
     * payload, which is sent first as the station file header.
     */
    private static final int FILE_NAME_LENGTH = 15;
    private static final int FILE_HEADER_LENGTH = 9;
    /**
     * Milliseconds to wait for an ACK or NACK after each send in HandleSimpleDataSend and
     * Comm_Send_Trames.
     */
    private static final int MAX_ACK_NACK_DELAY = 2_000;

    /**
     * Every wait in the class replaces this latch and awaits it with a timeout, so it acts as an
     * interruptible sleep. Each await returns when its timeout runs out unless the latch is
     * counted down first.
     */
    static CountDownLatch mWaitLatch = new CountDownLatch(1);
    /**
     * Holds the commands staged on each poll tick. Init fills it from Tools.GlobalCommands, so the
     * same Command references are queued again at every tick.
     */
    private static Command [] mPollingCommands;

    public static void setConnectionStatus(boolean isConnected)
    {
        mConnectionEstablished = isConnected;
    }

    public static boolean getConnectionStatus()
    {
        return mConnectionEstablished;
    }

    // region INIT related
    //------------------------------------------------------------------------------
    public static void Init()
    {
        // A running worker is stopped first, so start() does not throw on a non-null thread and
        // two workers never share the queues. The lists below are then replaced, which drops
        // anything queued before the restart.
        if (mCommunicationsThread != null)
            stop();

        //mCommands is for getting the commands out to process
        //mCommandsToAdd is for putting the commands into for later processing
        mCommands = new LinkedList<>();
        mCommandsToAdd = new LinkedList<>();

        // The polling set has one entry, the current-mode request, and it is looked up once per
        // Init.
        mPollingCommands = new Command[]{
                Tools.GlobalCommands.get(E_LINK_COMMAND.Comm_ReceiveCurrentMode)
        };

        try
        {
            start();
        }
        catch(Exception ex)
        {
            // A failure to start is shown as a message; it is not passed on to the caller.
            Tools.showMessage(ex.getMessage());
        }
    }

    /**
     * The outer loop runs until mCancelComm is set. While the worker is not paused, each pass of
     * the inner loop is one turn: merge the staged commands, process at most one command, then
     * sleep 5 ms. While paused, the outer loop only sleeps 5 ms per pass and leaves the queues
     * alone.
     */
    private static final Runnable handleCommunication = new Runnable()
    {
        @Override
        public void run()
        {
            while (!mCancelComm)
            {
                while(!mSetInPause && !mCancelComm)
                {
                    // The flag goes up before the queues are touched, so pause(), which spins
                    // while it is true, knows a turn may be using them.
                    mCommInProgress = true;
                    // A pause set before the flag above was seen gives the turn back untouched.
                    if (mSetInPause)
                    {
                        mCommInProgress = false;
                        break;
                    }
                    // Staged commands and any poll that is due are merged into mCommands here,
                    // while callers are held off by the pause handshake.
                    addCommandsToQueue();

                    if (!mCommands.isEmpty())
                    {
                        try
                        {
                            // Commands are taken from the head of the queue; addCommandsToQueue
                            // decides their order.
                            mCurrentCommand = mCommands.removeFirst();

                            // A positive wait time delays the command before anything is written;
                            // for example, getWaitTime() of 300 sleeps about 300 ms.
                            // mCommInProgress stays true during the delay, so a pause() called
                            // meanwhile blocks for it.
                            long ms = getCurrentCommand().getWaitTime();
                            if (ms > 0)
                            {
                                mWaitLatch = new CountDownLatch(1);
                                mWaitLatch.await(ms, TimeUnit.MILLISECONDS);
                            }

                            // The command type chooses the exchange: a request followed by one
                            // reply packet, a send followed by an ACK, or one of the transfers in
                            // several parts below.
                            switch ( mCurrentCommand.getLinkCommand()  )
                            {
                                case Comm_Receive_Position:
                                case Comm_Receive_Cycles:
                                case Comm_Receive_Diagnostic_Data:
                                case Comm_Receive_Total_Stations:
                                case Comm_Receive_Software_Version_Number:
                                case Comm_Receive_Hardware_Version:
                                case Comm_ReceiveCurrentMode:
                                case Comm_Receive_Preset_Name:
                                case Comm_Previous_Station:
                                case Comm_Next_Station:
                                case Comm_SendConfigurationCommand:
                                case Comm_GetLastLog:
                                    // Writes the command and passes the data of the one reply
                                    // packet to the listener.
                                    HandleSimpleDataRequest();
                                    break;

                                case Comm_Sync_Motors:
                                case Comm_Move_Station:
                                case Comm_Add_Station:
                                case Comm_Delete_Station:
                                case Comm_Delete_All_Station:
                                case Comm_Zero_Reset:
                                case Comm_Motor_Travel_Forward:
                                case Comm_Motor_Travel_Backward:
                                case Comm_Motor_Tilt_Up:
                                case Comm_Motor_Tilt_Down:
                                case Comm_Motor_Pivot_Outward:
                                case Comm_Motor_Pivot_Inward:
                                case Comm_Pendant_Travel_Forward:
                                case Comm_Pendant_Travel_Backward:
                                case Comm_Pendant_Tilt_Up:
                                case Comm_Pendant_Tilt_Down:
                                case Comm_Pendant_Pivot_Outward:
                                case Comm_Pendant_Pivot_Inward:
                                case Comm_ResetMaintenance:
                                case Comm_ReadyForShipping:
                                case Comm_Cancel:
                                case Comm_SetClock:
                                case Comm_Send_Preset_Name:
                                case Comm_Send_Preset_Length:
                                case Comm_Send_Blank_Obsctruction_Start:
                                case Comm_Send_Blank_Obsctruction_End:
                                    // Writes the command and passes on a one-byte result. A NACK
                                    // or a timeout throws to the catch block, so the byte passed
                                    // on is 1 whenever this returns normally.
                                    HandleSimpleDataSend();
                                    break;

                                case Comm_Receive_LOG:
                                {
                                    // Polling is held off for the whole transfer so that no poll
                                    // is merged between the numbered part requests. It is turned
                                    // back on at the end of this case or in the catch block.
                                    noPolling = true;

                                    ArrayList<Byte> list = new ArrayList<>();
                                    Command currentCommand = getCurrentCommand();
                                    LINKPacket linkPacket = new LINKPacket(currentCommand);
                                    // The log request is written once; the loops below then pull
                                    // each part.
                                    writePacket(linkPacket);

                                    // Serial links fetch a fixed 81 parts. BLE links read a header
                                    // and then parts until an end marker arrives or 100 parts have
                                    // been stored.
                                    if (!Tools.bluetoothLink.bluetoothConnection.isBLE)
                                    {
                                        boolean TransferFail = false;

                                        int m = 0;
                                        for (; m < 81; m++) {

                                            // Before each read the listener gets a progress array
                                            // with the part index as its middle byte. This goes to
                                            // the UI only, not to the device.
                                            TransferData(new byte[]{0x50, (byte) m, 0x50}, currentCommand);
                                            // Only the first part is checked against the command's
                                            // expected answer size; later parts are accepted at
                                            // any length.
                                            LINKPacket logPacket = receivePacket(m == 0);
                                            byte[] data = logPacket.getData();
                                            // A null payload ends the loop early, which leaves m
                                            // below 81 so the NACK and the error below run.
                                            if (data != null) {
                                                for (byte b : data)
                                                    list.add(b);
                                            } else {
                                                break;
                                            }


                                            // Each part is acknowledged before the next one is
                                            // requested.
                                            writeAckNack(true);
                                        }

                                        // m reaches 81 only when every part arrived. For example,
                                        // a null payload on part 40 leaves m at 40, sends one
                                        // NACK, shows an error and forwards nothing.
                                        if (m != 81) {
                                            writeAckNack(false);
                                            TransferFail = true;
                                            Tools.showMessage(getCurrentCommand().getLinkCommand().name(), " ERROR");
                                        }


                                        if (!TransferFail) {
                                            // The boxed bytes are unpacked into one array and sent
                                            // to the listener as the whole log, after all the
                                            // progress callbacks.
                                            byte[] data = new byte[list.size()];
                                            int x = 0;
                                            for (Byte b : list) {
                                                data[x] = b;
                                                x++;
                                            }
                                            TransferData(data, currentCommand);
                                        }
                                    }
                                    else
                                    {
                                        boolean done = false;
                                        // The first BLE reply is the log header, read without the
                                        // answer-size check.
                                        byte[] steve = receivePacket(false).getData();

                                        BLELogsManager blleLogManager =  new BLELogsManager();
                                        blleLogManager.setHeader(steve);

                                        int i = 0;
                                        do
                                        {
                                            // Progress {0x50, i, 100} is reported before i is
                                            // advanced, so the listener sees part numbers counted
                                            // from 0 out of 100.
                                            TransferData(new byte[]{0x50, (byte) i, 100}, currentCommand);
                                            i++;
                                            // The ACK is written before each part is read, so the
                                            // first ACK also confirms the header.
                                            writeAckNack(true);
                                            LINKPacket logPacket = receivePacket(false);
                                            // receivePacket throws rather than return null, so a
                                            // timeout here leaves through the catch block, which
                                            // turns polling back on.
                                            if(logPacket != null)
                                            {
                                                String d = Tools.getStringFromBytes(logPacket.getData());

                                                // A reply shorter than 5 characters that contains
                                                // '-' marks the end of the log and is not stored; a
                                                // reply of just "-" ends the loop, for example.
                                                if(d.contains("-") && d.length() < 5)
                                                {
                                                    done = true;
                                                }
                                                else
                                                {
                                                    // Parts are stored up to the 100th, which is stored
                                                    // and also ends the transfer, so at most 100 parts
                                                    // are kept.
                                                    if(i < 100)
                                                    {
                                                        blleLogManager.addLog(logPacket.getData());
                                                    }
                                                    else
                                                    {
                                                        blleLogManager.addLog(logPacket.getData());
                                                        done = true;
                                                    }
                                                }

                                                if(done)
                                                {
                                                    // The log goes to the listener in one callback: raw
                                                    // header, a '|' separator, then the raw lines.
                                                    byte[] logs = Bytes.concat(blleLogManager.getRawHeader(), new byte[]{'|'}, blleLogManager.getRawLines());
                                                    TransferData(logs, currentCommand);
                                                }
                                            }
                                        }
                                        while (!done );

                                    }

                                    // This line runs only on success; on failure the catch block
                                    // turns polling back on.
                                    noPolling = false;

                                    break;
                                }

                                // Trame download. The first reply carries the part count; each
                                // part is then requested and acknowledged as in the serial log
                                // transfer.
                                case Comm_Receive_Trame:
                                {
                                    ArrayList<Byte> list = new ArrayList<>();
                                    Command currentCommand = getCurrentCommand();
                                    LINKPacket linkPacket = new LINKPacket(currentCommand);
                                    writePacket(linkPacket);
                                    // The first reply is checked against the command's answer size
                                    // when the type defines one.
                                    linkPacket = receivePacket(true);
                                    byte[] data = linkPacket.getData();
                                    int trames = 0;

                                    // If the first reply has no payload, trames stays 0 and no ACK
                                    // is written. No parts are requested, and an empty array is
                                    // forwarded as the result.
                                    if (data != null)
                                    {
                                        // The last two bytes of the first reply are left out of
                                        // the collected data. The part count is read by
                                        // Tools.getIntFromByteHexString from the two bytes at
                                        // offset 9.
                                        for (int i = 0; i < data.length - 2; i++) {
                                            list.add(data[i]);
                                        }
                                        trames = Tools.getIntFromByteHexString(data, 9, 2);
                                        writeAckNack(true);
                                    }

                                    boolean TransferFail = false;

                                    int i = 0;
                                    for (; i < trames; i++) {
                                        // Progress {0x50, i, trames} goes to the listener before
                                        // each part. Counts above 127 become negative once cast to
                                        // a signed byte.
                                        TransferData(new byte[]{0x50, (byte) i, (byte) trames}, currentCommand);
                                        linkPacket = receivePacket(false);
                                        byte[] dataPacket = linkPacket.getData();

                                        if (dataPacket != null) {
                                            for (byte b : dataPacket) {
                                                list.add(b);
                                            }
                                        } else {
                                            break;
                                        }
                                        writeAckNack(true);
                                    }

                                    // This is the same completeness check as the serial log
                                    // transfer: a missing part stops the loop, sends one NACK and
                                    // shows an error, and nothing is forwarded.
                                    if (i != trames) {
                                        writeAckNack(false);
                                        TransferFail = true;
                                        Tools.showMessage(getCurrentCommand().getLinkCommand().name(), " ERROR");
                                    }


                                    if (!TransferFail)
                                    {
                                        byte[] bdata = new byte[list.size()];
                                        int x = 0;
                                        for (Byte b : list)
                                        {
                                            bdata[x] = b;
                                            x++;
                                        }
                                        TransferData(bdata, currentCommand);
                                    }
                                    break;
                                }

                                // Upload. The payload is split into a 24-byte header and 12-byte
                                // trames. The header goes first and must be acknowledged, then
                                // each trame is sent and acknowledged in turn.
                                case Comm_Send_Trames:
                                {
                                    byte [] stationFileHeader, dataToSend, trame, tempTrame;
                                    int totalTrames;
                                    Command commandToSend;

                                    //split the total data into header and trames
                                    dataToSend = mCurrentCommand.getDataToSend();
                                    // The payload needs at least 24 bytes; a shorter one makes
                                    // copyOfRange throw, and the command then ends in the catch
                                    // block.
                                    trame = Arrays.copyOfRange(dataToSend, FILE_NAME_LENGTH + FILE_HEADER_LENGTH, dataToSend.length);
                                    stationFileHeader = Arrays.copyOfRange(dataToSend, 0, FILE_NAME_LENGTH + FILE_HEADER_LENGTH);


                                    // Integer division drops a trailing partial trame. For
                                    // example, 30 bytes after the header give 2 trames, and the
                                    // last 6 bytes are not sent.
                                    totalTrames = trame.length / TRAME_LENGTH;

                                    //send the file name and header first
                                    E_LINK_COMMAND linkCommand1 = getCurrentCommand().getLinkCommand();
                                    E_COMMAND_PRIORITY priority = getCurrentCommand().getPriority();
                                    ExceptionHandler exceptionHandler = getCurrentCommand().getExceptionHandler();
                                    DataListenerInterface dataListenerInterface = getCurrentCommand().getInterface();
                                    long waitTime = getCurrentCommand().getWaitTime ();


                                    // The header is wrapped in a new Command that copies the
                                    // original's type, priority, handler, listener and wait time.
                                    // The progress callbacks below report against this command.
                                    commandToSend = new Command(linkCommand1, priority, stationFileHeader, exceptionHandler, dataListenerInterface, waitTime);
                                    writePacket(new LINKPacket(commandToSend));
                                    // HandleReceiveAckNack either returns true or throws, so a
                                    // NACK on the header ends the command through the catch block.
                                    boolean acknowledged = HandleReceiveAckNack (MAX_ACK_NACK_DELAY);

                                    //send each trame of the file
                                    if(acknowledged)
                                    {
                                        int f=0;
                                        for (f = 0; f < totalTrames; f++)
                                        {
                                            tempTrame = new byte[TRAME_LENGTH + 1];
                                            System.arraycopy(trame, f * TRAME_LENGTH, tempTrame, 0, TRAME_LENGTH);
                                            // Each trame gets one extra byte: '/' for all but the
                                            // last and '.' for the last. With 3 trames, f = 0 and
                                            // 1 end in '/' and f = 2 ends in '.'.
                                            tempTrame[TRAME_LENGTH] = (f == totalTrames-1 ? (byte) '.' : (byte) '/');

                                            E_LINK_COMMAND linkCommand = getCurrentCommand().getLinkCommand();
                                            Command trameCommand = new Command(linkCommand, tempTrame);

                                            //send the trame
                                            writePacket(new LINKPacket(trameCommand));

                                            //notify the view that this trame is being sent, so it can validate the trame transmision (RECEIVING AN ACK OR A NACK FROM LINK)
                                            TransferData(new byte[]{0x50, (byte) f, (byte) totalTrames}, commandToSend);
                                            // A NACK or a timeout on any trame throws here, so
                                            // later trames are not sent.
                                            acknowledged = HandleReceiveAckNack (MAX_ACK_NACK_DELAY);

                                            //if there was a NACK from Link, then the transmission has failed and we stop
                                            if(!acknowledged) {
                                                TransferData(new byte[]{0x50, (byte) totalTrames, (byte) totalTrames}, commandToSend);
                                                throw new Exception("ERROR IN TRAME" + f);
                                            }
                                        }
                                        // After the loop f equals totalTrames, so the final
                                        // callback reports completion; for 5 trames the listener
                                        // gets {0x50, 5, 5}.
                                        TransferData(new byte[]{0x50, (byte) f, (byte) totalTrames}, commandToSend);
                                    }
                                break;
                                }

                                // Reset sends the command and ignores its result. On a serial link
                                // during an update it then starts the bootloader. Failures in
                                // either step are swallowed, so the turn counts as a success.
                                case Comm_Reset:
                                {
                                    try
                                    {
                                        HandleSimpleDataSend();
                                    }
                                    catch (Exception ignored)
                                    {
                                    }

                                    //send a command to link to transfer downloaded hex file
                                    try
                                    {
                                        if(!Tools.bluetoothLink.bluetoothConnection.isBLE && Tools.getUpdatingLink())
                                        {
                                            LinkBootloaderManager.StartBootload();
                                        }
                                    }
                                    catch (Exception ignored)
                                    {
                                    }
                                    break;
                                }

                                // Zero reset with response. BLE links pass on the reply packet's
                                // data. Serial links wait up to 1 s for an ACK or NACK and pass on
                                // "+" or "-".
                                case Comm_Zero_Reset_With_Response_No_Preset:
                                case Comm_Zero_Reset_With_Response:
                                {
                                    LINKPacket linkPacket;

                                    Command currentCommand = getCurrentCommand();

                                    linkPacket = new LINKPacket(currentCommand);
                                    writePacket(linkPacket);

                                    // BLE is judged here from mBluetoothDevice, so this case
                                    // expects a device to have been opened through this class.
                                    if(mBluetoothDevice.isBLE)
                                    {
                                        linkPacket = receivePacket(false);
                                        TransferData(linkPacket.getData(), currentCommand);

                                    }
                                    else
                                    {
                                        // receiveAckNack throws on timeout instead of returning
                                        // false, so "-" means the device sent an explicit NACK.
                                        boolean acknowledged = receiveAckNack(1_000);
                                        String packet = acknowledged ? "+" : "-";

                                        TransferData(packet.getBytes(), currentCommand);
                                    }

                                    break;
                                }

                                default:
                                    // Any command type not listed above fails through the catch
                                    // block, with its name in the message.
                                    throw new Exception(Tools.Concatenate("COMMAND IMPOSSIBLE ", getCurrentCommand().getLinkCommand().name()).toString());
                            }

                            // Reached only when the chosen case finished without throwing.
                            noResponseCounter = 0;

                        }
                        catch (Exception ex)
                        {
                            Log.d("EXCEPTION IN COMM", "Exception in comm manager" + ex.getMessage());

                            // The failed command has already been removed from the queue and is
                            // not queued again.
                            Command com = getCurrentCommand();

                            // A failed log transfer turns polling back on, as its end does.
                            if (com.getLinkCommand() == E_LINK_COMMAND.Comm_Receive_LOG)
                                noPolling = false;

                            if(com.getLinkCommand() == E_LINK_COMMAND.Comm_Receive_Position) //report an unavailable position instead of an error
                            {
                                TransferData("FF".getBytes(), com);
                            }
                            else if (ex.getMessage().equals("No response.")
                                || ex.getMessage().equals("Response error."))
                            {
                                // For these two message texts the command's handler is called, the
                                // failure is counted and the message is shown on the UI thread.
                                com.getExceptionHandler().handleException(ex);
                                noResponseCounter += 1;
                                Tools.AppMainActivity.runOnUiThread(() -> Tools.showMessage(ex.getMessage()));
                                Log.d("NO RESPONSE", ex.getMessage() + noResponseCounter);
                            } else {
                                // Other failures also go to the handler. Only the connection,
                                // purge, reading and writing error strings below also purge the
                                // queues.
                                com.getExceptionHandler().handleException(ex);

                                final String msg = ex.getMessage();

                                if (msg != null && (msg.equals(Tools.AppMainActivity.getString(R.string.ERROR_CONNECTION_FAILED))
                                        || msg.equals(Tools.AppMainActivity.getString(R.string.ERROR_PURGE))
                                        || msg.equals(Tools.AppMainActivity.getString(R.string.ERROR_READING_PROCESS))
                                        || msg.equals(Tools.AppMainActivity.getString(R.string.ERROR_WRITING))))
                                {
                                    // Both queues are emptied so no queued command runs against a
                                    // lost link. Depending on mTryReconnect, the link then
                                    // reconnects or is disposed on the UI thread.
                                    mCommandsToAdd.clear();
                                    mCommands.clear();

                                    if (getTryReconnect())
                                        FragmentLayout.reconnect();
                                    else
                                        Tools.AppMainActivity.runOnUiThread(CommunicationsManager::dispose);

                                }
                            }
                        }
                    }

                    try
                    {
                        // This sleep is still inside the turn, so a waiting pause() keeps spinning
                        // through these 5 ms.
                        mWaitLatch = new CountDownLatch(1);
                        mWaitLatch.await(5, TimeUnit.MILLISECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // Cleared before the flag drops, so the next turn starts with no current
                    // command.
                    mCurrentCommand = null;

                    // This releases any pause() spinning on the flag. The next pass checks
                    // mSetInPause again before touching the queues.
                    mCommInProgress = false;
                }

                try
                {
                    // While paused or cancelled, the worker sleeps 5 ms and checks again.
                    mWaitLatch = new CountDownLatch(1);
                    mWaitLatch.await(5, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            Log.i("handleCommunication", "Thread Exit");
        }
    };

    /**
     * Sends the current command and waits up to MAX_ACK_NACK_DELAY for the reply byte. The
     * listener gets {1} on an ACK; a NACK or a timeout throws to the worker's catch block.
     */
    private static void HandleSimpleDataSend() throws Exception
    {
        LINKPacket linkPacket;
        Command currentCommand;


        currentCommand = getCurrentCommand();
        linkPacket = new LINKPacket(currentCommand);


        writePacket(linkPacket);
        boolean acknowledged = HandleReceiveAckNack(MAX_ACK_NACK_DELAY);
        byte[] packet = new byte[] {(byte) (acknowledged ? 1 : 0)};
        TransferData(packet, currentCommand);
    }

    /**
     * Turns a NACK into an exception carrying the command's name. receiveAckNack already throws on
     * timeout, so this only ever returns true.
     */
    private static boolean HandleReceiveAckNack(long ms) throws Exception
    {
        if (!receiveAckNack(ms))
            throw new Exception(Tools.Concatenate(getCurrentCommand().getLinkCommand().name(), " NACK").toString());
        else
            return true;
    }

    /**
     * Writes the current command and passes on the data of the first complete reply packet, with
     * no answer-size check.
     */
    private static void HandleSimpleDataRequest() throws Exception
    {
        LINKPacket linkPacket;
        Command currentCommand;


        currentCommand = getCurrentCommand();

        Log.d("Current Command", currentCommand.getLinkCommand().toString());
        linkPacket = new LINKPacket(currentCommand);
        writePacket(linkPacket);
        linkPacket = receivePacket(false);
        TransferData(linkPacket.getData(), currentCommand);
    }

    /**
     * Listener callbacks run on the UI thread through the main activity. A command with no
     * listener still runs, but its result is not passed on.
     */
    private static void TransferData(final byte [] data, final Command com)
    {
        if(com.getInterface() != null)
            Tools.AppMainActivity.runOnUiThread(() -> com.getInterface().OnDataReceived(data));
    }


    //endregion
    //------------------------------------------------------------------------------

    //region Communication related
    // How it works, you will add your commands into a queue called mCommandsToAdd,
    // then they are moved to mCommands and processed by a Thread.
    //------------------------------------------------------------------------------

    public static void Remove()
    {
        // Removes the head of mCommands without pausing the worker, and throws
        // NoSuchElementException when the queue is empty.
        mCommands.remove();
    }


    /**
     * Synchronized, so concurrent callers stage their commands one at a time. Null arguments, or a
     * call before Init, are ignored.
     */
    public synchronized static void add(Command...commands)
    {
        if( mCommandsToAdd == null || commands == null)
            return;

        // With the worker running, it is paused around the append so the append does not overlap a
        // merge. If it is already paused or cancelled, the commands are only appended and the
        // pause state is left as it is.
        if(!mCancelComm && !mSetInPause)
        {
            pause();
            Collections.addAll(mCommandsToAdd, commands);
            resume();
        }
        else
        {
            Collections.addAll(mCommandsToAdd, commands);
        }
    }

    /**
     * Only clears the flag; the worker picks it up on its next 5 ms check, and this method does
     * not wait.
     */
    public static void resume()
    {
        mSetInPause = false;
    }

    /**
     * Busy-waits in 1 ms steps until the worker leaves its turn. This can include a command's wait
     * time and read timeouts, for example up to 2 s for an ACK.
     */
    public static void pause()
    {
        mSetInPause = true;

        while(mCommInProgress)
        {
            try
            {
                mWaitLatch = new CountDownLatch(1);
                mWaitLatch.await(1, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the cancel flag and joins the worker, so it returns only after the current turn and its
     * 5 ms sleep finish. It then clears the thread reference so start() can run again.
     */
    private static void stop()
    {
        if(mCommunicationsThread != null)
        {
            mCancelComm = true;

            try
            {
                mCommunicationsThread.join();
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }

            mCommunicationsThread = null;
        }

    }

    /**
     * The cancel flag is cleared before the thread starts, so the new loop does not exit at once.
     * PreviousLinkMode is reset to -1 so the next mode reading is treated as new.
     */
    private static void start() throws Exception
    {
        if (mCommunicationsThread != null)
            throw new Exception("STARTING COMM FAILED");

        //invalidate the previous link mode
        Tools.PreviousLinkMode = -1;

        mCancelComm = false;

        Log.d("DEBUG", "START TO HANDLE COMM");
        mCommunicationsThread = new Thread(handleCommunication);
        mCommunicationsThread.start();
    }

    /**
     * Runs on the worker at each turn. For link software version 114 or above, it stages the
     * polling commands when nothing else is staged, the link is connected, polling is allowed and
     * POLL_DELAY ms have passed. For example, with lastPollTick at 10,000, nothing is added at
     * 10,999; at 11,000 the poll is staged and lastPollTick becomes 11,000.
     */
    private static void addCommandsToQueue()
    {
        if(mCommandsToAdd == null)
            return;

        if(Tools.getLinkSoftwareVersionAsInteger() >= 114)
        {
            if(mCommandsToAdd.isEmpty() && getConnectionStatus() && !noPolling) //polling
            {
                if(((System.currentTimeMillis() - lastPollTick) >= POLL_DELAY))
                {
                    lastPollTick = System.currentTimeMillis();
                    Collections.addAll(mCommandsToAdd, mPollingCommands);
                }
            }
            else
            {
                // A busy, disconnected or no-polling turn pushes the next poll a full POLL_DELAY
                // later.
                lastPollTick = System.currentTimeMillis();
            }
        }


        if(!mCommandsToAdd.isEmpty())
        {
            for (Command c : mCommandsToAdd)
            {
                // ADD_TOP puts the command at the head of the queue, so several such commands in
                // one batch end up in reverse order. REMOVE_ALL empties mCommands first, including
                // commands merged earlier in the same batch; REMOVE_PREVIOUS_SIMILAR drops queued
                // commands of the same type. Both then append the command, as every other priority
                // does.
                switch (c.getPriority())
                {
                    case ADD_TOP_WITHOUT_REMOVING_PREVIOUS:
                        mCommands.addFirst(c);
                        continue;
                    case REMOVE_ALL_PREVIOUS_COMMANDS:
                        mCommands.clear();
                        break;
                    case REMOVE_PREVIOUS_SIMILAR_COMMANDS:
                        for (Iterator<Command> iterator = mCommands.iterator(); iterator.hasNext(); )
                        {
                            Command com = iterator.next();
                            if (com.getLinkCommand() == c.getLinkCommand())
                            {
                                iterator.remove();
                            }
                        }
                        break;
                }

                mCommands.add(c);
            }
            // Empties the staging list once all of it has been moved.
            mCommandsToAdd.clear();
        }

    }

    /**
     * Pauses the worker, drops all staged and queued commands, then resumes it. A command that is
     * already running is not affected, and nothing happens before Init.
     */
    public static void cancelCommandsInQueue()
    {
        if (mCommands != null)
        {
            pause();
            mCommandsToAdd.clear();
            mCommands.clear();
            resume();

        }
    }

    /**
     * The worker is joined before the link is closed, so no turn is writing while the link shuts
     * down.
     */
    public static void dispose()
    {
        stop();
        disconnect();
    }

    public static void disconnect()
    {
        // Clearing the connection flag first makes any later read or write helper throw the
        // connection-failed error.
        CommunicationsManager.setConnectionStatus(false);
        Tools.bluetoothLink.dispose();
    }

    /**
     * NEXT_COMMAND removes only the first command that matches any listed type, searching the
     * staging list before the working queue; with types {A, B} and a staging list of [C, B, A],
     * only B is removed. ALL_COMMANDS removes the head of each list and throws when either list is
     * empty.
     */
    private static void deleteInCommThread(E_COMMAND_REMOVE type, E_LINK_COMMAND... cmds)
    {

        if(cmds != null && cmds.length > 0 && type == E_COMMAND_REMOVE.NEXT_COMMAND)
        {
            boolean removed = false;

            for (Iterator<Command> iterator = mCommandsToAdd.iterator(); iterator.hasNext() && !removed; )
            {
                Command com = iterator.next();

                for(int i = 0; !removed && i < cmds.length; i++)
                {
                    if (com.getLinkCommand() == cmds[i])
                    {
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
            }


            // The working queue is searched only when nothing in the staging list matched.
            if(!removed)
            {
                for (Iterator<Command> iterator = mCommands.iterator(); iterator.hasNext() && !removed; )
                {
                    Command com = iterator.next();

                    for(int i = 0; !removed && i < cmds.length; i++)
                    {
                        if (com.getLinkCommand() == cmds[i])
                        {
                            iterator.remove();
                            removed = true;
                            break;
                        }
                    }
                }
            }
        }
        else if (type == E_COMMAND_REMOVE.ALL_COMMANDS)
        {
            mCommands.remove();
            mCommandsToAdd.remove();
        }
    }
    //endregion
    //------------------------------------------------------------------------------

    //region Bootloader Related
    //------------------------------------------------------------------------------
    public static void Bootloader_Finished()
    {
        // If still connected, waits 500 ms and switches the link back to its application baud
        // rate. Otherwise it reopens the stored device over BLE or serial. Either way, the
        // bootloader manager is then told the update finished, if one exists.
        if(getConnectionStatus())
        {
            try
            {
                mWaitLatch = new CountDownLatch(1);
                mWaitLatch.await(500, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            Tools.bluetoothLink.configApplicationBaudrate();
        }
        else
        {
            if (Tools.bluetoothLink.bluetoothConnection.isBLE)
                openBLEConnection(mBluetoothDevice);
            else
                openBluetoothSerialConnection(mBluetoothDevice);
        }

        if (Tools.LinkBootloaderManager != null)
            Tools.LinkBootloaderManager.bootloadFinished();
    }

    public static void Bootloader_ProgressUpdate()
    {
        if (Tools.LinkBootloaderManager != null)
            Tools.LinkBootloaderManager.updateBootloadProgress();
    }

    private static int Bootloader_Close()
    {
        return  0;
    }

    public static int Bootloader_Open()
    {
        // Switches to the firmware baud rate when connected. Returns 0 when the connection flag is
        // still set afterwards, and 8192 otherwise.
        int result = 1;
        if(getConnectionStatus())
        {
            Tools.bluetoothLink.configFirmwareBaudrate();
        }

        Log.d("CONNECTION STATUS", String.valueOf(getConnectionStatus()));

        result = getConnectionStatus() ? 0 : 8192;

        return result;
    }

    public static int Bootloader_Read(byte[] data, int length)
    {
        // Reads one frame of exactly length bytes into data; the frame must start with byte 1 and
        // end with 0x17. Returns 0 on success, and 4 on a 4 s timeout, on any exception, or when
        // not connected.
        int result = 4;

        boolean received = false;
        int f;
        LinkedList<Byte> list = new LinkedList<>();
        long startTime = System.currentTimeMillis();

        if(getConnectionStatus())
        {
            do
            {
                try
                {
                    if (System.currentTimeMillis() - startTime >= 4_000)
                        break;

                    int bytes = Tools.bluetoothLink.getAvailableBytes();

                    if (bytes > 0)
                    {
                        if(!Tools.bluetoothLink.bluetoothConnection.isBLE)
                        {
                            byte[] tmp = new byte[bytes];
                            int readBytes = Tools.bluetoothLink.read(tmp);

                            for (int f2 = 0; f2 < readBytes; f2++)
                                list.add(tmp[f2]);
                        }
                        else
                        {
                            byte [] tmp  = Tools.bluetoothLink.getReceivedPacket(bytes);
                            for(byte b : tmp)
                            {
                                list.add(b);
                            }
                        }

                        // Bytes before the first 1 are dropped and bytes past length are trimmed.
                        // For example, [0x05, 0x01, a, b, 0x17, 0x09] with length 4 drops 0x05,
                        // trims 0x09 and copies [0x01, a, b, 0x17].
                        while (!list.isEmpty() && list.peekFirst() != 1)
                            list.removeFirst();

                        if (!list.isEmpty() && list.peekFirst() == 1)
                        {

                            // Trimmed bytes are discarded, not kept for the next read. A frame
                            // shorter than length stays in the list and waits for more bytes.
                            while (list.size() > length) //drop extra trailing bytes
                                list.removeLast();

                            if (list.size() == length && list.peekLast() == 0x17)
                            {
                                for (f = 0; f < length; f++)
                                    data[f] = list.removeFirst();

                                received = true;
                            }
                        }
                    }
                    // Waits 1 ms between polls of the link.
                    mWaitLatch = new CountDownLatch(1);
                    mWaitLatch.await(1, TimeUnit.MILLISECONDS);
                }
                catch (Exception ex)
                {
                    return result;
                }
            }
            while (!received);

            result = (received ? 0 : 4);
        }

        return result;
    }

    public static int Bootloader_Write(byte[] data, int length)
    {
        // Writes the raw frame when connected and returns the link's result; otherwise returns
        // 8192.
        int result = 8192;

        if(getConnectionStatus())
        {
           result =  Tools.bluetoothLink.writeBootloader(data);
        }

        return result;
    }

    public static void resetBootloader() throws Exception
    {
        // Fails with the connection-failed message before anything is written when the link is
        // down.
        if (!getConnectionStatus())
            throw new Exception(Tools.AppMainActivity.getResources().getString(R.string.ERROR_CONNECTION_FAILED));

        byte[] data = {0x17};//reset bootloader

        Tools.bluetoothLink.Write_Normal(data);
    }
    //endregion
    //------------------------------------------------------------------------------

    //region Bluetooth Link Related (Basically stuff to interact with Bluetooth Link)
    //------------------------------------------------------------------------------
    public static boolean openBluetoothSerialConnection(BluetoothDeviceView deviceToConnectTo)
    {
        // The device is remembered so Bootloader_Finished can reopen it and the zero-reset case
        // can check its isBLE flag.
        mBluetoothDevice = deviceToConnectTo;
        return Tools.bluetoothLink.openBluetoothSerialConnection(deviceToConnectTo);
    }

    public static void startScanningBLE()
    {
        Tools.bluetoothLink.startScanningBLE();
    }

    public static void stopScanningBLE()
    {
        Tools.bluetoothLink.stopScanningBLE();
    }

    public static boolean openBLEConnection(BluetoothDeviceView deviceToConnectTo)
    {
        mBluetoothDevice = deviceToConnectTo;
        return Tools.bluetoothLink.openBLEConnection(deviceToConnectTo);
    }
    //endregion
    //------------------------------------------------------------------------------

    //region Rubbish for older version of Link
    private static void transferOldCommand(E_LINK_COMMAND command) throws Exception
    {
        if (!getConnectionStatus())
            throw new Exception(Tools.AppMainActivity.getResources().getString(R.string.ERROR_CONNECTION_FAILED));

        // Three single-byte writes: start, command, end. After each write, 150 ms pass and then
        // readSingleByte is checked. For the start byte the expected reply is Comm_Start_Receive;
        // for the others it is the byte just sent. A result of 0 throws the response error.
        byte[] commands = new byte[]{E_LINK_COMMAND.Comm_OLD_Start_Send.asByte(), command.asByte(), E_LINK_COMMAND.Comm_End.asByte()};

        for (int i = 0; i < commands.length; i++)
        {
            byte b = commands[i];
            Tools.bluetoothLink.Write_Normal(new byte[]{b});
            mWaitLatch = new CountDownLatch(1);
            mWaitLatch.await(150, TimeUnit.MILLISECONDS);
            if (i == 0)
                b = E_LINK_COMMAND.Comm_Start_Receive.asByte();

            if (readSingleByte(b) == 0)
                throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_RESPONSE));

        }
    }
    //endregion
    //------------------------------------------------------------------------------

    //region Writes/Reads
    private static void writePacket(LINKPacket packet) throws Exception
    {
        // Checks the connection flag before serializing. Any write failure is replaced by the
        // ERROR_WRITING string, which the worker's catch block treats as a connection loss and
        // answers by purging both queues.
        if (!getConnectionStatus())
            throw new Exception(Tools.AppMainActivity.getResources().getString(R.string.ERROR_CONNECTION_FAILED));

        byte[] arr = packet.toBytes();
        Log.d("BYTES TO SEND", new String( arr));
        try
        {
            Tools.bluetoothLink.Write_Normal(arr);
        }
        catch (Exception ex)
        {
            throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_WRITING));
        }
    }

    private static byte readSingleByte(byte expected) throws Exception
    {
        if (!getConnectionStatus())
            throw new Exception(Tools.AppMainActivity.getResources().getString(R.string.ERROR_CONNECTION_FAILED));

        byte data = 0;
        // The loop runs in 1 ms steps until more than 175 ms have passed since this start time,
        // then returns 0.
        long startTime = System.currentTimeMillis();
        do
        {
            int bytes = Tools.bluetoothLink.getAvailableBytes();

            if (bytes > 0)
            {
                byte[] tmp = new byte[bytes];

                for (int i = 0; i < bytes; i++)
                {
                    data = tmp[i];
                    if (data == expected)
                        return data;
                }
            }

            mWaitLatch = new CountDownLatch(1);
            mWaitLatch.await(1, TimeUnit.MILLISECONDS);
        }
        while (System.currentTimeMillis() - startTime <= 175);

        return 0;
    }

    /**
     * Collects bytes for about 800 ms, in 1 ms steps, until a full frame arrives. When
     * packet16Bytes is set and the command type defines an answer size, a frame of any other
     * length is skipped and reading goes on. On timeout it throws ERROR_NO_RESPONSE if no bytes
     * arrived at all, or ERROR_RESPONSE if bytes arrived but no frame matched.
     */
    private static LINKPacket receivePacket(boolean packet16Bytes) throws Exception
    {
        boolean checkForAnswerSize = true;
        boolean receivedAnswer = false;
        boolean noPacket = false;
        LINKPacket packet = null;
        byte[] tmp;
        LinkedList<Byte> list = new LinkedList<>();

        Command currentCommand = getCurrentCommand();

        if (!getConnectionStatus())
            throw new Exception(Tools.AppMainActivity.getResources().getString(R.string.ERROR_CONNECTION_FAILED));

        long startTime = System.currentTimeMillis();
        do
        {
            try
            {
                int bytes;
                if ((bytes = Tools.bluetoothLink.getAvailableBytes()) > 0)
                {
                    if(!Tools.bluetoothLink.bluetoothConnection.isBLE)
                    {
                        tmp = new byte[bytes];

                        int readBytes = Tools.bluetoothLink.read(tmp);

                        for (int i = 0; i < readBytes; i++)
                            list.add(tmp[i]);
                    }
                    else
                    {
                        tmp = Tools.bluetoothLink.getReceivedPacket(bytes);
                        for(byte b : tmp)
                        {
                            list.add(b);
                        }
                    }

                    // Drops bytes from the front until the last Comm_Start_Receive byte is at
                    // index 0, so an older partial frame gives way to the newest start marker; for
                    // example, [S, x, S, y] becomes [S, y]. With no start byte in the buffer,
                    // lastIndexOf is -1 and the whole buffer is dropped.
                    while (!list.isEmpty() && list.lastIndexOf(E_LINK_COMMAND.Comm_Start_Receive.asByte()) != 0)
                        list.removeFirst();

                    if (!list.isEmpty() && list.peekFirst() == E_LINK_COMMAND.Comm_Start_Receive.asByte())
                    {
                        int end = list.indexOf(E_LINK_COMMAND.Comm_End.asByte());

                        // end > 0 requires the end marker to come after the start byte. Adding 3
                        // means a Comm_End at index 9 gives a 12-byte frame: the marker plus the
                        // two bytes after it. If fewer bytes have arrived, the size test fails and
                        // the loop waits for more.
                        if (end > 0)
                        {
                            end += 3; //include the bytes after the end marker
                            while (list.size() > end) //drop extra trailing bytes
                                list.removeLast();

                            if (list.size() == end)
                            {


                                tmp = Bytes.toArray(list);

                                if(packet16Bytes && currentCommand.getLinkCommand().getAnswerSize() != -1)
                                {
                                    if (end == currentCommand.getLinkCommand().getAnswerSize())
                                    {
                                        packet = new LINKPacket(tmp);
                                        receivedAnswer = true;
                                    }
                                }
                                else //no answer size check
                                {
                                    packet = new LINKPacket(tmp);
                                    receivedAnswer = true;
                                }

                            }
                        }
                    }
                    // Set false once any bytes have arrived; this chooses which error is thrown on
                    // timeout.
                    checkForAnswerSize = false;
                }

                mWaitLatch = new CountDownLatch(1);
                mWaitLatch.await(1, TimeUnit.MILLISECONDS);
                // The 800 ms limit is measured from entry and checked after each 1 ms sleep.
                noPacket = (System.currentTimeMillis() - startTime) > 800 ;
            }
            catch (Exception ex)
            {
                // Any failure inside the loop, including building the packet, is replaced by
                // ERROR_READING_PROCESS, which the worker treats as a connection loss.
                throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_READING_PROCESS));
            }
        }
        while (!noPacket && !receivedAnswer);


        if (!receivedAnswer )
        {
            if(checkForAnswerSize)
                throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_NO_RESPONSE));
            else
                throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_RESPONSE));
        }

        return packet;
    }

    /**
     * Returns true for an ACK and false for a NACK. When not connected it throws the
     * connection-failed error without reading.
     */
    private static boolean receiveAckNack(long timeout) throws Exception
    {
        boolean checkForAnswerSize = true;
        boolean receivedAnswer = false;
        boolean receivedAckNack = false;
        LinkedList<Byte> list = new LinkedList<>();

        // A timeout of 0 means 200 ms.
        long interval = (timeout == 0 ? 200 : timeout);
        byte[] tmp;
        long startTime = System.currentTimeMillis();

        if (getConnectionStatus())
        {
            do
            {
                try
                {
                    // The break leaves the loop with receivedAnswer false, so the check after the
                    // loop throws NO_RESPONSE or RESPONSE.
                    if (System.currentTimeMillis() - startTime >= interval)
                        break;

                    int bytes = Tools.bluetoothLink.getAvailableBytes();

                    if (bytes > 0)
                    {
                        if(!Tools.bluetoothLink.bluetoothConnection.isBLE)
                        {
                            tmp = new byte[bytes];

                            int readBytes = Tools.bluetoothLink.read(tmp);

                            for (int i = 0; i < readBytes; i++)
                                list.add(tmp[i]);
                        }
                        else
                        {
                            tmp  = Tools.bluetoothLink.getReceivedPacket(bytes);
                            for(byte b : tmp)
                            {
                                list.add(b);
                            }
                        }


                        // Drops bytes until the front byte is the last ACK or the last NACK in the
                        // buffer. For example, [x, NACK, y] becomes [NACK, y] and the result is
                        // false. With neither byte present, the whole buffer is dropped and
                        // reading goes on.
                        while (!list.isEmpty() && list.lastIndexOf(E_LINK_COMMAND.Comm_ACK.asByte()) != 0 && list.lastIndexOf(E_LINK_COMMAND.Comm_NACK.asByte()) != 0)
                            list.removeFirst();

                        if (!list.isEmpty())
                        {
                            receivedAckNack = list.removeFirst() == E_LINK_COMMAND.Comm_ACK.asByte();
                            receivedAnswer = true;
                        }

                        checkForAnswerSize = false;
                    }

                    mWaitLatch = new CountDownLatch(1);
                    mWaitLatch.await(1, TimeUnit.MILLISECONDS);
                }
                catch (Exception ex)
                {
                    throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_READING_PROCESS));
                }
            }
            while (!receivedAnswer);

            if (!receivedAnswer)
            {
                if (checkForAnswerSize)
                    throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_NO_RESPONSE));
                else
                    throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_RESPONSE));
            }

            return receivedAckNack;
        }

        throw new Exception(Tools.AppMainActivity.getResources().getString(R.string.ERROR_CONNECTION_FAILED));
    }

    /**
     * Writes one ACK or NACK byte. When disconnected it throws the connection error, and a write
     * failure becomes ERROR_WRITING, which makes the worker purge its queues.
     */
    private static void writeAckNack(boolean ack) throws Exception
    {
        if (!getConnectionStatus())
            throw new Exception(Tools.AppMainActivity.getResources().getString(R.string.ERROR_CONNECTION_FAILED));

        byte[] tmp = new byte[1];

        try
        {
            tmp[0] = ack ? E_LINK_COMMAND.Comm_ACK.asByte() : E_LINK_COMMAND.Comm_NACK.asByte();
            Tools.bluetoothLink.Write_Normal(tmp);
        }
        catch (Exception ex)
        {
            throw new Exception(Tools.AppMainActivity.getString(R.string.ERROR_WRITING));
        }
    }
    //endregion
    //------------------------------------------------------------------------------

}

/*
 * Immutable description of one link command to send: the command code, a priority, optional
 * payload bytes, a reply listener, an exception handler and a wait time. Every shorter constructor
 * delegates, directly or through another overload, to the six-argument one. Omitted arguments
 * become REMOVE_PREVIOUS_SIMILAR_COMMANDS priority, Tools.getGeneralExceptionHandler(), a null
 * payload, a null listener and zero wait time.
 */
package ca.renbevik.adapt.Comm;

import ca.renbevik.adapt.Tools;

public class Command {

    private final E_LINK_COMMAND mLinkCommand;
    private final DataListenerInterface mDataListenerInterface;
    private final ExceptionHandler mExceptionHandler;
    private final E_COMMAND_PRIORITY mPriority;
    /**
     * Final fixes only the reference; the caller's array is stored and returned as is, so later
     * changes to it show up here.
     */
    private final byte[] mDataToSend;
    private final long mWaitTime;

    public Command(E_LINK_COMMAND command, E_COMMAND_PRIORITY priority) {
        this(command, priority, null, Tools.getGeneralExceptionHandler(), null, 0);
    }

    public Command(E_LINK_COMMAND command) {
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS);
    }

    /**
     * A bare null third argument after a priority fits this, the listener and the
     * exception-handler overloads alike and fails to compile; cast the null to pick one.
     */
    public Command(E_LINK_COMMAND command, E_COMMAND_PRIORITY priority, byte[] dataToSend) {
        this(command, priority, dataToSend, Tools.getGeneralExceptionHandler(), null, 0);
    }

    public Command(E_LINK_COMMAND command, byte[] dataToSend) {
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS, dataToSend);
    }

    public Command(E_LINK_COMMAND command, byte[] dataToSend, DataListenerInterface dataListenerInterface) {
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS, dataToSend, Tools.getGeneralExceptionHandler(), dataListenerInterface, 0);
    }

    public Command(E_LINK_COMMAND command, E_COMMAND_PRIORITY priority, DataListenerInterface dataListenerInterface) {
        this(command, priority, null, Tools.getGeneralExceptionHandler(), dataListenerInterface, 0);
    }

    /**
     * Here the given handler replaces the general one and is kept even if null.
     */
    public Command(E_LINK_COMMAND command, E_COMMAND_PRIORITY priority, ExceptionHandler exceptionHandler) {
        this(command, priority, null, exceptionHandler, null, 0);
    }

    /**
     * Apart from the full constructor, this is the only overload that sets a nonzero wait time; it
     * uses the default priority and no payload.
     */
    public Command(E_LINK_COMMAND command, ExceptionHandler exceptionHandler, DataListenerInterface dataListenerInterface, long waitTime) {
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS, null, exceptionHandler, dataListenerInterface, waitTime);
    }

    public Command(E_LINK_COMMAND command, ExceptionHandler exceptionHandler) {
        // Resolves to the three-argument priority overload because the argument's static type is
        // ExceptionHandler.
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS, exceptionHandler);
    }

    public Command(E_LINK_COMMAND command, DataListenerInterface dataListenerInterface) {
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS, dataListenerInterface);
    }

    public Command(E_LINK_COMMAND command, E_COMMAND_PRIORITY priority, byte[] dataToSend, ExceptionHandler exceptionHandler) {
        this(command, priority, dataToSend, exceptionHandler, null, 0);
    }

    public Command(E_LINK_COMMAND command, byte[] dataToSend, ExceptionHandler exceptionHandler) {
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS, dataToSend, exceptionHandler);
    }

    public Command(E_LINK_COMMAND command, E_COMMAND_PRIORITY priority, ExceptionHandler exceptionHandler, DataListenerInterface dataListenerInterface) {
        this(command, priority, null, exceptionHandler, dataListenerInterface, 0);
    }

    public Command(E_LINK_COMMAND command, ExceptionHandler exceptionHandler, DataListenerInterface dataListenerInterface) {
        this(command, E_COMMAND_PRIORITY.REMOVE_PREVIOUS_SIMILAR_COMMANDS, exceptionHandler, dataListenerInterface);
    }

    /**
     * Values are stored without checks, so a null command, priority or handler passed here or
     * through an overload is kept as given.
     */
    public Command(E_LINK_COMMAND mLinkCommand, E_COMMAND_PRIORITY mPriority, byte[] mDataToSend, ExceptionHandler mExceptionHandler, DataListenerInterface mDataListenerInterface, long mWaitTime) {
        this.mLinkCommand = mLinkCommand;
        this.mDataListenerInterface = mDataListenerInterface;
        this.mExceptionHandler = mExceptionHandler;
        this.mPriority = mPriority;
        this.mDataToSend = mDataToSend;
        this.mWaitTime = mWaitTime;
    }

    public E_LINK_COMMAND getLinkCommand() {
        return mLinkCommand;
    }

    /**
     * Null when the command was built without a listener.
     */
    public DataListenerInterface getInterface() {
        return mDataListenerInterface;
    }

    public ExceptionHandler getExceptionHandler() {
        return mExceptionHandler;
    }

    public E_COMMAND_PRIORITY getPriority() {
        return mPriority;
    }

    public byte[] getDataToSend() {
        return mDataToSend;
    }

    public long getWaitTime() {
        return mWaitTime;
    }
}

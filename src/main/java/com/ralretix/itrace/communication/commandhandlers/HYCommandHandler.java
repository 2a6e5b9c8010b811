package com.ralretix.itrace.communication.commandhandlers;

import com.ralretix.itrace.communication.HydraConnection;

/**
 * Base for one request/reply exchange. A subclass sets mCommand and mData in start() and then
 * hands itself to the connection. handleResponse() gets the reply and returns whether it was
 * handled.
 */
public abstract class HYCommandHandler
{
	// A counter for giving each command an identifier
	// Starts with 0 and is increased every time a command is started
	private static int sTotalProcessedCommands = 0;
	// The instance command identifier
	private int mCommandId = 0;

	// The current connection for executing the command
	HydraConnection mConnection = null;

	// Indicates if this command is a priority command
	boolean mIsPriority = false;

	// Indicates if same type commands in queue should be removed when adding
	// command
	boolean mRemoveSameHandlers = false;

	// The command that will be executed
	int mCommand = 0;

	// Special tag, associated with this particular instance
	Object mTag = null;

	// Array containing the data that should be sent
	byte[] mData = null;

	// The object that should receive event dispatches
	public HYCommandHandlerEvents eventReceiver;

	// Returns if the command handler can execute this kind of commands
	public boolean canHandleCommand(int Command)
	{
		// Only an exact match of the command code counts.
		return Command == mCommand;
	}

	public void SetTag(Object tag)
	{
		this.mTag = tag;
	}

	public int getCommandId()
	{
		return mCommandId;
	}

	public Object getTag()
	{
		return mTag;
	}

	public HydraConnection getConnection()
	{
		return mConnection;
	}

	public int GetCommand()
	{
		return mCommand;
	}

	public byte[] GetData()
	{
		return mData;
	}

	// Returns if this command is a priority compared to the other ones
	public boolean isPriority()
	{
		return mIsPriority;
	}

	// Returns if other same commands should be removed from the execution queue
	public boolean removeSameHandlers()
	{
		return mRemoveSameHandlers;
	}

	// Sets if this command is a priority compared with other commands
	public void setIsPriority(boolean val)
	{
		mIsPriority = val;
	}

	// Set if other same commands from the queue should be removed
	public void setRemoveSameHandler(boolean val)
	{
		mRemoveSameHandlers = val;
	}

	// Method called when a command is about to be processed
	public void start(HydraConnection connection)
	{
		// Ids come from one class-wide counter, so the first start gets 0. Every later start,
		// including a second start of the same instance, takes the next number.
		mCommandId = sTotalProcessedCommands++;
		mConnection = connection;
	}

	// Method called to process the response received from the server
	abstract public boolean handleResponse(byte[] response);
}

package com.ralretix.itrace.communication.commandhandlers;

// Defines the callbacks that are triggered for various command handler responses
public interface HYCommandHandlerEvents
{
	// Called when command processing was successful
	void OnCommandProcessed(HYCommandHandler handler, Object result);

	// Called when command processing failed
	void OnCommandFailed(HYCommandHandler handler, int errorCode);
}

/*
 * Base of every command; execute gets the full command-line arguments.
 */
package com.brabetra.transformer.command;

public abstract class AbstractCommand {
	public abstract void execute(String[] args) throws Exception;
}

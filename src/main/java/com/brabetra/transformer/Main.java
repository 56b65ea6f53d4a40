/*
 * Runs the command named by -command=NAME. The command package is scanned for Command-annotated
 * classes, and the one whose name equals NAME, ignoring case, is created and receives the whole
 * args array. When nothing matches, an exception is thrown.
 */
package com.brabetra.transformer;

import com.brabetra.transformer.annotation.Command;
import com.brabetra.transformer.command.AbstractCommand;

import java.util.Set;

import org.reflections.Reflections;

public class Main {

	/**
	 * -command=PDFTransformer -doc=
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		AbstractCommand command = null;
		for (String arg : args) {
			if (arg.startsWith("-command=")) {
				String commandStr = arg.substring("-command=".length());
				Reflections reflections = new Reflections("com.brabetra.transformer.command");
				Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Command.class);
				for (Class<?> commandClass : classes) {
					Command annotationCommand = commandClass.getAnnotation(Command.class);
					String commandName = annotationCommand.name();
					if (commandStr.equalsIgnoreCase(commandName)) {
						// The matched class needs a no-argument constructor and must extend
						// AbstractCommand.
						command = (AbstractCommand) commandClass.newInstance();
						break;
					}
				}
			}
		}
		if (command != null) {
			command.execute(args);
		} else {
			throw new Exception("unknow command.");
		}

	}

}

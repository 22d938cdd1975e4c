package com.pelnelio.uc.cli.internal.cli;

import com.pelnelio.uc.cli.interactive.common.CliOutput;

/**
 * This class represents the operations that are available on the Universal Configurator CLI.
 *
 */
interface UcCliOperation {

	/**
	 * Runs the operation.
	 *
	 * @param programInput The command line options
	 * @param feedback Anything user facing
	 * @return The return code
	 */
	int run(String[] programInput, CliOutput feedback);

	/**
	 * @return The short name for the operation.
	 */
	String name();

	/**
	 * @return The short description of the operation for a usage statement
	 */
	String description();

	/**
	 * @return The usage description for the operation
	 */
	String usage();
}

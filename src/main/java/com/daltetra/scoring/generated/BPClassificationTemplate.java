/*
 * Runnable binary probabilistic model that scores JSON lines from standard input and can override
 * its threshold from the command line.
 */
package com.daltetra.scoring.generated;

import com.daltetra.scoring.util.CLIParameters;

public class BPClassificationTemplate extends AbstractGeneratedModel.BPClassification {
	/**
	 * The no-argument constructor lets readResolve rebuild the model, which then has no threshold
	 * override.
	 */
	public BPClassificationTemplate() { this(null); }

	public BPClassificationTemplate(Double forcedThreshold) { super(forcedThreshold); }

	public static void main(String[] args) {
		final CLIParameters parameters = new CLIParameters(args);
		displayHelpAndExitIfRequested(parameters);
		final Double threshold = parameters.getDoubleValue("threshold");
		new BPClassificationTemplate(threshold).scoreJsonStream(System.in, System.out, System.err);
	}

	private static void displayHelpAndExitIfRequested(CLIParameters parameters) {
		// Help is checked before the model is built, so --help prints usage and exits with status
		// 0 without loading resources.
		if (!parameters.contains("help")) return;
		System.out.println("Optional parameters:");
		System.out.println("--threshold <0.5> Overrides the model threshold (between 0.0 and 1.0)");
		System.out.println("--help Displays this help");
		System.exit(0);
	}
}

/*
 * Runnable regression model that scores JSON lines from standard input to standard output.
 */
package com.daltetra.scoring.generated;

public class RegressionTemplate extends AbstractGeneratedModel.Regression {
	public static void main(String[] args) {
		new RegressionTemplate().scoreJsonStream(System.in, System.out, System.err);
	}
}

/*
 * Runnable multiclass probabilistic model that scores JSON lines from standard input to standard
 * output.
 */
package com.daltetra.scoring.generated;

public class MPClassificationTemplate extends AbstractGeneratedModel.MPClassification {
	public static void main(String[] args) {
		new MPClassificationTemplate().scoreJsonStream(System.in, System.out, System.err);
	}
}

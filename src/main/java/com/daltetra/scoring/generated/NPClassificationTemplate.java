/*
 * Runnable non-probabilistic classification model that scores JSON lines from standard input to
 * standard output.
 */
package com.daltetra.scoring.generated;

public class NPClassificationTemplate extends AbstractGeneratedModel.NPClassification {
	public static void main(String[] args) {
		new NPClassificationTemplate().scoreJsonStream(System.in, System.out, System.err);
	}
}

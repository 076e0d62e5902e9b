/*
 * Classifier contract that also exposes per-class raw scores and class probabilities for a vector.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public interface ProbabilisticClassifier extends Classifier {
    Try<double[]> probabilities(Vector v);
    Try<double[]> decisionFunction(Vector v);
}

/*
 * Contract for classifiers that map a vector to a class index and report their class count.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

public interface Classifier extends Serializable, Estimator {
	Try<Integer> predict(Vector v);
	int getNumClasses();
}

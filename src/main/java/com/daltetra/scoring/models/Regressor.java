/*
 * Serializable estimator contract mapping a vector to one numeric prediction wrapped in Try.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

public interface Regressor extends Serializable,Estimator {
    Try<Double> predict(Vector v);
}

package com.daltetra.scoring.linalg;

import java.io.Serializable;
import java.util.List;

/**
 * A locally-stored vector with floating-point values.
 */
public interface Vector extends Serializable {

	/** Gets the value (0 if not present). */
	double get(int i);

	/**	Gets the value with additional condition (active, missing) */
	TreeFeatureValue getTreeFeatureValue(int i);

	/** Gets the indices of non-zero elements.
	 * @return the non-zero values (note that not all present non-zero values are necessarily returned). @see {@link #get(int)}
	 */
	Iterable<Integer> activeIndices();

	/** Is given feature active in the vector. */
	boolean isActive (int i);

	/** Is given feature missing in the vector (for the purposes of missing values in GBDTs) */
	boolean isMissing(int i);

	/** Number of values in the vector. */
	int size();

	/** Returns an array containing all the elements in this vector in proper sequence (from first to last element). */
	double[] toArray();

	/** Returns an list containing all elements of this vector in proper sequence (from first to last element). */
	List<Double> toList();

	/** Record giving information about an X value in a {@link Vector} */
	public static record TreeFeatureValue(double value, boolean active, boolean missing) implements Serializable {}
}

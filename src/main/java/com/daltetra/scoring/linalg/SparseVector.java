/*
 * Map-backed vector that stores only the entries it is given and reports 0 for absent indices. A
 * stored key counts as active even when its value is 0. A key stored with a null or NaN value
 * counts as missing, which lets tree models tell unrecorded features apart from missing ones.
 */
package com.daltetra.scoring.linalg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SparseVector implements Vector {

	private static final long serialVersionUID = 0L;

	private final int size;
	private final Map<Integer, Double> data;

	/**
	 * The map is kept as given rather than copied, so later changes to it show through; size is
	 * not checked against the keys.
	 */
	public SparseVector(Map<Integer, Double> data, int size) {
		this.data = data;
		this.size = size;
	}

	public SparseVector(int[] indices, double[] values, int size) {
		if (indices.length != values.length)  throw new IllegalArgumentException("Indices and values must have same length.");
		this.size = size;
		this.data = new HashMap<Integer, Double>();
		for (int i = 0; i < indices.length; i++) {
			data.put(indices[i], values[i]);
		}
	}

	/**
	 * Every index is stored, zeros included, so all indices of a dense vector are active.
	 */
	public SparseVector(double[] dense) {
		this.size = dense.length;
		this.data = new HashMap<Integer, Double>();
		for (int i = 0; i < size; i++) {
			data.put(i, dense[i]);
		}
	}

	@Override
	public double get(int i) {
		Double res = data.get(i);
		if (res == null) return 0;
		else return res;
	}

	// Sentinel instance, compared by reference to detect absent keys
	private static final Double ABSENT_VALUE = Double.longBitsToDouble(0x7FF8000000000001L);

	@Override
	public TreeFeatureValue getTreeFeatureValue(int i) {
		// getOrDefault returns the sentinel only when the key has no mapping, and the reference
		// comparison then separates absent keys from keys mapped to null. For example, a key
		// mapped to null gives value 0, active and missing.
		Double v = data.getOrDefault(i, ABSENT_VALUE);
		boolean active = v != ABSENT_VALUE;
		boolean missing = active && (v == null || Double.isNaN(v));
		return new TreeFeatureValue(active && v != null ? v : 0, active, missing);
	}

	@Override
	public Iterable<Integer> activeIndices() {
		return data.keySet();
	}

	@Override
	public boolean isActive(int i) {
		return data.containsKey(i);
	}

	@Override public boolean isMissing(int i) {
		return data.containsKey(i) &&  (data.get(i) == null || Double.isNaN(data.get(i)));
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public double[] toArray() {
		double[] dat = new double[this.size()];
		for(int i = 0; i < this.size(); i++){
			dat[i] = this.get(i);
		}
		return dat;
	}

	@Override
	public List<Double> toList() {
		List<Double> dat = new ArrayList<>(this.size());
		for(int i = 0; i < this.size(); i++){
			dat.add(this.get(i));
		}
		return dat;
	}
}

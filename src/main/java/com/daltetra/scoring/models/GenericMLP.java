/*
 * Feed-forward network that turns an input vector into raw output values layer by layer. Each
 * layer's pre-activation is its bias plus a weighted sum of the previous layer's outputs. The
 * configured activation is applied after every layer except the last, whose values are returned
 * unchanged. The first layer reads only the vector's active indices, so absent inputs contribute
 * nothing.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

public class GenericMLP {

	protected interface ActivationFunction extends Serializable {
		double apply(double d);
	}

	public enum Activation {
		LOGISTIC(new ActivationFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public double apply(double d) {
				return 1 / (1 + Math.exp(-d));
			}
		}), TANH(new ActivationFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public double apply(double d) {
				return Math.tanh(d);
			}
		}), RELU(new ActivationFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public double apply(double d) {
				return (d > 0.0) ? d : 0.0;
			}
		}), IDENTITY(new ActivationFunction() {
			private static final long serialVersionUID = 1L;
			@Override
			public double apply(double d) {
				return d;
			}
		});

		final ActivationFunction function;

		Activation(ActivationFunction function) {
			this.function = function;
		}
	}

	private final Activation activation;
	private final double[][] biases;
	/**
	 * Indexed [layer][output neuron][input]. Layer i needs at least biases[i].length rows, and no
	 * row may be longer than the previous layer's width.
	 */
	private final double[][][] weights;

	public GenericMLP(Activation activation, double[][] biases,
			double[][][] weights) {
		this.activation = activation;
		this.biases = biases;
		this.weights = weights;
	}

	// in-place modification
	private void applyActivation(double[] output) {
		for (int i = 0; i < output.length; i++)
			output[i] = activation.function.apply(output[i]);
	}

	/**
	 * The output layer stays raw; with two layers, for example, only layer 0's values pass through
	 * the activation.
	 */
	protected double[] getRawOutputs(Vector v) {
		// Layer 0
		double[] outputs = new double[biases[0].length];
		// Deal with biases first
		for (int i = 0; i < biases[0].length; i++)
			outputs[i] = biases[0][i];
		// Multiply by weights on the fly for input = v
		for (int i : v.activeIndices()) {
			// Sparse multiply: each active input i adds weights[0][j][i] * v.get(i) to every
			// first-layer unit j.
			for (int j = 0; j < biases[0].length; j++)
				outputs[j] += weights[0][j][i] * v.get(i);
		}
		// Apply activation function
		applyActivation(outputs);
		// Following layers
		for (int i = 1; i < biases.length; i++) {
			// Dot product with weights
			double[] newOutput = new double[biases[i].length];
			// Biases
			for (int j = 0; j < biases[i].length; j++) {
				newOutput[j] = biases[i][j];
				// Multiply by weights
				for (int k = 0; k < weights[i][j].length; k++)
					newOutput[j] += weights[i][j][k] * outputs[k];
			}
			// Activation function (except if last layer (output))
			if (i != (biases.length - 1))
				applyActivation(newOutput);
			outputs = newOutput;
		}
		return outputs;
	}

	public Activation getActivation() {
		return activation;
	}

	/**
	 * Arrays are returned as stored, so changing them changes the model.
	 */
	public double[][] getBiases() {
		return biases;
	}

	public double[][][] getWeights() {
		return weights;
	}

}

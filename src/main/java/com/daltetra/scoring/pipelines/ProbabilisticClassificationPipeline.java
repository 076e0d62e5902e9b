package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.ProbabilisticClassifier;

import java.util.Map;

/**
 * Pipeline giving probabilities together with the predicted class
 *
 */
public interface ProbabilisticClassificationPipeline extends ClassificationPipeline<ClassificationResult> {
	/**
	 * @return The underlying probabilistic model
	 */
	public ProbabilisticClassifier getModel();

    /**
     * @param cf
     * @return Mapping of all originalClass to probabilities, after remap
     */
    public Map<String, Double> remapProbabilities(ClassificationResult cf);
}

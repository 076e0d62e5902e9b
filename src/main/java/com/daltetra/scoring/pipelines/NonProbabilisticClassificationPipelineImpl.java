/*
 * Scores a raw observation into a bare class label. Preprocessing turns the observation into a
 * vector, the model maps that vector to a class index, and the index is checked and looked up in
 * classes. The labelled result then goes to postPredict.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

public class NonProbabilisticClassificationPipelineImpl
		extends AbstractClassificationPipeline<Classifier, NonProbabilisticClassificationResult>
		implements NonProbabilisticClassificationPipeline {
  private static final long serialVersionUID = 0L;

  public NonProbabilisticClassificationPipelineImpl(
			PreprocessingPipeline preprocessing, Classifier model, String[] classes,
      OverridesLayerBase<NonProbabilisticClassificationResult> overridesLayer
  ) {
    super(preprocessing, model, classes, overridesLayer);
  }

  @Override
  public Try<NonProbabilisticClassificationResult> getPredictionResults(RawObservation r) {
    checkInitialized();
    // Taken before preprocessing runs on r, so postPredict sees the observation as it was
    // received.
    RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);

    Try<Vector> v = preprocessing.process(r);
    if(v.isError()) {
    	return Try.failure(v.getMessage());
    }

    // A failure from the model is passed on with only its message kept.
    Try<Integer> i = model.predict(v.get());
    if(i.isError()) {
    	return Try.failure(i.getMessage());
    }
    
    Integer res = i.get();
    // The model returns a boxed index that may be null; with three classes, only 0, 1 or 2 get
    // past this check, and anything else becomes a failure instead of an array exception.
    if(res == null || res < 0 || res >= classes.length) {
    	return Try.failure("Classification yielded an invalid (null or out of bounds) index.");
    }
    return postPredict(originObservation, new NonProbabilisticClassificationResult(classes[res]));
  }

}

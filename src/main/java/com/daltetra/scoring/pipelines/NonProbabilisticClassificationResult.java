/*
 * Result holding only a predicted class label, plus a RawResult wrapper built from such a result.
 */
package com.daltetra.scoring.pipelines;

public class NonProbabilisticClassificationResult extends Result<String>{
    public static class RawResult extends Result.RawResult {

        public RawResult(NonProbabilisticClassificationResult result) {
            super(result);
        }}

    public NonProbabilisticClassificationResult(String prediction) {
    super(prediction);
  }
}

/*
 * Scores a feature vector with an ensemble of boosted regression trees and turns the scores into
 * class probabilities and a predicted class. decisionFunction sums each class's tree outputs over
 * all boosting rounds, scales the sum by the shrinkage and adds the per-class baseline.
 * probabilities then applies a sigmoid for binary models or a softmax otherwise, and predict takes
 * the argmax. The variant of the first tree fixes, once in the constructor, whether all of this
 * runs in float or double arithmetic.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

public class GradientBoostingClassifier implements ProbabilisticClassifier {
    private static final long serialVersionUID = 0L;

    /**
     * One starting score per class column; its length must equal the number of trees per round,
     * which the constructor checks against the first round only.
     */
    private final double[] baseline;
    private final double shrinkage;
    private final DecisionTreeRegressor[][] trees; // trees[t][k] = the tree number t for class k
    /**
     * True when the first tree is of the XGBOOST variant; every later scoring step then rounds to
     * float precision.
     */
    public final boolean expects32BitFloat;

    public GradientBoostingClassifier(double[] baseline, double shrinkage, DecisionTreeRegressor[][] trees) {
        if (baseline.length!=trees[0].length)
            throw new IllegalArgumentException("Baseline and trees had different lengths");
        this.baseline = baseline;
        this.shrinkage = shrinkage;
        this.trees = trees;
        expects32BitFloat = trees[0][0].variant.equals(DecisionTreeModel.TreeVariant.XGBOOST);
    }

    public double[] getBaseline() {
        return baseline;
    }

    public double getShrinkage() {
        return shrinkage;
    }

    public DecisionTreeRegressor[][] getTrees() {
        return trees;
    }

    @Override
    public int getNumClasses() {
        // A single column per round means binary: with trees[0].length 1 this returns 2, with 3 it
        // returns 3.
        return trees[0].length==1?2:trees[0].length; // K=1 ==> binary. TODO: add a "multiclass" flag somehow?
    }


    @Override
    public Try<double[]> decisionFunction(Vector v) {
        double[] scores;

        if (expects32BitFloat) {// 32-bit IEEE-754 arithmetic
            // In order to replicate XGboost's python code with floating-point precision, all operations have to be carefully casted as floats.
            if(getNumClasses()==2){
                float score= 0f;
                for (DecisionTreeRegressor[] allTree : trees) {
                    score+=(float)allTree[0].predictUnsafe(v);
                }
                score=(float)baseline[0]+(float)shrinkage*score;
                // The binary case places the one score in slot 1 with slot 0 fixed at 0, so
                // probabilities and argmax read both layouts by index; baseline 0.5, shrinkage 0.1
                // and tree outputs 1 and 2 give {0, 0.8}.
                scores=new double[]{0,score};
            }else{
                scores=new double[baseline.length];
                for (DecisionTreeRegressor[] allTree : trees) {
                    for (int j=0;j<baseline.length;j++){
                        // Casting the running total back to float on each step keeps the
                        // accumulation at float precision even though the array holds doubles.
                        scores[j]=(float)scores[j]+(float)allTree[j].predictUnsafe(v);
                    }
                }
                for(int i=0;i<baseline.length;i++){
                    scores[i]=(float)baseline[i]+(float)shrinkage*(float)scores[i];
                }
            }
        } else {
            if(getNumClasses()==2){
                double score= 0;
                for (DecisionTreeRegressor[] allTree : trees) {
                    score+=allTree[0].predictUnsafe(v);
                }
                score=baseline[0]+shrinkage*score;
                scores=new double[]{0,score};
            }else{
                scores=new double[baseline.length];
                for (DecisionTreeRegressor[] allTree : trees) {
                    for (int j=0;j<baseline.length;j++){
                        scores[j]+=allTree[j].predictUnsafe(v);
                    }
                }
                for(int i=0;i<scores.length;i++){
                    scores[i]=baseline[i]+scores[i]*shrinkage;
                }
            }
        }
        return Try.success(scores);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        // get() is called directly because decisionFunction here always returns a success.
        double[] scores = decisionFunction(v).get();
        if (getNumClasses()==2) {
            if(expects32BitFloat){ //mimicking python
                // sigmoid32 is used on the float path so the probability keeps the same float
                // precision as the decision scores.
                float p = MathUtils.sigmoid32(scores[1]);
                return Try.success(new double[] {1f - p, p});
            }
            else {
                double p = MathUtils.sigmoid(scores[1]);
                return Try.success(new double[] {1.0 - p, p});
            }
        } else {
            return Try.success(expects32BitFloat ? MathUtils.softmax32(scores) : MathUtils.softmax(scores));
        }
    }

    @Override
    public Try<Integer> predict(Vector v) {
        Try<double[]> p = probabilities(v);
        if(p.isError()) return Try.failure(p.getMessage());
        return Try.success(MathUtils.argmax(p.get()));
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        // Whether features arrive as doubles is taken from the first tree alone.
        return trees[0][0].expectsProcessedFeaturesAsDoubles(); // hack
    }
}

/*
 * Turns text columns into token-count features with the hashing trick. For each column, that
 * column's tokenizer counts its tokens, and each token is hashed into numFeatures[i] buckets under
 * "hashvect:col:bucket". columns, tokenizer and numFeatures run parallel by index. A missing or
 * non-text value sets an error and stops at that column, and outputs written for earlier columns
 * are kept.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

public class HashingVectorizer implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final Hasher hasher;
    private final Tokenizer[] tokenizer;
    private final int[] numFeatures;

    public HashingVectorizer(String[] columns, Method method, Tokenizer[] tokenizer, int[] numFeatures) {
        this.columns = columns;
        this.tokenizer = tokenizer;
        this.numFeatures = numFeatures;
        this.hasher = method.hasher;
    }

    private static String name(String col, int h) {
        return "hashvect:" + col + ":" + h;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            String col = columns[i];
            Object s = data.get(col);
            if (s == null || !(s instanceof String)) {
                data.setError("Found non-text or missing data in " + col);
                return;
            }
            Map<String, Double> counts = tokenizer[i].tokenCounts((String) s);
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                // Tokens from the same column that hash to the same bucket share one key, so merge
                // sums their counts into whatever value is already there.
                int hash = hasher.hash(e.getKey(), numFeatures[i]);
                // The counts of tokens hashing to the same bucket add up.
                data.toMap().merge(name(col, hash), e.getValue(), (a, b) -> (Double) a + (Double) b);
            }
        }
    }

    interface Hasher {
        int hash(String v, int n);
    }

    public static enum Method {
        MLLIB(new Hasher() {
            @Override
            public int hash(String s, int n) {
                // Java's % keeps the sign of the dividend, so a negative hashCode gives a negative
                // remainder; adding n brings it into [0, n). For example, -7 % 5 is -2, which
                // becomes 3. An n of 0 throws ArithmeticException.
                int raw = s.hashCode() % n;
                return raw < 0 ? raw + n : raw;
            }
        });

        final Hasher hasher;

        Method(Hasher h) {
            this.hasher = h;
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("HashingVectorizer(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}

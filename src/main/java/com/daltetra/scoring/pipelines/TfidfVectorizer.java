/*
 * Turns configured text columns into TF-IDF features written back into the observation. For each
 * column index, the constructor pairs vocabulary terms with their idf weights and output feature
 * names, and process uses the tokenizer and normalisation mode at that same index. process counts
 * tokens and keeps only terms in that column's vocabulary. It weights each count by its idf,
 * optionally scales the weights to unit L1 or L2 norm, and stores them under the term's output
 * name. Vocabulary terms absent from the text get no feature at all.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TfidfVectorizer implements Processor {

    private static final long serialVersionUID = 0L;

    public enum Normalization {
        NONE,
        L1,
        L2
    }

    private final Tokenizer[] tokenizers;
    private final String[] columns;
    private final List<Map<String, Double>> vocabularyMaps;
    private final Normalization[] normalization;
    private final List<Map<String, String>> outputNames;

    public TfidfVectorizer(String[] columns, Tokenizer[] tokenizer, String[][] vocabularies, double[][] idf,
                           Normalization[] norm, String[][] outputNames) {
        this.tokenizers = tokenizer;
        this.normalization = norm;

        if (columns.length != vocabularies.length) {
            throw new IllegalArgumentException("Columns and values must have the same length");
        }

        this.columns = columns;
        this.vocabularyMaps = new ArrayList<>();
        this.outputNames = new ArrayList<>();

        for (int i = 0; i < vocabularies.length; i++) {
            Map<String, Double> voc = new HashMap<>();
            Map<String, String> out = new HashMap<>();
            // idf[i] and outputNames[i] are read with the same index as vocabularies[i], so each
            // needs at least as many entries; a term repeated in a vocabulary keeps its last idf
            // and name.
            for (int j = 0; j < vocabularies[i].length; j++) {
                voc.put(vocabularies[i][j], idf[i][j]);
                out.put(vocabularies[i][j], outputNames[i][j]);
            }
            this.vocabularyMaps.add(voc);
            this.outputNames.add(out);
        }
    }

    public Tokenizer[] getTokenizers() {
        return Arrays.copyOf(tokenizers, tokenizers.length);
    }

    public String[] getColumns() {
        return Arrays.copyOf(columns, columns.length);
    }

    public List<Map<String, Double>> getIdfs() {
        return vocabularyMaps;
    }

    public List<Set<String>> getVocabularies() {
        List<Set<String>> result = new ArrayList<>();
        for (Map<String, Double> e : vocabularyMaps)
            result.add(e.keySet());
        return result;
    }

    @Override
    public void process(RawObservation data) {

        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            Object text = data.get(col);

            if (text == null) {
                // A missing value is tokenised as empty text instead of being reported as an
                // error.
                text = "";
            } else if (!(text instanceof String)) {
                data.setError("Text expected but " + text.getClass() + " found.");
                return;
            }

            Map<String, Double> counts = tokenizers[i].tokenCounts((String)text);
            double norm = 0.0;

            // The first pass only accumulates the norm, and tokens outside the vocabulary
            // contribute nothing. With counts a=2, b=1 and idf a=1.5, b=3, both weights are 3,
            // giving an L1 total of 6 or an L2 sum of squares of 18.
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                Double idf = vocabularyMaps.get(i).get(e.getKey());
                if (idf != null) {
                    double val = e.getValue() * idf;
                    switch (normalization[i]) {
                        case L1:
                            norm += Math.abs(val);
                            break;
                        case L2:
                            norm += val * val;
                            break;
                        default:
                            // pass
                    }
                }
            }

            // Covers NONE, which never adds to the norm, and texts with no vocabulary term, so the
            // later division is by 1.
            if (norm <= 0.0)
                norm = 1.0;

            if (normalization[i] == Normalization.L2) {
                norm = Math.sqrt(norm);
            }

            norm = 1.0 / norm;

            // The second pass writes the scaled weights: in the example each feature becomes 3/6 =
            // 0.5 under L1 and 3/sqrt(18) ≈ 0.707 under L2.
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                Double idf = vocabularyMaps.get(i).get(e.getKey());
                if (idf != null) {
                    double val = norm * e.getValue() * idf;
                    data.put(outputNames.get(i).get(e.getKey()), val);
                }
            }
        }

    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder()
                .append("TfidfVectorizer(");
        for (int i = 0; i < columns.length; i++) {
            s.append(columns[i]);
            if (i != columns.length - 1)
                s.append(" ; ");
        }
        return s.append(")")
                .toString();
    }
}

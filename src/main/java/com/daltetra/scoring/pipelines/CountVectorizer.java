/*
 * Text preprocessing step that tokenizes each listed column with that column's own tokenizer, and
 * writes token counts only for tokens in that column's vocabulary. Outputs are named "countvec:" +
 * column + ":" + token. The columns, tokenizers and vocabularies are matched by index.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CountVectorizer implements Processor {

    private static final long serialVersionUID = 0;

    private final Tokenizer[] tokenizers;
    private final String[] columns;
    private final List<Set<String>> vocabularies;

    public CountVectorizer(String[] columns, Tokenizer[] tokenizer, String[][] vocabularies) {
        this.tokenizers = tokenizer;
        // Only columns and vocabularies are checked against each other, not the tokenizer count.
        if (columns.length != vocabularies.length) {
            throw new IllegalArgumentException("Columns and values must have the same length");
        }
        this.columns = columns;
        this.vocabularies = new ArrayList<>(vocabularies.length);
        for (int i = 0; i < vocabularies.length; i++) {
            Set<String> v = new HashSet<String>();
            Collections.addAll(v, vocabularies[i]);
            this.vocabularies.add(v);
        }
    }

    public String[] getColumns() {
        // The getters hand out copied arrays, and the vocabularies are wrapped as unmodifiable
        // views.
        return Arrays.copyOf(columns, columns.length);
    }

    public Tokenizer[] getTokenizers() {
        return Arrays.copyOf(tokenizers, tokenizers.length);
    }

    public List<Set<String>> getVocabularies() {
        List<Set<String>> result = new ArrayList<Set<String>>();
        for (Set<String> v : vocabularies) {
            result.add(Collections.unmodifiableSet(v));
        }
        return result;
    }

    /**
     * Example: column "title" and token "red" give "countvec:title:red".
     */
    private static String name(String col, String token) {
        return "countvec:" + col + ":" + token;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            Object text = data.get(col);
            // A null text is treated as an empty string and goes through the tokenizer. A
            // non-string sets an error and stops, leaving counts already written for earlier
            // columns in place.
            if (text == null) {
                text = "";
            } else if (!(text instanceof String)) {
                data.setError("Text expected but " + text.getClass() + " found.");
                return;
            }
            Map<String, Double> counts = this.tokenizers[i].tokenCounts((String) text);
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                // Tokens outside the vocabulary are dropped, and vocabulary tokens missing from
                // the text get no output at all, not an explicit zero.
                if (this.vocabularies.get(i).contains(e.getKey())) {
                    data.put(name(col, e.getKey()), e.getValue());
                }
            }

        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("CountVectorizer(");
        for (int i = 0; i < columns.length; i++) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}

/*
 * Splits text into tokens with a regular expression, drops stop words, optionally lowercases, and
 * builds word n-grams for every size from minNGrams to maxNGrams, joining words with single
 * spaces. tokenList builds all grams eagerly, grouped by size. tokenStream yields the same grams
 * lazily through TokenIterator, which keeps one sliding window per size. After each accepted
 * token, TokenIterator emits the grams ending at that token from smallest to largest. tokenCounts
 * consumes the stream only to count grams, so the order difference does not affect its result.
 */
package com.daltetra.scoring.pipelines;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tokenizer implements Serializable {

    private static final long serialVersionUID = 0L;

    private final Pattern tokenPattern;
    private final Set<String> stopWords;
    private final boolean toLowerCase;
    private final int minNGrams;
    private final int maxNGrams;

    /**
     * Matches runs of two or more word characters; the (?U) flag makes word characters and
     * boundaries Unicode-aware.
     */
    public static final String WORD_TOKEN_EXPRESSION = "(?U)\\b\\w\\w+\\b";

    public Tokenizer(String tokenExpression, String[] stopWords, int minNGrams, int maxNGrams, boolean toLowerCase) {
        this.toLowerCase = toLowerCase;
        this.tokenPattern = Pattern.compile(tokenExpression);
        this.stopWords = new HashSet<>();
        for(String s : stopWords) {
            // Stop words are lowercased along with the document so they still match once case is
            // folded.
            this.stopWords.add(toLowerCase ? s.toLowerCase() : s);
        }
        this.minNGrams = minNGrams;
        this.maxNGrams = maxNGrams;
    }

    public List<String> tokenList(String document) {

        List<String> tokens = new ArrayList<>();

        Matcher m = tokenPattern.matcher(toLowerCase ? document.toLowerCase() : document);
        while (m.find()) {
            String token = m.group(0);
            if (!stopWords.contains(token)) {
                tokens.add(token);
            }
        }

        List<String> grams = new ArrayList<>();

        // Stop words are already removed, so grams can join words that were separated by one.
        // Tokens a, b, c with sizes 1 to 2 give a, b, c, a b, b c.
        for (int k = minNGrams; k <= maxNGrams; k++) {
            for (int i = 0; i <= tokens.size() - k; i++) {
                StringBuilder s = new StringBuilder();
                for (int j = 0; j < k; j++) {
                    s.append(tokens.get(i + j));
                    if(j != k - 1)
                        s.append(" ");
                }
                grams.add(s.toString());
            }
        }

        return grams;
    }

    public Iterable<String> tokenStream(String document) {
        return new Tokens(toLowerCase ? document.toLowerCase() : document);
    }

    public Map<String, Double> tokenCounts(String document) {
        Map<String, Double> counts = new HashMap<>();
        for (String token : tokenStream(document)) {
            Double i = counts.get(token);
            if (i == null) {
                counts.put(token, 1.0);
            } else {
                counts.put(token, i+1);
            }
        }
        return counts;
    }

    private class Tokens implements Iterable<String> {

        private final String document;

        private Tokens(String document) {
            this.document = document;
        }

        @Override
        public Iterator<String> iterator() {
            return new TokenIterator(document);
        }
    }

    private class TokenIterator implements Iterator<String> {

        private final Matcher m;
        private String next;
        private final ArrayDeque<String>[] grams;
        private final int[] gramSizes;

        private int gramIter = 0;

        TokenIterator(String document) {

            this.m = Tokenizer.this.tokenPattern.matcher(document);

            // One deque per gram size; gramSizes[i] is minNGrams + i, so later windows are never
            // smaller than earlier ones.
            this.grams = new ArrayDeque[maxNGrams - minNGrams + 1];
            this.gramSizes = new int[grams.length];
            for (int i = 0; i < gramSizes.length; i++) {
                grams[i] = new ArrayDeque<>();
                gramSizes[i] = minNGrams + i;
            }

            scan();
        }

        private void scan() {

            next = null;

            // Each accepted token enters every window and pushes out the oldest token once a
            // window exceeds its size, so window i holds the most recent gramSizes[i] tokens.
            while(next == null && m.find()) {
                String token = m.group();
                if (!Tokenizer.this.stopWords.contains(token)) {
                    next = token;
                    for (int i = 0; i < grams.length; i++) {
                        grams[i].add(next);
                        if (grams[i].size() > gramSizes[i]) {
                            grams[i].pop();
                        }
                    }
                    // Nothing is emitted until the smallest window is full.
                    if (grams[0].size() < gramSizes[0]) {
                        next = null;
                    }
                }
            }
        }

        private String makeGram(int i) {
            StringBuilder s = new StringBuilder();
            int j = 0;
            // j counts separators, so no space follows the last word.
            for (String g : grams[i]) {
                s.append(g);
                if(j != grams[i].size() - 1) {
                    s.append(" ");
                    j++;
                }
            }
            return s.toString();
        }

        @Override
        public boolean hasNext() {
            return next != null || gramIter != 0;
        }

        @Override
        public String next() {

            if (next == null && gramIter == 0)
                throw new NoSuchElementException();

            String gram = makeGram(gramIter);

            int nextIter = gramIter + 1;

            // Windows fill in size order, so the first window not yet full ends this token's
            // grams, and scanning resumes at the next token. For a, b, c with sizes 1 to 2 the
            // stream is a, b, a b, c, b c.
            if(gramIter == grams.length - 1 || grams[nextIter].size() < gramSizes[nextIter]) {
                gramIter = 0;
                scan();
            } else {
                gramIter++;
            }

            return gram;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}

/*
 * Builds pairwise interaction features with names starting "interaction:". A numeric pair gives
 * their optionally rescaled product. A numeric column paired with a categorical one copies the
 * number under the name of the current level. Two categorical columns give a 1.0 indicator for
 * configured value pairs. Interactions runs each one in list order on the same observation. A
 * missing categorical value becomes "N/A", so it can match a configured level or pair.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Interactions implements Processor {
    private static final long serialVersionUID = 1L;
    public final List<Interaction> interactions;

    public Interactions(List<Interaction> interactions) {
        this.interactions = interactions;
    }

    @Override
    public void process(RawObservation data) {
        for (Interaction i : interactions) {
            i.process(data);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("Interactions(\n");
        for (Interaction i : interactions) {
            s.append("\t\t").append(i.toString()).append(",\n");
        }
        return s.append(")").toString();
    }

    public interface Interaction extends Processor {
    }

    public static class NumericalNumericalInteraction implements Interaction {
        private static final long serialVersionUID = 1L;
        public final String column_1;
        public final String column_2;
        public final boolean rescale;
        public final double shift;
        public final double invScale;
        public final String outName;

        public NumericalNumericalInteraction(String column_1, String column_2, boolean rescale, double shift,
                double invScale) {
            this.column_1 = column_1;
            this.column_2 = column_2;
            this.rescale = rescale;
            this.shift = shift;
            this.invScale = invScale;
            // The output name is fixed when the object is built, so every observation writes to
            // the same key.
            this.outName = "interaction:" + column_1 + ":" + column_2;
        }

        @Override
        public void process(RawObservation data) {
            Double x1 = data.getAsDouble(column_1);
            Double x2 = data.getAsDouble(column_2);
            // When both values are present, the product is written, optionally rescaled as (prod -
            // shift) * invScale; for example, 2 * 5 with shift 4 and invScale 0.5 gives (10 - 4) *
            // 0.5 = 3. If either value is missing, null is written, so the key still exists.
            if (x1 != null && x2 != null) {
                double prod = x1 * x2;
                if (rescale){
                    prod = (prod - shift) * invScale;
                }
                data.put(outName, prod);
            } else {
                data.put(outName, null);
            }
        }

        @Override
        public String toString() {
            return "NumNum(" + column_1 + ", " + column_2 + (rescale ? " rescaled" : "") + ")";
        }
    }

    public static class NumericalCategoricalInteraction implements Interaction {
        private static final long serialVersionUID = 1L;
        public final String num;
        public final String cat;
        public final Set<String> values;

        public NumericalCategoricalInteraction(String num, String cat, Set<String> values) {
            this.num = num;
            this.cat = cat;
            this.values = values;
        }

        public String outName(String level) {
            return "interaction:" + num + ":" + cat + ":" + level;
        }

        @Override
        public void process(RawObservation data) {
            // x may be null, and is then written as null under the level's key.
            Double x = data.getAsDouble(num);
            String level = data.getAsString(cat);
            if (level == null) {
                level = "N/A";
            }
            // A level outside values writes nothing. For num "age", cat "c" and level "a", the age
            // value goes under "interaction:age:c:a".
            if (values.contains(level)) {
                data.put(outName(level), x);
            }
        }

        @Override
        public String toString() {
            return "NumNum(" + num + ", " + cat + " in " + Arrays.toString(values.toArray()) + ")";
        }
    }

    public static class CategoricalCategoricalInteraction implements Interaction {
        private static final long serialVersionUID = 1L;
        public final String column_1;
        public final String column_2;
        public final Set<StringPair> values;

        public CategoricalCategoricalInteraction(String column_1, String column_2, Set<StringPair> values) {
            this.column_1 = column_1;
            this.column_2 = column_2;
            this.values = values;
        }

        public String outName(StringPair p) {
            return outName(p.a, p.b);
        }

        public String outName(String a, String b) {
            return "interaction:" + column_1 + ":" + column_2 + ":" + a + ":" + b;
        }

        @Override
        public void process(RawObservation data) {
            String c1 = data.getAsString(column_1);
            String c2 = data.getAsString(column_2);
            // Each side is replaced by N/A on its own, so a pair such as (N/A, x) can still match.
            if (c1 == null) {
                c1 = "N/A";
            }
            if (c2 == null) {
                c2 = "N/A";
            }
            StringPair p = new StringPair(c1, c2);
            // The set lookup depends on StringPair comparing its two fields by value.
            if (values.contains(p)) {
                data.put(outName(p), 1.0);
            }
        }

        @Override
        public String toString() {
            return "NumNum([" + column_1 + ", " + column_2 + "] in " + Arrays.toString(values.toArray()) + ")";
        }

        /**
         * Serves as a value key in a hashed set. Both fields must be non-null for equals and
         * hashCode, which process ensures through the N/A substitution.
         */
        public static class StringPair implements Serializable {
            private static final long serialVersionUID = 1L;
            public final String a;
            public final String b;

            public StringPair(String a, String b) {
                this.a = a;
                this.b = b;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                StringPair that = (StringPair) o;
                return a.equals(that.a) && b.equals(that.b);
            }

            @Override
            public int hashCode() {
                // Order matters: (x, y) and (y, x) are different pairs for both equals and
                // hashCode.
                return 31 * a.hashCode() + b.hashCode();
            }

            @Override
            public String toString() {
                return "[" + a + ", " + b + "]";
            }
        }
    }
}

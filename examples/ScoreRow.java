/*
 * Library example: builds the pipeline that matches the type in a model folder's
 * dss_pipeline_meta.json, scores one row given as name=value arguments and prints the computed
 * columns.
 *
 * Usage: java -cp 'target/classes:target/lib/*' examples/ScoreRow.java <model folder> name=value...
 */
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.Result;
import com.daltetra.scoring.util.RawObservation;
import org.apache.commons.lang3.tuple.Pair;

import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;

public class ScoreRow {
    public static void main(String[] args) throws Exception {
        // args[0] is the model folder; every later argument is one name=value pair.
        URL folder = Path.of(args[0]).toAbsolutePath().toUri().toURL();
        Build.DssPipelineMeta meta = Build.pipelineMeta(folder);
        // The same builder the generated models use: numbers for numeric features, dates to seconds
        ObservationBuilder.RawBuilder builder = new ObservationBuilder.NormalizingCoercingBuilder(
                Build.coercion(folder), Build.normalization(folder, meta));
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps any further '=' in the value; an argument without '=' has no
            // second element and throws ArrayIndexOutOfBoundsException.
            String[] nameValue = args[i].split("=", 2);
            builder.with(nameValue[0], nameValue[1]);
        }
        RawObservation row = builder.build();
        // Any type not named below, not only non-probabilistic classification, falls to the
        // default branch.
        switch (meta.type) {
            case REGRESSION: print(Build.regressionPipeline(folder, meta), row); break;
            case BINARY_PROBABILISTIC: print(Build.binaryProbabilisticPipeline(folder, meta), row); break;
            case MULTICLASS_PROBABILISTIC: print(Build.multiclassProbabilisticPipeline(folder, meta), row); break;
            default: print(Build.nonProbabilisticClassificationPipeline(folder, meta), row);
        }
    }

    static <P, Y extends Result<P>> void print(Pipeline<P, Y> pipeline, RawObservation row) {
        // Preprocessing changes the row in place, so the computed columns get a copy of the input
        RawObservation input = row.copy();
        Try<Y> result = pipeline.getPredictionResults(row);
        if (result.isError()) {
            System.out.println("error: " + result.getMessage());
            return;
        }
        // The computed columns are read from the untouched copy and the result; an empty value
        // prints as null.
        for (Pair<String, Optional<Object>> column : pipeline.getComputedColumnsValues(input, result.get(), null)) {
            System.out.println(column.getKey() + " = " + column.getValue().orElse(null));
        }
    }
}

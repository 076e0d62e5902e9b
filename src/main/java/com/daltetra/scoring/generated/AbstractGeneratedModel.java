/*
 * Base for generated scoring models that load their coercion, normalization and pipeline from a
 * classpath folder named after the concrete class, then score observations. The base constructor
 * resolves that folder and builds coercion and normalization. Each subclass constructor runs
 * afterwards and builds its own pipeline from the same folder. scoreJsonStream turns
 * newline-delimited JSON into observations through observationBuilder, calls predict, and writes
 * one JSON Try per non-blank line. All built state is transient and final, so deserialization
 * swaps in a freshly constructed instance.
 */
package com.daltetra.scoring.generated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.daltetra.scoring.ClassificationModel;
import com.daltetra.scoring.ClassificationResult;
import com.daltetra.scoring.Model;
import com.daltetra.scoring.Observation;
import com.daltetra.scoring.RegressionModel;
import com.daltetra.scoring.RegressionResult;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationResult;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.Result;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

public abstract class AbstractGeneratedModel<T> implements Model<T>, Serializable {
	protected final transient Coercion coercion;
	protected final transient Normalization normalization;
	/**
	 * Resolved through the class loader; ClassLoader.getResource returns null when no such folder
	 * is on the classpath.
	 */
	protected final transient URL resources;

	public AbstractGeneratedModel() {
		// Model resources are stored in a "_<ClassName>/" folder next to the generated class
		final String path = getClass().getPackage().getName().replace('.', '/') + "/_" + getClass().getSimpleName() + "/";
		resources = getClass().getClassLoader().getResource(path);
		// An IOException here is rethrown unchecked, so a model whose resources cannot be read
		// cannot be constructed.
		try {
			coercion = Build.coercion(resources);
			normalization = Build.normalization(resources, Build.pipelineMeta(resources));
		} catch (IOException e) {
			throw new IllegalStateException("Could not initialize model", e);
		}
	}

	@Override
	public Observation.Builder observationBuilder() {
		// scoreJsonStream builds each observation through this builder before calling predict, so
		// input is coerced and normalized with the same settings the model loaded.
		return new ObservationBuilder.NormalizingCoercingBuilder(coercion, normalization);
	}

	/**
	 * Java serialization calls this after reading the object. Every model field is transient and
	 * final, so the copy that was read has none of them set. A new instance is therefore built
	 * with the runtime class's no-argument constructor, which reloads everything from resources.
	 * Constructor arguments such as a threshold are not carried over.
	 */
	protected Object readResolve() throws ObjectStreamException {
		try {
			return getClass().newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException("Error when de-serializing " + getClass().getCanonicalName(), e);
		}
	}

	/**
	 * Java runs the base constructor first, so resources is already set when this constructor
	 * builds the pipeline from it.
	 */
	public static class Regression extends AbstractGeneratedModel<RegressionResult> implements RegressionModel {
		protected final transient RegressionPipeline pipe;

		public Regression() {
			try {
				pipe = Build.regressionPipeline(resources);
			} catch (IOException e) {
				throw new IllegalStateException("Could not initialize model pipeline", e);
			}
		}

		@Override
		public Try<RegressionResult> predict(Observation o) {
			final Try<com.daltetra.scoring.pipelines.RegressionResult> res = pipe.getPredictionResults(RawObservation.cast(o));
			return res.isError()
					? Try.failure(res.getMessage())
					: Try.success(new Prediction.Regression(res.get()));
		}
	}

	/**
	 * The class count and the labels both come from the pipeline returned by getPipeline, which
	 * each subclass backs with its own field.
	 */
	public static abstract class Classification<Y extends Result<String>> extends AbstractGeneratedModel<ClassificationResult> implements ClassificationModel {
		protected abstract ClassificationPipeline<Y> getPipeline();

		@Override
		public int getNumClasses() {
			return getPipeline().getClasses().length;
		}

		@Override
		public Collection<String> getClassLabels() {
			return Arrays.asList(getPipeline().getClasses());
		}
	}

	public static class NPClassification extends Classification<NonProbabilisticClassificationResult> {
		protected final transient NonProbabilisticClassificationPipeline pipe;

		public NPClassification() {
			try {
				pipe = Build.nonProbabilisticClassificationPipeline(resources);
			} catch (IOException e) {
				throw new IllegalStateException("Could not initialize model pipeline", e);
			}
		}

		@Override
		protected NonProbabilisticClassificationPipeline getPipeline() {
			return pipe;
		}

		@Override
		public Try<ClassificationResult> predict(Observation o) {
			final Try<NonProbabilisticClassificationResult> res = pipe.getPredictionResults(RawObservation.cast(o));
			return res.isError()
					? Try.failure(res.getMessage())
					: Try.success(new Prediction.NPClassification(res.get()));
		}
	}

	/**
	 * Common type of both probabilistic models; scoreJsonStream tests for it to add a
	 * label-to-probability map to the output.
	 */
	static abstract class PClassification extends Classification<com.daltetra.scoring.pipelines.ClassificationResult> {}

	public static class BPClassification extends PClassification {
		protected final transient BinaryProbabilisticPipeline pipe;

		public BPClassification(Double threshold) {
			try {
				// The threshold is range-checked before the pipeline is built, so a bad value
				// fails construction with IllegalArgumentException rather than
				// IllegalStateException.
				pipe = Build.binaryProbabilisticPipeline(resources, checkThreshold(threshold));
			} catch (IOException e) {
				throw new IllegalStateException("Could not initialize model pipeline", e);
			}
		}

		private Double checkThreshold(Double threshold) {
			// Null passes unchecked. The bounds are inclusive, so 0.0 and 1.0 are accepted and 1.5
			// is rejected.
			if (threshold != null && (threshold < 0.0 || threshold > 1.0)) {
				throw new IllegalArgumentException("threshold must be between 0.0 and 1.0");
			}
			return threshold;
		}

		@Override
		protected BinaryProbabilisticPipeline getPipeline() {
			return pipe;
		}

		@Override
		public Try<ClassificationResult> predict(Observation o) {
			final Try<com.daltetra.scoring.pipelines.ClassificationResult> res = pipe.getPredictionResults(RawObservation.cast(o));
			return res.isError()
					? Try.failure(res.getMessage())
					: Try.success(new Prediction.PClassification(res.get()));
		}
	}

	public static class MPClassification extends PClassification {
		protected final transient MulticlassProbabilisticPipeline pipe;

		public MPClassification() {
			try {
				pipe = Build.multiclassProbabilisticPipeline(resources);
			} catch (IOException e) {
				throw new IllegalStateException("Could not initialize model pipeline", e);
			}
		}

		@Override
		protected MulticlassProbabilisticPipeline getPipeline() {
			return pipe;
		}

		@Override
		public Try<ClassificationResult> predict(Observation o) {
			final Try<com.daltetra.scoring.pipelines.ClassificationResult> res = pipe.getPredictionResults(RawObservation.cast(o));
			return res.isError()
					? Try.failure(res.getMessage())
					: Try.success(new Prediction.PClassification(res.get()));
		}
	}

	/**
	 * Reads the input until it ends. Each non-blank line must hold one JSON object and yields
	 * exactly one output line: either the serialized Try from predict or a failure Try carrying
	 * the exception message. Errors are handled per line, so a bad line does not stop the stream.
	 */
	public void scoreJsonStream(InputStream in, PrintStream out, PrintStream err) {
		final Gson gson = new GsonBuilder().create();
		final Scanner input = new Scanner(in);
		while (input.hasNextLine()) {
			final String line = input.nextLine();
			// Blank lines produce no output, so output lines match non-blank input lines one to
			// one.
			if (line.trim().isEmpty()) continue;
			String output;
			try {
				final JsonReader reader = new JsonReader(new StringReader(line));
				// Lenient parsing also accepts relaxed JSON, such as unquoted names or
				// single-quoted strings.
				reader.setLenient(true);
				reader.beginObject();
				Observation.Builder obsBuilder = observationBuilder();
				while (reader.hasNext()) {
					final String name = reader.nextName();
					switch (reader.peek()) {
						case NUMBER:
							// A JSON number becomes a double only when coercion returns
							// Boolean.TRUE for that field; false or null keeps the raw text, so
							// {"zip": 75001} stays "75001" unless zip is numeric.
							if (coercion.isNumeric(name) == Boolean.TRUE) obsBuilder.with(name, reader.nextDouble());
							else obsBuilder.with(name, reader.nextString());
							break;
						case STRING:
							obsBuilder.with(name, reader.nextString());
							break;
						case BOOLEAN:
							// Booleans become the strings "true" or "false".
							obsBuilder.with(name, Boolean.toString(reader.nextBoolean()));
							break;
						case NULL:
							// Null is recorded as a missing string value, then consumed so the
							// reader moves past it.
							obsBuilder.with(name, (String)null);
							reader.nextNull();
							break;
						default:
							// Nested arrays and objects are skipped and never reach the
							// observation.
							reader.skipValue();
					}
				}
				reader.endObject();
				final Try<? extends T> result = predict(obsBuilder.build());
				// Successful probabilistic results are rewrapped so the JSON shows probabilities
				// keyed by class label instead of a bare array. The cast holds because both
				// probabilistic predict methods return Prediction.PClassification.
				if (this instanceof PClassification && result.isSuccess()) {
					output = gson.toJson(Try.success(new Prediction.PClassificationWithMap(
							(Prediction.PClassification)result.get(),
                            ((PClassification)this).getPipeline().getClasses())
					));
				}
				else {
					output = gson.toJson(result);
				}
			} catch (Exception e) {
				// Parse, build and predict exceptions all end here; the stack trace goes to err
				// only when err is not null.
				output = gson.toJson(Try.failure(e.getMessage()));
				if (err != null) e.printStackTrace(err);
			}
			out.println(output);
		}
	}
}

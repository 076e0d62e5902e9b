/*
 * Turns JSON resource files found under a base URL into preprocessing Processor instances, with
 * one builder subclass per processor kind. Each buildFrom resolves a fixed file name against the
 * base URL and parses it with parseURL into a small data class shaped like that file. It then
 * reshapes those fields into arrays, sets or lists for the processor's constructor. Failure to
 * load is reported as IOException, and InteractionBuilder combines three files, failing only when
 * none yields an interaction. The static block registers a deserializer so the feature selection
 * params are parsed into the type their method names.
 */
package com.daltetra.scoring.builders;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.daltetra.scoring.pipelines.Binarizer;
import com.daltetra.scoring.pipelines.CategoricalEncoder;
import com.daltetra.scoring.pipelines.CountVectorizer;
import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder;
import com.daltetra.scoring.pipelines.DerivativesGenerator;
import com.daltetra.scoring.pipelines.DropRow;
import com.daltetra.scoring.pipelines.Dummifier;
import com.daltetra.scoring.pipelines.FeatureSelection;
import com.daltetra.scoring.pipelines.Flagger;
import com.daltetra.scoring.pipelines.HashingVectorizer;
import com.daltetra.scoring.pipelines.ImputeWithValue;
import com.daltetra.scoring.pipelines.Interactions;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.RawCategoricalEncoder;
import com.daltetra.scoring.pipelines.Rescaler;
import com.daltetra.scoring.pipelines.TfidfVectorizer;
import com.daltetra.scoring.pipelines.Tokenizer;
import com.daltetra.scoring.pipelines.UnfoldVectors;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import static com.daltetra.scoring.builders.BuildUtils.parseURL;
import static com.daltetra.scoring.builders.BuildUtils.registerAdapter;

abstract class ProcessorBuilder<T extends Processor> {
	final static Logger logger = Logger.getLogger("dku.scoring");
	/**
	 * Each implementation resolves its file with new URL(resources, name), so resources should be
	 * a directory URL ending in a slash; without the slash, standard URL resolution replaces the
	 * last path segment instead of appending to it.
	 */
	abstract T buildFrom(URL resources) throws IOException;

	static class DummifierBuilder  extends ProcessorBuilder<Dummifier> {
		private static class DummyData {
			static class DummyDetails {
				public boolean with_others;
				public List<String> levels;
			}
			Map<String, DummyDetails> details;
		}

		@Override
		public Dummifier buildFrom(URL resources) throws IOException {
			DummyData dumData = parseURL(new URL(resources, "dummies.json"), DummyData.class);

			// The three collections stay aligned because one pass over details fills each at the
			// same index i. Each column's level list becomes a set, so duplicate levels collapse.
			String[] dummified = new String[dumData.details.size()];
			List<Set<String>> levels = new ArrayList<>();
			boolean[] withOthers = new boolean[dumData.details.size()];

			int i = 0;
			for (Map.Entry<String, DummyData.DummyDetails> e : dumData.details.entrySet()) {
				dummified[i] = e.getKey();
				levels.add(new HashSet<>(e.getValue().levels));
				withOthers[i] = e.getValue().with_others;
				i++;
			}
			return new Dummifier(dummified, levels, withOthers);
		}
	}

	static class UnfoldVectorsBuilder  extends ProcessorBuilder<UnfoldVectors> {
		private static class UnfoldVectorsData {
			Map<String, Integer> vector_lengths;
		}

		@Override
		UnfoldVectors buildFrom(URL resources) throws IOException {
			UnfoldVectorsData unfoldData = parseURL(new URL(resources, "vectors-unfold.json"), UnfoldVectorsData.class);

			// Column names and their vector lengths are split into two parallel arrays filled in
			// the same pass, so index i refers to the same column in both.
			String[] columns = new String[unfoldData.vector_lengths.size()];
			int[] vectorLengths = new int[unfoldData.vector_lengths.size()];
			int i = 0;
			for (Map.Entry<String, Integer> uc : unfoldData.vector_lengths.entrySet()) {
				columns[i] = uc.getKey();
				vectorLengths[i] = uc.getValue();
				i++;
			}
			return new UnfoldVectors(columns, vectorLengths);
		}

	}

	static class ImputeBuilder extends ProcessorBuilder<ImputeWithValue> {
		public static class ImputeData {
			public String[] cat_columns;
			public String[] num_columns;
			public String[] cat_values;
			public Double[] num_values;
		}

		@Override
		public ImputeWithValue buildFrom(URL resources) throws IOException {
			ImputeData imputeData = parseURL(new URL(resources, "imputed.json"), ImputeData.class);

			Map<String, Object> mapping = new HashMap<>();
			// cat_values and num_values pair with the column at the same index. A column listed in
			// both arrays ends up with its numeric value, because the numeric loop runs second and
			// put replaces the earlier entry.
			for (int i = 0; i < imputeData.cat_columns.length; i++) {
				mapping.put(imputeData.cat_columns[i], imputeData.cat_values[i]);
			}
			for (int i = 0; i < imputeData.num_columns.length; i++) {
				mapping.put(imputeData.num_columns[i], imputeData.num_values[i]);
			}
			return new ImputeWithValue(mapping, false);
		}
	}

	static class RescalerBuilder  extends ProcessorBuilder<Rescaler> {
		public static class RescalerData {
			String[] columns;
			double[] shifts;
			double[] inv_scales;
		}

		@Override
		Rescaler buildFrom(URL resources) throws IOException {
			RescalerData rescalerData = parseURL(new URL(resources, "rescalers.json"), RescalerData.class);
			// The three arrays pass through unchanged and are parallel by index: row i of shifts
			// and inv_scales belongs to columns[i].
			return new Rescaler(rescalerData.columns, rescalerData.shifts, rescalerData.inv_scales);
		}
	}

	static class FlaggerBuilder extends ProcessorBuilder<Flagger> {
		static class FlaggerData {
			String[] columns;
			String[] output_names;
		}

		@Override
		Flagger buildFrom(URL resources) throws IOException {
			FlaggerData data = parseURL(new URL(resources, "flagged.json"), FlaggerData.class);
			return new Flagger(data.columns, data.output_names);
		}
	}

	static class BinarizerBuilder extends ProcessorBuilder<Binarizer> {
		static class BinarizerData {
			String[] columns;
			String[] output_name;
			double[] thresholds;
		}

		@Override
		Binarizer buildFrom(URL resources) throws IOException {
			BinarizerData data = parseURL(new URL(resources, "binarized.json"), BinarizerData.class);
			return new Binarizer(data.columns, data.output_name, data.thresholds);
		}
	}

	/**
	 * Shared by the count and TF-IDF builders; every array is indexed per entry of column, and
	 * origin selects how tokenizers are built.
	 */
	static class CountVectorizerData {
		String[] column;
		String[][] vocabulary;
		String[][] stop_words;
		int[] min_n_grams;
		int[] max_n_grams;
		String origin;
	}

	static class CountVectorizerBuilder  extends ProcessorBuilder<CountVectorizer> {

		@Override
		CountVectorizer buildFrom(URL resources) throws IOException {
			CountVectorizerData data = parseURL(new URL(resources, "word_counts.json"),
					CountVectorizerData.class);
			int size = data.column.length;
			Tokenizer[] tokenizers = new Tokenizer[size];
			// Calling equals on data.origin throws NullPointerException when the file has no
			// origin; the hashing builder compares with the constant first instead.
			if (data.origin.equals("SCIKIT")) {
				for (int i = 0; i < data.column.length; i++) {
					// Token pattern of two or more word characters, Unicode-aware through (?U).
					// Per-column arrays share the index of column.
					tokenizers[i] = new Tokenizer(Tokenizer.WORD_TOKEN_EXPRESSION, data.stop_words[i], data.min_n_grams[i],
							data.max_n_grams[i], true);
				}
			} else {
				// Unchecked, so a caller that catches only IOException lets this propagate instead
				// of skipping the stage.
				throw new UnsupportedOperationException("Origin " + data.origin + " not supported for count vectorization.");
			}
			return new CountVectorizer(data.column, tokenizers, data.vocabulary);
		}

	}

	/**
	 * Adds per-column norm, output names and idf weights to the count fields, so one tfidf.json
	 * supplies both the tokenizer settings and the weighting.
	 */
	static class TfidfVectorizerData extends CountVectorizerData {
		TfidfVectorizer.Normalization[] norm;
		String[][] output_names;
		double[][] idf;
	}

	static class TfidfVectorizerBuilder  extends ProcessorBuilder<TfidfVectorizer> {

		@Override
		TfidfVectorizer buildFrom(URL resources) throws IOException {
			TfidfVectorizerData data = parseURL(new URL(resources, "tfidf.json"), TfidfVectorizerData.class);
			int size = data.column.length;
			Tokenizer[] tokenizers = new Tokenizer[size];
			if (data.origin.equals("SCIKIT")) {
				for (int i = 0; i < data.column.length; i++) {
					// Same tokenizer construction as the count vectorizer, indexed by column.
					tokenizers[i] = new Tokenizer(Tokenizer.WORD_TOKEN_EXPRESSION, data.stop_words[i], data.min_n_grams[i],
							data.max_n_grams[i], true);
				}
			} else {
				throw new UnsupportedOperationException("Origin " + data.origin + " not supported for count vectorization.");
			}
			return new TfidfVectorizer(data.column, tokenizers, data.vocabulary, data.idf, data.norm, data.output_names);
		}

	}

	static class HashingVectorizerData {
		String[] columns;
		int[] num_features;
		String origin;
		String[][] stop_words;
	}

	static class HashingVectorizerBuilder  extends ProcessorBuilder<HashingVectorizer> {

		@Override
		HashingVectorizer buildFrom(URL resources) throws IOException {
			HashingVectorizerData data = parseURL(new URL(resources, "hashed.json"), HashingVectorizerData.class);
			int size = data.columns.length;
			Tokenizer[] tokenizers = new Tokenizer[size];
			// Putting the constant first means a missing origin reaches the exception branch
			// rather than a NullPointerException.
			if ("MLLIB".equals(data.origin)) {
				for (int i = 0; i < size; i++) {
					// Hashing tokenizers use unigrams only (min and max n-gram both 1) and pass
					// false as the last argument, where the SCIKIT paths pass true.
					tokenizers[i] = new Tokenizer("(?u)\\b\\w\\w+\\b", data.stop_words[i], 1, 1, false);
				}
			} else {
				throw new UnsupportedOperationException("Origin " + data.origin + " not supported for hashing vectorization.");
			}

			// The method is fixed to MLLIB, matching the only origin accepted above.
			return new HashingVectorizer(data.columns, HashingVectorizer.Method.MLLIB, tokenizers, data.num_features);
		}

	}

	static class CategoricalEncodingData {
		String[] columns;
		String[][] levels;
		double[][][] encodings;
		double[][] defaults;
		String[][] outputNames;
	}
	static class CategoricalEncodingBuilder extends ProcessorBuilder<CategoricalEncoder> {
		@Override
		CategoricalEncoder buildFrom(URL resources) throws IOException {
			CategoricalEncodingData data = parseURL(new URL(resources, "impact_coded.json"), CategoricalEncodingData.class);
			return new CategoricalEncoder(data.columns, data.levels, data.outputNames, data.encodings, data.defaults);
		}
	}

	static class RawCategoricalEncodingBuilder extends ProcessorBuilder<RawCategoricalEncoder> {
		/**
		 * A concrete subclass gives the parser a non-generic class token for a column-to-levels
		 * map, since a Class object cannot carry HashMap's type arguments.
		 */
		static class CategoryLevelsData extends HashMap<String, List<String>>{};

		@Override
		RawCategoricalEncoder buildFrom(URL resources) throws IOException {
			Map<String, List<String>> categoryLevels = parseURL(new URL(resources, "category_levels.json"), CategoryLevelsData.class);
			// Column order comes from the parsed map's key set, and the same map is passed as the
			// per-column level lookup.
			return new RawCategoricalEncoder(categoryLevels.keySet().toArray(String[]::new), categoryLevels, RawCategoricalEncoder.RAW_CATEGORICAL_MISSING_CATEGORY);
		}
	}

	public static class DatetimeCyclicalEncodingData{
		public Map<String, Set<DatetimeCyclicalEncoder.Period>> mapping;
	}
	static class DatetimeCyclicalEncodingBuilder extends ProcessorBuilder<DatetimeCyclicalEncoder> {
		@Override
		DatetimeCyclicalEncoder buildFrom(URL resources) throws IOException {
			DatetimeCyclicalEncodingData data = parseURL(new URL(resources, "datetime_cyclical.json"), DatetimeCyclicalEncodingData.class);
			return new DatetimeCyclicalEncoder(data.mapping);
		}
	}


	static class OnlyColumnsData {
		String[] columns;
	}

	static class DerivativesBuilder extends ProcessorBuilder<DerivativesGenerator> {
		@Override
		DerivativesGenerator buildFrom(URL resources) throws IOException {
			OnlyColumnsData data = parseURL(new URL(resources, "derivatives.json"), OnlyColumnsData.class);
			return new DerivativesGenerator(data.columns);
		}
	}

	static class DerivativesRescalerBuilder extends ProcessorBuilder<Rescaler> {
		@Override
		Rescaler buildFrom(URL resources) throws IOException {
			// Reads derivatives.json and rescalers.json together, keeping only rescaler rows whose
			// column is the log, sqrt or square name derived from a derivatives column. For
			// example, derivatives column x yields three names; if rescalers.json lists x and
			// those three, only the three rows survive, with their shifts and inverse scales.
			OnlyColumnsData cols = parseURL(new URL(resources, "derivatives.json"), OnlyColumnsData.class);
			Set<String> toKeep = new HashSet<>();
			for (String c : cols.columns) {
				toKeep.add(DerivativesGenerator.logName(c));
				toKeep.add(DerivativesGenerator.sqrtName(c));
				toKeep.add(DerivativesGenerator.squareName(c));
			}
			RescalerBuilder.RescalerData data = parseURL(new URL(resources, "rescalers.json"), RescalerBuilder.RescalerData.class);
			List<String> columns = new ArrayList<>();
			List<Double> shifts = new ArrayList<>();
			List<Double> invScales = new ArrayList<>();

			// Rows keep their rescalers.json order, and the three lists grow together so index i
			// still matches across them.
			for (int i = 0; i < data.columns.length; i++) {
				String col = data.columns[i];
				if (toKeep.contains(col)) {
					columns.add(col);
					shifts.add(data.shifts[i]);
					invScales.add(data.inv_scales[i]);
				}
			}
			return new Rescaler(columns, shifts, invScales);
		}
	}

	static class DropRowBuilder extends ProcessorBuilder<DropRow> {
		@Override
		DropRow buildFrom(URL resources) throws IOException {
			OnlyColumnsData data = parseURL(new URL(resources, "drop_rows.json"), OnlyColumnsData.class);
			return new DropRow(data.columns);
		}
	}

	static class NumNumData {
		public String[] column_1;
		public String[] column_2;
		public Boolean[] rescale;
		public Double[] shift;
		public Double[] inv_scale;
	}

	static class NumCatData {
		public String[] num;
		public String[] cat;
		public List<String>[] values;
	}

	static class CatCatData {
		public String[] column_1;
		public String[] column_2;
		public List<String[]>[] values;
	}

	static class InteractionBuilder extends ProcessorBuilder<Interactions> {
		@Override
		Interactions buildFrom(URL resources) throws IOException {
			List<Interactions.Interaction> interactions = new ArrayList<>();
			try {
				// Each of the three files is optional: an IOException while parsing one skips only
				// that kind, and interactions already added are kept. For example, if only
				// num_cat.json parses, the result holds just numerical-categorical interactions.
				NumNumData num_num = parseURL(new URL(resources, "num_num.json"), NumNumData.class);
				for (int i = 0; i < num_num.column_1.length; i++) {
					// rescale[i] is unboxed, so a null entry throws NullPointerException, which
					// these catch blocks do not handle.
					interactions.add(new Interactions.NumericalNumericalInteraction(num_num.column_1[i], num_num.column_2[i],
							num_num.rescale[i].booleanValue(), num_num.shift[i], num_num.inv_scale[i]));
				}
			} catch (IOException e) {}

			try {
				NumCatData num_cat = parseURL(new URL(resources, "num_cat.json"), NumCatData.class);
				for (int i = 0; i < num_cat.cat.length; i++) {
					interactions.add(new Interactions.NumericalCategoricalInteraction(num_cat.num[i], num_cat.cat[i], new HashSet<String>(num_cat.values[i])));
				}
			} catch (IOException e) {}

			try {
				CatCatData cat_cat = parseURL(new URL(resources, "cat_cat.json"), CatCatData.class);
				for (int i = 0; i < cat_cat.column_1.length; i++) {
					Set<Interactions.CategoricalCategoricalInteraction.StringPair> sps = new HashSet<>();
					// Each values entry is a list of string arrays; ab[0] and ab[1] form one
					// StringPair, and any element past index 1 is ignored.
					for (String[] ab : cat_cat.values[i]) {
						logger.info("ab " + Arrays.toString(ab));
						sps.add(new Interactions.CategoricalCategoricalInteraction.StringPair(ab[0], ab[1]));
					}
					interactions.add(new Interactions.CategoricalCategoricalInteraction(cat_cat.column_1[i], cat_cat.column_2[i],
							sps));
				}
			} catch (IOException e) {}

			// Also reached when every file parses but lists no entries; the empty IOException is
			// the same failure signal the other builders give.
			if (interactions.isEmpty()) {
				throw new IOException();
			}
			return new Interactions(interactions);
		}
	}

	/**
	 * Constant names must match the method string in feature_selection.json, because the
	 * deserializer maps that string with valueOf.
	 */
	enum SelectionMethod {
		DROP,
		PCA,
	}

	static class SelectionParams {
		SelectionMethod method;
		Object selection_params;
	}

	static class PCAData {
		double[] explained_variance;
		double[] means;
		double[][] rot;
		boolean sparse;
		String[] input_names;
	}

	static class SelectionBuilder extends ProcessorBuilder<Processor> {
		@Override
		Processor buildFrom(URL resources) throws IOException {
			SelectionParams par = parseURL(new URL(resources, "feature_selection.json"), SelectionParams.class);
			switch (par.method) {
			case DROP: return new FeatureSelection.Drop();
			case PCA:
				// The cast holds because the registered deserializer stores a PCAData for PCA; the
				// plain Object it stores for DROP is never cast.
				PCAData dat = (PCAData)par.selection_params;
				return new FeatureSelection.PCA(dat.sparse, dat.rot, dat.explained_variance, dat.means, dat.input_names);
			default:
				throw new IllegalArgumentException("Method " + par.method + " unknown for feature selection.");
			}
		}
	}

	static {
		// Runs when ProcessorBuilder is initialized, which happens before any nested builder
		// instance exists. An Object field gives the parser no target type, so this deserializer
		// reads method first and parses selection_params as PCAData only for PCA.
		registerAdapter(SelectionParams.class, new JsonDeserializer<SelectionParams>() {
			@Override
			public SelectionParams deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				JsonObject jsonObj = json.getAsJsonObject();
				// valueOf throws IllegalArgumentException for an unknown name, and a missing
				// method key makes get return null, so getAsString throws NullPointerException.
				SelectionMethod method = SelectionMethod.valueOf(jsonObj.get("method").getAsString());
				Object selectionParams = null;

				switch (method) {
				// DROP needs no parameters, so any selection_params in the file is ignored and a
				// placeholder object is stored.
				case DROP: selectionParams = new Object(); break;
				case PCA: selectionParams = context.deserialize(jsonObj.get("selection_params"), PCAData.class); break;
				default:
					break;
				}
				SelectionParams par = new SelectionParams();
				par.method = method;
				par.selection_params = selectionParams;
				return par;
			}
		});
	}

}

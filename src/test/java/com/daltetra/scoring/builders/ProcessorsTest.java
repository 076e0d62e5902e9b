/*
 * Tests each preprocessing stage by writing only that stage's JSON file into a fresh folder. It
 * builds the preprocessing pipeline from the folder's meta and compares the output vector with
 * values worked by hand. The meta's columns list fixes which features the vector holds and in what
 * order. Failures come back as an error Try whose message is checked. The quantizer test instead
 * runs the stage directly and reads the error left on the observation.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.ModelFolder;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.Quantizer;
import com.daltetra.scoring.util.RawObservation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static com.daltetra.scoring.ModelFolder.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each preprocessing stage imported from its own file, checked on the vector the stages give. */
class ProcessorsTest {
	@TempDir
	Path dir;
	/**
	 * Numbers the folders p0, p1 and so on, so that one test can build several folders in its
	 * temporary directory.
	 */
	int count;

	ModelFolder stages(String columns) {
		return new ModelFolder(dir.resolve("p" + count++)).json("dss_pipeline_meta.json", "{'columns':" + columns + "}");
	}

	static Try<Vector> process(ModelFolder folder, Object... row) throws IOException {
		// The meta is read from the same folder, so its columns list decides the vector the
		// pipeline produces.
		return Build.preprocessingPipeline(folder.url(), Build.pipelineMeta(folder.url())).process(row(row));
	}

	static double[] vector(ModelFolder folder, Object... row) throws IOException {
		// Unwraps the vector into a double array in the order of the meta's columns.
		return process(folder, row).get().toArray();
	}

	@Test
	void numericStages() throws Exception {
		// d is a derivative source: log adds 1e-8 before taking the logarithm, sqrt is used as is,
		// and d^2 is then rescaled like any other column.
		ModelFolder folder = stages("['a','a_bin','f:flag','NUM_DERIVATIVE:log(d)','NUM_DERIVATIVE:sqrt(d)','NUM_DERIVATIVE:d^2']")
				.json("drop_rows.json", "{'columns':['d']}")
				.json("imputed.json", "{'num_columns':['a'],'num_values':[3],'cat_columns':[],'cat_values':[]}")
				.json("binarized.json", "{'columns':['a'],'output_name':['a_bin'],'thresholds':[2.5]}")
				.json("flagged.json", "{'columns':['f'],'output_names':['f:flag']}")
				.json("rescalers.json", "{'columns':['a','NUM_DERIVATIVE:d^2'],'shifts':[1,6],'inv_scales':[2,0.1]}")
				.json("derivatives.json", "{'columns':['d']}");
		// a is imputed with 3, binarized above 2.5, then rescaled to (3 - 1) * 2; d^2 is rescaled to (16 - 6) * 0.1
		assertArrayEquals(new double[] {4, 1, 1, Math.log(4 + 1e-8), 2, 1}, vector(folder, "a", null, "f", "x", "d", 4.0), 1e-12);
		// a is given as 2, so it is not imputed: (2 - 1) * 2 = 2, and 2 is not above 2.5, so the
		// bin is 0; a null f gives flag 0; d = 1 gives sqrt 1 and (1 - 6) * 0.1 = -0.5.
		assertArrayEquals(new double[] {2, 0, 0, Math.log(1 + 1e-8), 1, -0.5}, vector(folder, "a", 2.0, "f", null, "d", 1.0), 1e-12);
		// Without d, drop_rows.json drops the row, which is reported as an error message instead
		// of a vector.
		assertEquals("Failed to preprocess data: Row was dropped due to missing value for d", process(folder, "a", 2.0, "f", "x").getMessage());
	}

	@Test
	void categoricalStages() throws Exception {
		// with_others is true, so a value outside the levels goes to __Others__ and a null goes to
		// N/A, as the rows below show.
		ModelFolder folder = stages("['dummy:c:x','dummy:c:__Others__','dummy:c:N/A','color','impact:k:0','impact:k:1']")
				.json("dummies.json", "{'details':{'c':{'with_others':true,'levels':['x']}}}")
				.json("category_levels.json", "{'color':['red','green']}")
				.json("impact_coded.json", "{'columns':['k'],'levels':[['p','q']],'encodings':[[[0.1,0.2],[0.3,0.4]]],'defaults':[[0.5,0.6]],"
						+ "'outputNames':[['impact:k:0','impact:k:1']]}");
		// c = x sets its own dummy, green has code 1 in category_levels, and q picks the second
		// encoding row, 0.3 and 0.4.
		assertArrayEquals(new double[] {1, 0, 0, 1, 0.3, 0.4}, vector(folder, "c", "x", "color", "green", "k", "q"));
		// a missing color gets the code after the levels, an unseen one -1
		assertArrayEquals(new double[] {0, 1, 0, 2, 0.5, 0.6}, vector(folder, "c", "y", "color", null, "k", "z"));
		// A null k falls back to the defaults 0.5 and 0.6, like the unseen z above.
		assertArrayEquals(new double[] {0, 0, 1, -1, 0.5, 0.6}, vector(folder, "c", null, "color", "blue", "k", null));
	}

	@Test
	void textStages() throws Exception {
		// Text is lower-cased and the stop word the is removed before pairs are formed. So "Hello
		// the world hello" counts hello 2, world 1 and "hello world" 1, with word n-grams of
		// length 1 to 2.
		ModelFolder folder = stages("['countvec:t:hello','countvec:t:world','countvec:t:hello world','tfidf:u:hello','tfidf:u:world','hashvect:h:1','hashvect:h:2']")
				.json("word_counts.json", "{'column':['t'],'vocabulary':[['hello','world','hello world']],'stop_words':[['the']],"
						+ "'min_n_grams':[1],'max_n_grams':[2],'origin':'SCIKIT'}")
				.json("tfidf.json", "{'column':['u'],'vocabulary':[['hello','world']],'stop_words':[[]],'min_n_grams':[1],'max_n_grams':[1],"
						+ "'origin':'SCIKIT','norm':['L2'],'output_names':[['tfidf:u:hello','tfidf:u:world']],'idf':[[1.5,4]]}")
				.json("hashed.json", "{'columns':['h'],'num_features':[4],'origin':'MLLIB','stop_words':[[]]}");
		// tfidf: 2 * 1.5 and 1 * 4 divided by their L2 norm 5; hashing modulo 4: "ab".hashCode() = 3105,
		// "ac".hashCode() = 3106, and "hello" and "world" share the bucket of "ac"
		assertArrayEquals(new double[] {2, 1, 1, 0.6, 0.8, 2, 3},
				vector(folder, "t", "Hello the world hello", "u", "hello world hello", "h", "ab ac ab hello world"), 1e-12);
		// über is a word of its own, so hello and world make no pair
		assertArrayEquals(new double[] {1, 1, 0, 0.6, 0.8, 2, 3},
				vector(folder, "t", "Hello \u00fcber world", "u", "hello world hello", "h", "ab ac ab hello world"), 1e-12);
	}

	@Test
	void quantizerReportsAMissingValue() {
		// The Quantizer is built directly, with column x and bounds 1 and 3; a null cannot be
		// placed in a bin, so process records the error on the observation.
		RawObservation o = row("x", null);
		new Quantizer(new String[] {"x"}, new double[][] {{1, 3}}).process(o);
		assertEquals("Failed to quantize x due to missing value", o.getErrorMessage());
	}

	@Test
	void datetimeCyclicalAndVectorStages() throws Exception {
		// The cyclical stage reads seconds counted from the 1900 origin, so the test value adds
		// EPOCH_SHIFT to the Unix seconds.
		ModelFolder folder = stages("['datetime_cyclical:when:hour:sin','datetime_cyclical:when:hour:cos','datetime_cyclical:when:day:sin',"
				+ "'datetime_cyclical:when:day:cos','unfold:v:0','unfold:v:1']")
				.json("datetime_cyclical.json", "{'mapping':{'when':['HOUR','DAY']}}")
				.json("vectors-unfold.json", "{'vector_lengths':{'v':2}}");
		// 2020-01-01T06:15:00Z: a quarter of the hour, 22500 of the 86400 seconds of the day
		double when = Normalization.EPOCH_SHIFT + 1577836800 + 22500;
		// The day phase is 2π times the elapsed fraction of the day; a quarter of an hour is phase
		// π/2, which gives hour sin 1 and cos 0.
		double day = 2 * Math.PI * 22500 / 86400;
		// v is given as array text and unfolded into its two components, 1.5 and 2.
		assertArrayEquals(new double[] {1, 0, Math.sin(day), Math.cos(day), 1.5, 2},
				vector(folder, "when", when, "v", "[1.5, 2]"), 1e-12);
		// An array that is too short and one that is too long fail with different messages; the
		// expected length 2 comes from vector_lengths.
		assertEquals("Failed to preprocess data: Size mismatch for vector column 'v': expected 2, found: 1",
				process(folder, "when", when, "v", "[1]").getMessage());
		assertEquals("Failed to preprocess data: Size mismatch for vector column 'v': a row exceeds the expected 2",
				process(folder, "when", when, "v", "[1, 2, 3]").getMessage());
	}

	@Test
	void interactionStages() throws Exception {
		// num_num multiplies a by b and then rescales the product. num_cat passes a only when c is
		// x, and cat_cat gives 1 only for the pair c = x, e = y.
		ModelFolder folder = stages("['interaction:a:b','interaction:a:c:x','interaction:c:e:x:y']")
				.json("num_num.json", "{'column_1':['a'],'column_2':['b'],'rescale':[true],'shift':[1],'inv_scale':[0.5]}")
				.json("num_cat.json", "{'num':['a'],'cat':['c'],'values':[['x']]}")
				.json("cat_cat.json", "{'column_1':['c'],'column_2':['e'],'values':[[['x','y']]]}");
		// (2 * 3 - 1) * 0.5, a for c = x, 1 for the pair (x, y)
		assertArrayEquals(new double[] {2.5, 2, 1}, vector(folder, "a", 2.0, "b", 3.0, "c", "x", "e", "y"));
		// A null b makes the product 0. c = z matches no listed value, so both categorical
		// interactions are 0 as well.
		assertArrayEquals(new double[] {0, 0, 0}, vector(folder, "a", 2.0, "b", null, "c", "z", "e", "y"));
	}

	@Test
	void featureSelectionStages() throws Exception {
		// DROP keeps only the columns named in the meta, so b does not appear.
		assertArrayEquals(new double[] {4}, vector(stages("['a']").json("feature_selection.json", "{'method':'DROP'}"), "a", 4.0, "b", 5.0));
		// PCA centres a and b by their means and projects them onto the rotation column. It then
		// divides by the square root of the explained variance.
		ModelFolder pca = stages("['principal_component:0']").json("feature_selection.json", "{'method':'PCA','selection_params':"
				+ "{'explained_variance':[4],'means':[1,1],'rot':[[0.6],[0.8]],'sparse':false,'input_names':['a','b']}}");
		// ((4 - 1) * 0.6 + (5 - 1) * 0.8) / sqrt(4)
		assertArrayEquals(new double[] {2.5}, vector(pca, "a", 4.0, "b", 5.0), 1e-12);
	}
}

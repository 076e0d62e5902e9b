/*
 * Tests that Build reads a model folder into working pipelines. The cases are preprocessing stages
 * feeding a linear regression, prediction intervals from a second model, the coercing and
 * normalizing observation builder, and partitioned models chosen by a column value. Each test
 * writes its folder in the JUnit temporary directory and builds the pipeline from that folder's
 * URL. It then scores rows and compares the results with numbers worked out by hand.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.ModelFolder;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.RegressionResult;
import com.daltetra.scoring.util.RawObservation;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static com.daltetra.scoring.ModelFolder.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildTest {
	@TempDir
	Path dir;

	/** num is imputed with 2 then rescaled as (x - 1) * 0.5; cat is dummified over A and B. */
	static ModelFolder linearFolder(Path dir) {
		// The columns list fixes the coefficient order: num gets 2, dummy:cat:A gets 3 and
		// dummy:cat:B gets -1, after the intercept 1.
		return ModelFolder.of(dir, "{'type':'REGRESSION','algorithm_name':'LINEAR','columns':['num','dummy:cat:A','dummy:cat:B']}",
						"{'intercept':1,'coefficients':[2,3,-1]}")
				.json("imputed.json", "{'num_columns':['num'],'num_values':[2.0],'cat_columns':[],'cat_values':[]}")
				.json("rescalers.json", "{'columns':['num'],'shifts':[1],'inv_scales':[0.5]}")
				.json("dummies.json", "{'details':{'cat':{'with_others':false,'levels':['A','B']}}}");
	}

	@Test
	void linearRegressionWithImputedRescaledAndDummifiedFeatures() throws Exception {
		RegressionPipeline pipe = Build.regressionPipeline(linearFolder(dir).url());
		// (5 - 1) * 0.5 = 2 gives 1 + 2 * 2 + 3; the missing num becomes (2 - 1) * 0.5 = 0.5, giving 1 + 2 * 0.5 - 1
		assertEquals(8.0, pipe.getPredictionResults(row("num", 5.0, "cat", "A")).get().getPrediction(), 1e-12);
		// Null stands for a missing num, so imputation must run before rescaling; cat B switches
		// on the -1 coefficient.
		assertEquals(1.0, pipe.getPredictionResults(row("num", null, "cat", "B")).get().getPrediction(), 1e-12);
	}

	@Test
	void predictionIntervals() throws Exception {
		// the residual model gives 0.5 + the rescaled num, and q = 2
		RegressionPipeline pipe = Build.regressionPipeline(linearFolder(dir).json("prediction_intervals_params.json", "{'q':2,'algorithm_name':'LINEAR'}")
				.gz("dss_prediction_intervals_model.gz", "{'intercept':0.5,'coefficients':[1,0,0]}").url());
		// The interval is the prediction minus and plus q times the second model's output: 0.5 +
		// rescaled num 2 = 2.5, times q = 2 gives 5, hence 3 and 13.
		RegressionResult result = pipe.getPredictionResults(row("num", 5.0, "cat", "A")).get();
		assertEquals(8.0, result.getPrediction(), 1e-12);
		assertEquals(3.0, result.interval.lower, 1e-12);
		assertEquals(13.0, result.interval.upper, 1e-12);
		// The computed columns take every value from the result, so an empty row is enough here;
		// null is passed as the last argument.
		assertEquals(List.of(Pair.of("prediction", Optional.of(8.0)), Pair.of("prediction_interval_lower", Optional.of(3.0)),
				Pair.of("prediction_interval_upper", Optional.of(13.0))), pipe.getComputedColumnsValues(row(), result, null));
	}

	@Test
	void observationBuilderCoercesAndNormalizes() throws Exception {
		// The meta lists no columns, so only the observation builder is tested. The per-feature
		// roles and types and the split schema tell it which inputs are numeric and which are
		// dates.
		ModelFolder folder = ModelFolder.of(dir, "{'type':'REGRESSION','algorithm_name':'LINEAR','columns':[]}", "{}")
				.json("rpreprocessing_params.json", "{'per_feature':{"
						+ "'num':{'role':'INPUT','type':'NUMERIC'},'bad':{'role':'INPUT','type':'NUMERIC'},"
						+ "'cat':{'role':'INPUT','type':'CATEGORY'},'when':{'role':'INPUT','type':'NUMERIC'},"
						+ "'target':{'role':'TARGET','type':'NUMERIC'},'stamp':{'role':'INPUT','type':'CATEGORY'}}}")
				.json("split/split.json", "{'schema':{'columns':[{'name':'num','type':'double'},{'name':'bad','type':'double'},"
						+ "{'name':'cat','type':'string'},{'name':'when','type':'date'},{'name':'stamp','type':'date'}]}}");
		// The row covers six cases: a numeric text to parse, a numeric text that does not parse, a
		// number given for a category, a date to turn into seconds, a column that is not a
		// feature, and a date category given in milliseconds.
		RawObservation o = RawObservation.cast(new ObservationBuilder.NormalizingCoercingBuilder(Build.coercion(folder.url()),
				Build.normalization(folder.url(), Build.pipelineMeta(folder.url())))
				.with("num", "4.5").with("bad", "abc").with("cat", 3.0).with("when", "2020-01-01T00:00:00Z").with("other", "x")
				.with("stamp", 1577836800000L)
				.build());
		assertEquals(4.5, o.get("num"));
		// bad is numeric but abc does not parse, so it becomes null for imputation to fill.
		assertNull(o.get("bad"));
		// 3.0 is a whole number below 1e15, so it is written without a fractional part.
		assertEquals("3", o.get("cat"));
		// 2020-01-01 is 1577836800 seconds after the Unix epoch, shifted to the 1900 origin
		assertEquals(1577836800.0 + Normalization.EPOCH_SHIFT, o.get("when"));
		assertEquals("x", o.get("other"));
		// a date category given in epoch milliseconds is written as ISO text
		assertEquals("2020-01-01T00:00:00.000Z", o.get("stamp"));
	}

	@Test
	void partitionedRegressionRoutesByDay() throws Exception {
		// Partitioning is by the day column. Each part folder name is its partition value with -
		// written as _2d, by the same escaping as the tab test below.
		ModelFolder root = ModelFolder.of(dir, "{'type':'REGRESSION','algorithm_name':'LINEAR','partitions':['2020-03-07','2020-03-08'],"
				+ "'partitioning':['day'],'partitioningTypes':['DAY']}", "{}");
		for (String[] part : new String[][] {{"2020_2d03_2d07", "10"}, {"2020_2d03_2d08", "20"}}) {
			// Each partition folder has its own meta with the column num and a model with
			// intercept 10 or 20 and coefficient 1.
			ModelFolder.of(root.dir.resolve("parts/" + part[0]), "{'columns':['num']}", "{'intercept':" + part[1] + ",'coefficients':[1]}");
		}
		RegressionPipeline pipe = Build.regressionPipeline(root.url());
		// The timestamp is routed by its day, so the last second of 2020-03-07 still uses the
		// first part: 10 + 1.
		assertEquals(11.0, pipe.getPredictionResults(row("day", "2020-03-07T23:59:59Z", "num", 1.0)).get().getPrediction());
		// A six-digit fraction must parse too, and midnight already belongs to the next day: 20 +
		// 1.
		assertEquals(21.0, pipe.getPredictionResults(row("day", "2020-03-08T00:00:00.123456Z", "num", 1.0)).get().getPrediction());
		// A day with no partition comes back as an error Try, not as a thrown exception.
		Try<RegressionResult> none = pipe.getPredictionResults(row("day", "2020-03-09T10:00:00Z", "num", 1.0));
		assertTrue(none.isError());
		assertEquals("Couldn't find model partition: 2020-03-09", none.getMessage());
	}

	@Test
	void partitionFolderOfAValueWithATab() throws Exception {
		// the tab, byte 9, is escaped as _09
		ModelFolder root = ModelFolder.of(dir, "{'type':'REGRESSION','algorithm_name':'LINEAR','partitions':['a\\tb'],'partitioning':['k']}", "{}");
		// This folder name is the escaped form of the partition value a<tab>b.
		ModelFolder.of(root.dir.resolve("parts/a_09b"), "{'columns':['num']}", "{'intercept':5,'coefficients':[1]}");
		assertEquals(6.0, Build.regressionPipeline(root.url()).getPredictionResults(row("k", "a\tb", "num", 1.0)).get().getPrediction());
	}
}

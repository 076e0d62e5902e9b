/*
 * Lists every processor stage, each constant holding the builder that loads it, and importAllFrom
 * runs all builders in declaration order against one resource URL. A stage whose builder throws
 * IOException is left out, so the returned list holds only the stages that loaded, in enum order.
 * Unchecked exceptions, such as UnsupportedOperationException for an unknown origin, pass straight
 * out of importAllFrom.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.pipelines.Processor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

enum Processors {
	DROP_ROW(new ProcessorBuilder.DropRowBuilder()),
	IMPUTER(new ProcessorBuilder.ImputeBuilder()),
	BINARIZER(new ProcessorBuilder.BinarizerBuilder()),
	FLAGGER(new ProcessorBuilder.FlaggerBuilder()),
	DUMMIFIER(new ProcessorBuilder.DummifierBuilder()),
	DATETIME_CYCLICAL(new ProcessorBuilder.DatetimeCyclicalEncodingBuilder()),
	RESCALER(new ProcessorBuilder.RescalerBuilder()),
	DERIVATIVES(new ProcessorBuilder.DerivativesBuilder()),
	DERIVATIVES_RESCALER(new ProcessorBuilder.DerivativesRescalerBuilder()),
	RAW_CATEGORICAL_ENCODER(new ProcessorBuilder.RawCategoricalEncodingBuilder()),

	COUNT_VECTORIZER(new ProcessorBuilder.CountVectorizerBuilder()),
	TFIDF_VECTORIZER(new ProcessorBuilder.TfidfVectorizerBuilder()),
	HASHING_VECTORIZER(new ProcessorBuilder.HashingVectorizerBuilder()),
	UNFOLD_VECTORS(new ProcessorBuilder.UnfoldVectorsBuilder()),

	CATEGORICAL_ENCODER(new ProcessorBuilder.CategoricalEncodingBuilder()),
	INTERACTIONS(new ProcessorBuilder.InteractionBuilder()),
	SELECTION(new ProcessorBuilder.SelectionBuilder());

	/**
	 * Each builder is created once with its constant and reused by every importAllFrom call.
	 */
	public final ProcessorBuilder<? extends Processor> importer;
	Processors(ProcessorBuilder<? extends Processor> importer) {
		this.importer = importer;
	}


	static List<Processor> importAllFrom(URL resources) {
		List<Processor> stages = new ArrayList<>();
		// values() follows declaration order, so moving a constant moves its stage within the
		// returned list.
		for (Processors p : Processors.values()) {
			try {
				stages.add(p.importer.buildFrom(resources));
			} catch (IOException e) {
				// Move along
			}
		}
		return stages;
	}
}

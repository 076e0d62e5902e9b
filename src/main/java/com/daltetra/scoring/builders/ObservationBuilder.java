/*
 * Collects key/value pairs into a HashMap and hands that map to a RawObservation on build. The
 * typed with methods and withAll all end in withObject. NormalizingCoercingBuilder overrides only
 * withObject, so it changes every value, looked up by its key, before the value is stored. A
 * repeated key keeps only its last value.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.Observation;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;

public interface ObservationBuilder {
	public static class RawBuilder implements Observation.Builder {
		protected final Map<String, Object> data;

		public RawBuilder() {
			this(1);
		}

		protected RawBuilder(int expectedSize) {
			// Sizes the map so expectedSize entries stay under HashMap's default 0.75 load factor.
			// For example, 3 expected entries request 4*3/3+1 = 5 slots, and the default
			// constructor's expectedSize of 1 requests 2.
			data = new HashMap<>(4 * expectedSize / 3 + 1); // avoid rehashes
		}

		protected Observation.Builder withObject(String key, Object value) {
			data.put(key, value);
			return this;
		}

		@Override
		public Observation.Builder with(String key, String value) {
			return withObject(key, value);
		}

		@Override
		public Observation.Builder with(String key, Number value) {
			return withObject(key, value);
		}

		@Override
		public Observation.Builder withAll(Map<String, String> map) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Goes through the String overload, so a subclass's withObject override also
				// applies to entries added in bulk.
				with(entry.getKey(), entry.getValue());
			}
			return this;
		}

		@Override
		public RawObservation build() {
			return new RawObservation(data);
		}
	}

	public static class NormalizingCoercingBuilder extends RawBuilder {
		protected final Coercion coercion;

		protected final Normalization normalization;

		public NormalizingCoercingBuilder(Coercion coercion, Normalization normalization) {
			this.coercion = coercion;
			this.normalization = normalization;
		}

		public NormalizingCoercingBuilder(Coercion coercion, Normalization normalization, int expectedSize) {
			super(expectedSize);
			this.coercion = coercion;
			this.normalization = normalization;
		}

		@Override
		protected Observation.Builder withObject(String key, Object value) {
			// Normalization runs first and coercion receives its output, so coercion never sees
			// the raw value.
			return super.withObject(key, coercion.coerce(key, normalization.normalize(key, value)));
		}
	}
}

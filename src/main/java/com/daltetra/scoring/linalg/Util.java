/*
 * Provides Range, an Iterable over the integers 0 to size-1. Each iterator() call builds a fresh
 * RangeIterator, so one Range can be iterated more than once.
 */
package com.daltetra.scoring.linalg;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Collection of utilities.
 */
public class Util {

	private Util() {}

	/** Range iterator class. */
	public static class Range implements Iterable<Integer> {

		private final int size;

		public Range(int size){
			this.size = size;
		}

		@Override
		public Iterator<Integer> iterator() {
			return new RangeIterator(size);
		}
	}	

	/** Internal iterator class for range. */
	private static class RangeIterator implements Iterator<Integer> {

		private final int size;
		private int index;

		public RangeIterator(int size) {
			this.size = size;
		}

		@Override
		public boolean hasNext() {
			return this.index < this.size;
		}

		@Override
		public Integer next() {
			// Counts up from 0. With size 0 or negative, hasNext is false at once and next throws
			// NoSuchElementException.
			if (this.index < this.size) {
				return index++;
			} else 
				throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();	
		}
	}
}

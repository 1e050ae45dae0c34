package app.comparison;

import app.engage.attributes.Attribute;

/**
 * Base class for the value checkers. The class gives
 * useful API to reuse in its children.
 */
public abstract class ValueComparatorBase<T extends Attribute<T> & Comparable<T>> {
	/**
	 * Use the Comparable interface implementation to compare
	 */
	public boolean isEqual(T valueToCheck, T valueToCompare) {
		// Equality means compareTo returns 0. A null valueToCheck throws NullPointerException.
		return valueToCheck.compareTo(valueToCompare) == 0;
	}

	/**
	 * Check if the given T has a value
	 */
	public boolean hasValue(T t) {
		// t itself must be non-null. Only the wrapped value may be null.
		return t.getValueObject() != null;
	}
}

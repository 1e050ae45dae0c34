package app.comparison;

import app.engage.attributes.Attribute;

public class RangeChecker<T extends Comparable<T> & Attribute<Double>> extends ValueComparatorBase {
	/**
	 * The lower bound is inclusive and the upper bound exclusive. With min 5 and max 10, 5 is in
	 * range and 10 is not.
	 */
	public boolean isInRange(T tLeft, T tMin, T tMax) {
		T left = tLeft;
		boolean result = false;
		// Being equal to the lower bound counts as in range
		if (isEqual(left, tMin)) {
			result = true;
		} else {
			if (left.compareTo(tMin) > 0 && left.compareTo(tMax) < 0) {
				result = true;
			}
		}
		return result;
	}
}

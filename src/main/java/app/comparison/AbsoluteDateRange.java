/*
 * Checks whether the left attribute lies from the right attribute's value up to one day later,
 * passing a formatted date attribute to isInRange as the upper bound.
 */
package app.comparison;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.engage.attributes.Attribute;
import app.engage.attributes.ComparableAttribute;

public class AbsoluteDateRange<T extends Comparable<T> & Attribute<Double>> extends RangeChecker {
	public final Object formatDate(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return simpleDateFormat.format(date);
	}

	public boolean isAbsoluteExpired(T tLeft, T tRight) {
		// Reads the right value as epoch milliseconds and adds one day, 60*60*24*1000 =
		// 86,400,000; for example 0.0 becomes 86400000.
		long time = (long) ((tRight.getValue() + (60 * 60 * 24 * 1000)));
		Date futureDate = new Date(time);
		Object value = formatDate(futureDate);
		return isInRange(tLeft, tRight, (T) new ComparableAttribute(value, "absolute", "on"));
	}
}

/*
 * Wraps a raw value with its name and type and turns it into a double for ordering. getValue does
 * the conversion and compareTo orders by it, so only numbers and parseable date strings can be
 * compared.
 */
package app.engage.attributes;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A named, typed value compared as a number: a Number as itself, a String as the time in
 * milliseconds of the date it holds (yyyy-MM-dd'T'HH:mm:ss, default time zone).
 */
public class ComparableAttribute implements Attribute<Double>, Comparable<ComparableAttribute> {
	public final Object value;
	public final String name;
	public final String type;

	public ComparableAttribute(Object value, String name, String type) {
		this.value = value;
		this.name = name;
		this.type = type;
	}

	/**
	 * Null when the value is neither a number nor a date in that format.
	 */
	@Override
	public Double getValue() {
		if (value instanceof Number) {
			// Any Number widens to double, e.g. Integer 5 becomes 5.0; longs above 2^53 lose
			// precision.
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				// A new formatter is made on each call because SimpleDateFormat keeps state while
				// parsing and must not be shared across threads. Parsing is lenient and ignores
				// text after the seconds.
				return (double) new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse((String) value).getTime();
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public Object getValueObject() {
		return value;
	}

	/**
	 * Compares getValue(); throws NullPointerException when either side has no value.
	 */
	@Override
	public int compareTo(ComparableAttribute other) {
		return Double.compare(getValue(), other.getValue());
	}
}

/*
 * Gives checkers both the typed value used in comparisons and the raw value it came from.
 */
package app.engage.attributes;

/**
 * A value that the comparison checkers can compare.
 */
public interface Attribute<T> {
	T getValue();

	Object getValueObject();
}

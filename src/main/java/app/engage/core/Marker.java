/*
 * Declares an empty public class with no fields or methods.
 */
package app.engage.core;

public class Marker {}

package convert;

/** Turns a value of one type into another. */
public interface Converter<R, T> {
	/**
	 * A single method, so a lambda or method reference can serve as a converter.
	 */
	R convert(T value);
}

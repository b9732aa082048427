/*
 * Abstract subclass of A.a_2 that adds no members of its own.
 */
package app.text;

public abstract class BaseRegexOptions extends A.a_2 {
}

/*
 * Abstract class that adds no members of its own.
 */
package app.text;

public abstract class BaseRegexOptions {
}

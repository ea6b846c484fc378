/*
 * Final class with no members, and it cannot be subclassed.
 */
package app.stub;

public final class Placeholder {
}

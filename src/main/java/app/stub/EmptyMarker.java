/*
 * Empty final class that carries no state and defines no behavior.
 */
package app.stub;

public final class EmptyMarker {
}

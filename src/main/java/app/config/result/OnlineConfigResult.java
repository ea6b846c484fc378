/*
 * Declares an empty final result type that extends ConfigResultBase and adds no members.
 */
package app.config.result;

public final class OnlineConfigResult extends ConfigResultBase {
}

/*
 * Final subclass of FeatureFlags that declares no members of its own.
 */
package app.flags;

public final class ProjectFlagsHolder extends FeatureFlags {
}

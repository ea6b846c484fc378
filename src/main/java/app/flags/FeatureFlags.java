package app.flags;

/** Base of the project's feature flags. */
public class FeatureFlags {
}

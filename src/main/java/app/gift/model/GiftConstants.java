/*
 * Declares an empty final class with no members.
 */
package app.gift.model;

public final class GiftConstants {
}

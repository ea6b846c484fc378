/*
 * Converts booleans and strings to Boolean, and returns null for any other type.
 */
package io.bidmachine.util.conversion

class BooleanConverter : ValueConverter<Boolean>() {

    override fun parse(value: String): Boolean {
        // Only "true", in any letter case, parses as true; text such as "1" or "yes" gives false.
        return value.toBoolean()
    }

    override fun convert(value: Any): Boolean? = when (value) {
        is Boolean -> value
        is String -> parse(value)
        else -> null
    }
}

package com.lantavio.webcardio.common.models;

/**
 * Holder to keep formatted bytes for display
 */
public class FormattedBytes {
    public String value;
    public Units units;

    /**
     * @param value Formatted value of the bytes
     * @param units Units of formatted value
     */
    public FormattedBytes(String value, Units units) {
        this.value = value;
        this.units = units;
    }

    /**
     * Different byte units
     */
    public enum Units {
        /**
         * Listed smallest to largest; ordinal values follow this order, so insert new units in
         * place.
         */
        B,
        KB,
        MB,
        GB,
        TB
    }
}

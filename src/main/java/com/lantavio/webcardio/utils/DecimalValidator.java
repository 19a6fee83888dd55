/*
 * Checks a text value against an inclusive float range and returns codes chosen by the caller. It
 * gives emptyValue for null or empty text, errorValue for text that fails to parse or falls
 * outside the range, and 0 otherwise. Values are set through the nested Builder, which writes
 * straight into its public validator instance.
 */
package com.lantavio.webcardio.utils;

import android.text.TextUtils;

public class DecimalValidator
{
    private String text;
    private float minValue;
    private float maxValue;
    private int emptyValue;
    private int errorValue;

    private DecimalValidator() {}

    public static class Builder
    {
        /**
         * There is no build method; callers read this field after calling the setters. Codes left
         * unset stay 0, the same as the success result.
         */
        public DecimalValidator validator = new DecimalValidator();

        public final Builder setText(String text)
        {
            validator.text = text;
            return this;
        }

        public final Builder setMinValue(float minValue)
        {
            validator.minValue = minValue;
            return this;
        }

        public final Builder setMaxValue(float maxValue)
        {
            validator.maxValue = maxValue;
            return this;
        }

        public final Builder setEmptyValue(int emptyValue)
        {
            validator.emptyValue = emptyValue;
            return this;
        }

        public final Builder setErrorValue(int errorValue)
        {
            validator.errorValue = errorValue;
            return this;
        }
    }

    public final int validate()
    {
        if(TextUtils.isEmpty(text))
        {
            return emptyValue;
        }
        else
        {
            try
            {
                Float decimal = Float.valueOf(text);
                // Both bounds are allowed: with min 1 and max 10, "10" gives 0 and "10.5" gives
                // errorValue.
                if(decimal > maxValue || decimal < minValue)
                    return errorValue;
            }
            catch (NumberFormatException e)
            {
                return errorValue;
            }
        }
        return 0;
    }

}

/*
 * Input filter that keeps only the letters and digits of newly entered text.
 */
package com.lantavio.webcardio.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class AlphaNumericInputFilter implements InputFilter
{
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < end; i++)
        {
            char character = source.charAt(i);
            if (Character.isLetterOrDigit(character))
            {
                builder.append(character);
            }
        }

        // For "a-1" the builder holds "a1", two of three characters, so the stripped text is
        // returned; returning null keeps the input unchanged.
        boolean keepOriginal = builder.length() == end - start;
        if (keepOriginal)
        {
            return null;
        }
        else
        {
            return builder.toString();
        }
    }
}

package com.lantavio.webcardio.common;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class RandomString {

    private final Random random;
    private final char[] symbols;
    private final char[] buf;
    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, which can change letters
     * such as I.
     */
    public static final String LOWERCASE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase(Locale.ROOT);

    /**
     * Create a string generator of five characters from the given symbols.
     */
    private RandomString(final Random random, final String symbols) {
        // Fewer than two symbols is rejected, because with one symbol every output would be
        // identical.
        if (symbols.length() < 2) {
            throw new IllegalArgumentException();
        }
        this.random = Objects.requireNonNull(random);
        this.symbols = symbols.toCharArray();
        // Output length is fixed at five characters.
        this.buf = new char[5];
    }

    /**
     * Create an uppercase alphabetic string generator.
     */
    private RandomString(final Random random) {
        this(random, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    }

    /**
     * Create an uppercase alphabetic string generator from a secure generator.
     */
    private RandomString() {
        this(new SecureRandom());
    }
}

package ru.quarezo.privacydot.data;

import java.util.Locale;

/**
 * Country flags as emoji: a flag is the pair of regional indicator symbols that spell the
 * country's two-letter code.
 */
public class CountryFlags {
    private static final int REGIONAL_INDICATOR_A = 0x1F1E6;

    /**
     * "ru" and "RU" both give the Russian flag; anything but two letters gives an empty string.
     */
    public static String getCountryFlagByCountryCode(String countryCode) {
        if (countryCode == null || countryCode.length() != 2) {
            return "";
        }
        String code = countryCode.toUpperCase(Locale.ROOT);
        StringBuilder flag = new StringBuilder();
        for (char letter : code.toCharArray()) {
            // Anything that is not an ASCII letter after uppercasing, a digit for example, gives
            // an empty string.
            if (letter < 'A' || letter > 'Z') {
                return "";
            }
            // 'R' is 17 past 'A', giving 0x1F1E6 + 17 = 0x1F1F7.
            flag.appendCodePoint(REGIONAL_INDICATOR_A + (letter - 'A'));
        }
        return flag.toString();
    }
}

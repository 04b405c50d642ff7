package com.torleren.virtual.softsim.client.util;

import com.google.common.base.Preconditions;

import java.util.Random;

public class ImsiGenerator {
    /**
     * countryCode and mnc are kept to at most three characters each. The result is "89" +
     * countryCode + mnc + random digits + check digit + "0", always 20 characters.
     */
    public static String generateIccid(String countryCode, String mnc) {
        Preconditions.checkArgument(countryCode.length() <= 3 && mnc.length() <= 3);

        StringBuilder iccid = new StringBuilder("89");
        iccid.append(countryCode);
        iccid.append(mnc);

        Random random = new Random(System.currentTimeMillis());
        // Pads to 18 characters before the check digit, e.g. country code 3 and mnc 2 characters
        // gives 2 + 3 + 2 + 11 = 18.
        for (int i = 0; i < 16 - countryCode.length() - mnc.length(); i++) {
            iccid.append(random.nextInt(10));
        }

        iccid.append(computeLuhnCheckDigit(iccid.toString())).append("0");

        return iccid.toString();
    }

    /**
     * Doubles digits at even indices and folds each product to its digit sum. The 10-complement of
     * the total is then mapped, e.g. 4 → 2 and 7 → 3 + 5 = 8.
     */
    private static int computeLuhnCheckDigit(String number) {
        Preconditions.checkArgument(number.length() == 18);

        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = Integer.parseInt(String.valueOf(number.charAt(i)));
            if (i % 2 == 0) {
                digit *= 2;
                digit = digit / 10 + digit % 10;
            }
            sum += digit;
        }
        int remainder = sum % 10;
        int result = 0;
        if (remainder != 0) {
            result = 10 - remainder;
        }

        int luhnAddend = 0;
        if (result % 2 != 0) {
            luhnAddend = 5;
        }

        return result / 2 + luhnAddend;
    }
}

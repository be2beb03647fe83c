/*
 * Holds string helpers: title-casing, checks against lists of characters or strings, regex tests
 * for numeric forms and email addresses, and joining items into a readable list. containsAny,
 * matchesAny, toDisplayList and toStringWithNullCheck accept null. isMatch catches errors as
 * false, and the other checks throw on a null string.
 */
package com.beardedhen.common.utils;

import android.util.Log;

import com.beardedhen.common.log.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtililities {

    public static String toCapitalise(String originalString) {

        // Starts true so a letter at index 0 is capitalised. A letter clears the flag, whitespace
        // sets it and any other character clears it, so "o'neil bar" becomes "O'neil Bar". Later
        // letters keep their case.
        boolean prevWasWhiteSp = true;
        char[] chars = originalString.toCharArray();
        for ( int i = 0; i < chars.length; i++ )
        {
            if (Character.isLetter(chars[i]) ) {
                if (prevWasWhiteSp) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                prevWasWhiteSp = false;
            }

            else {
                prevWasWhiteSp = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * Returns true at the first search character found in inString; null inputs or an empty array
     * give false.
     */
    public static boolean containsAny(String inString, char[] searchCharacters) {
        boolean found = false;
        if(inString != null && searchCharacters != null && searchCharacters.length > 0) {
            for (char searchCharacter : searchCharacters) {
                found = inString.contains(String.valueOf(searchCharacter));
                if(found) break;
            }
        }
        return found;
    }

    /**
     * Uses exact, case-sensitive equality against each candidate; a null candidate never matches
     * because equals(null) is false.
     */
    public static boolean matchesAny(String inString, String[] matchStrings) {
        boolean found = false;
        if(inString != null && matchStrings != null && matchStrings.length > 0) {
            for (String matchString : matchStrings) {
                found = inString.equals(matchString);
                if(found) break;
            }
        }
        return found;
    }

    /**
     * The whole string must match, not just part of it. An invalid pattern or a null argument
     * raises a RuntimeException, which is logged and reported as false.
     */
    public static boolean isMatch(String inString, String pattern) {
        boolean matches = false;
        try {
            Pattern patt = Pattern.compile(pattern);
            Matcher matcher = patt.matcher(inString);
            matches = matcher.matches();
        } catch (RuntimeException e) {
            Log.e(Logger.TAG, "invalid pattern used for isMatch check: " + inString + " - " + pattern);
        }
        return matches;
    }

    public static boolean containsOnlyNumerics(String string) {
        // Needs at least one digit, so "" gives false, and a sign or spaces also fail.
        return string.matches("[0-9]+");
    }

    public static boolean isSignedInteger(String string) {
        // Allows one optional leading minus and no plus sign: "-12" passes and "+12" fails.
        return string.matches("[-]?[0-9]+");
    }

    public static boolean isFloat(String string) {
        String trimmed = string.trim();
        // Input is trimmed first and every part of the pattern is optional, so "", "5", "5." and
        // ".5" all pass. A lone "." is rejected before the regex runs.
        return (trimmed.equals(".")) ? false : trimmed.matches("[0-9]*[\\.]?[0-9]*");
    }


    /**
     * Joins with ", " and puts " & " before the last item: ["a","b","c"] gives "a, b & c", and two
     * items give "a & b".
     */
    public static String toDisplayList(String[] listItems) {
        String display;
        if(listItems == null || listItems.length == 0) {
            display = "";
        } else if(listItems.length == 1) {
            display = listItems[0];
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i=0; i < listItems.length; i++) {
                stringBuilder.append(listItems[i]);
                if(i ==listItems.length - 2) {
                    stringBuilder.append(" & ");
                } else if(i < listItems.length -2) {
                    stringBuilder.append(", ");
                }

            }
            display = stringBuilder.toString();
        }
        return display;
    }

    public static String toStringWithNullCheck(String string) {
        return string == null ? "" : string;
    }

    public static boolean isValidEmailAddress(String emailAddress) {
        String emailRegEx;
        Pattern pattern;
        // Regex for a valid email address
        emailRegEx = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})";
        // Compare the regex with the email address
        pattern = Pattern.compile(emailRegEx);
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    public static boolean isValidEmailAddresses(String emailAddresses) {
        boolean isValid = false;
        String[] addressArr = emailAddresses.split("[;,]");
        // Stops at the first invalid address, so the result is true only when every piece passed.
        for(String address: addressArr) {
            isValid = isValidEmailAddress(address);
            if(!isValid) break;
        }
        return isValid;
    }
}

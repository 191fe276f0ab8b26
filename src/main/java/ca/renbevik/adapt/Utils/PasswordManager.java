/*
 * Accepts one-time numeric console passwords and remembers the day one was last accepted. isValid
 * records each accepted password in a private preferences file so it is refused later, and stores
 * today's date. isPasswordValidForTheDay compares that date with today's. Both reach preferences
 * through Tools.AppMainActivity, which must be set first.
 */
package ca.renbevik.adapt.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

import java.util.Calendar;

public class PasswordManager
{
    //A password that got used already can't be reused
    //check if valid password but also store valid password and the day it was accepted
    public static boolean isValid(String takenPassword)
    {
        boolean id_valid = false;

        SharedPreferences prefs = Tools.AppMainActivity.getApplicationContext().getSharedPreferences(Tools.AppMainActivity.getString(R.string.App_Shared_Prefs_Console_Passwords), Context.MODE_PRIVATE);
        // The checks short-circuit in this order, so the Luhn sum runs only on an unused
        // sign-and-digits string, and nothing is written unless all three pass.
        if (isInteger(takenPassword)
                && !prefs.getBoolean(takenPassword, false) // Check for existence
                && CheckLuhn(takenPassword))
        {
            SharedPreferences.Editor editor = prefs.edit();
            id_valid = true;
            editor.putBoolean(takenPassword, true);
            // The date is stored at day granularity in the device's local calendar, so acceptance
            // lasts until the date changes; each new acceptance overwrites it.
            editor.putString(Tools.AppMainActivity.getString(R.string.PASSWORD_VALID_FOR_THE_DAY) , DateFormat.format("dd-MM-yyyy", Calendar.getInstance().getTime()).toString());
            editor.apply();
        }

        return id_valid;
    }

    public static boolean isPasswordValidForTheDay()
    {
        boolean idIsValidForTheDay = false;
        SharedPreferences prefs = Tools.AppMainActivity.getApplicationContext().getSharedPreferences(Tools.AppMainActivity.getString(R.string.App_Shared_Prefs_Console_Passwords), Context.MODE_PRIVATE);
        String besoinPassword = DateFormat.format("dd-MM-yyyy", Calendar.getInstance().getTime()).toString();
        String isValidFor = prefs.getString(Tools.AppMainActivity.getString(R.string.PASSWORD_VALID_FOR_THE_DAY), "");

        // An empty stored value means no password was ever accepted, giving false.
        if (isValidFor.length() > 0 && isValidFor.equals(besoinPassword))
        {
            idIsValidForTheDay = true;
        }
        return idIsValidForTheDay;
    }


    private static boolean isInteger(String s)
    {
        return isInteger(s,10);
    }

    private static boolean isInteger(String s, int radix) {
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++)
        {
            // A minus is allowed only at index 0 and only when something follows, so "-" fails
            // while "-12" passes.
            if(i == 0 && s.charAt(i) == '-')
            {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }

    private static boolean CheckLuhn(String cardNo)
    {
        boolean isValid;
        int sum = 0;
        boolean alternate = false;
        for (int i = cardNo.length() - 1; i >= 0; i--)
        {
            // Only digits carry a check digit; a sign fails the check.
            if (!Character.isDigit(cardNo.charAt(i)))
                return false;
            int n = Integer.parseInt(cardNo.substring(i, i + 1));
            if (alternate)
            {
                n *= 2;
                if (n > 9)
                {
                    // For a doubled digit from 10 to 18 this equals the sum of its two digits,
                    // e.g. 7 doubles to 14, giving 5.
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        // Example "59": 9 is added as is, 5 doubles to 10 which becomes 1, the sum is 10, so it
        // passes.
        isValid = (cardNo.length() > 0) && (sum % 10 == 0);

        return isValid;
    }
}

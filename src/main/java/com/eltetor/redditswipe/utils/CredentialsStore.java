package com.eltetor.redditswipe.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CredentialsStore {
    private final static String TAG = ClassNames.simpleNameOf(CredentialsStore.class);

    public static void saveCredentials(Context context, String un, String pw) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(context.getPackageName() +
                                                     ".sdfq34wrq3xr345cy65tby45r",
                                             Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("wefeaf23wrfcwersdf23waf3qesdfvsdfgdfgs3", un);
        editor.putString("xfawredq23waafdfgae34e4xrdfgrdg43hgjghjx", pw);

        editor.commit();
    }

    public static boolean hasCredentials(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(context.getPackageName() + ".sdfq34wrq3xr345cy65tby45r",
                                             Context.MODE_PRIVATE);
        boolean hasProp = sharedPref.contains("wefeaf23wrfcwersdf23waf3qesdfvsdfgdfgs3");
        Logger.logVerbose(TAG, "Are credentials stored? " + hasProp);
        return hasProp;
    }

    public static void clearCredentials(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(context.getPackageName() + ".sdfq34wrq3xr345cy65tby45r",
                                             Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("wefeaf23wrfcwersdf23waf3qesdfvsdfgdfgs3");
        editor.remove("xfawredq23waafdfgae34e4xrdfgrdg43hgjghjx");

        editor.commit();
    }

    public static String getStoredUsername(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(context.getPackageName() + ".sdfq34wrq3xr345cy65tby45r",
                                             Context.MODE_PRIVATE);
        return sharedPref.getString("wefeaf23wrfcwersdf23waf3qesdfvsdfgdfgs3", "");
    }

    public static String getStoredPassword(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(context.getPackageName() + ".sdfq34wrq3xr345cy65tby45r",
                                             Context.MODE_PRIVATE);
        return sharedPref.getString("xfawredq23waafdfgae34e4xrdfgrdg43hgjghjx", "");
    }
}

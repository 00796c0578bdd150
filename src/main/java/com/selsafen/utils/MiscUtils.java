/*
 * Static helpers that read the default shared preferences through MainActivity.appContext, so they
 * work only after MainActivity.onCreate has set it. They give the theme colour, look up a balance
 * over HTTP, and draw a letter tile for a name.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.imoplushd.demo.R;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.generic.AppConfig;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

public final class MiscUtils {

    /**
     * The header colour saved by the colour chooser, else the app's action bar colour.
     */
    public static int getThemeColor() {
        // The action bar colour resource is the default, returned when nothing is stored under
        // actionbarColorKey.
        return PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext).getInt(
                AppConfig.actionbarColorKey, MainActivity.appContext.getResources().getColor(R.color.actionbar_color));
    }

    /**
     * Asks the balance URL that provisioning handed out for the subscriber's balance; null when
     * there is no URL or no answer.
     */
    public static String fetchBalance() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        String balanceUrl = prefs.getString(AppConfig.balanceUrlKey, "");
        // A stored value that does not start with "http", including the empty default, means no
        // lookup is made.
        if (balanceUrl == null || !balanceUrl.startsWith("http")) {
            return null;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The subscriber id and password come from the saved login; a missing value is sent as an
        // empty string.
        params.add(new BasicNameValuePair("subscriberId", prefs.getString(AppConfig.userNameKey, "")));
        params.add(new BasicNameValuePair("password", prefs.getString(AppConfig.passwordKey, "")));
        try {
            // The trimmed reply body is the balance. A timeout, a non-200 answer or any other
            // exception gives null instead.
            return HttpUtils.postForm(balanceUrl, params).trim();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap createNameBitmap(Context context, String name) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        // The name serves both as the text and as the colour key, so a given name always gets the
        // same tile colour.
        return new LetterTileDrawer(context).drawLetterTile(name, name, size, size);
    }
}

/*
 * Static helpers with no state, behind a private constructor so no instance is made. One builds
 * the app's text typeface by family name; the other joins a post's id prefix and id into its
 * fullname.
 */
package com.eltetor.redditswipe.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.eltetor.redditswipe.model.PostMetadata;

public class AppUtils {

    private AppUtils() {
    }

    /**
     * The font of the app's own texts: a light sans-serif font the platform has.
     */
    public static Typeface getTypeface(Context context) {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    /**
     * The listing's "after" token for a post, its fullname: for example "t3_abc12".
     */
    public static String getAfterToken(PostMetadata metadata) {
        return metadata.getIdPrefix() + metadata.getId();
    }
}

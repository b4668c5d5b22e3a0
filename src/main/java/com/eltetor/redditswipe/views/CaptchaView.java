/*
 * Builds its two children in code: an image row of fixed height and an answer field with
 * suggestions turned off. setCaptcha stores the captcha at once and loads its image on an
 * AsyncTask. clearCaptcha empties the view and fetches a new captcha on another task, which passes
 * it to setCaptcha. Both tasks check the captcha field when they finish, so a late result from an
 * older request does not replace what is shown now.
 */
package com.eltetor.redditswipe.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eltetor.redditswipe.DataFetcher;
import com.eltetor.redditswipe.model.Captcha;

/**
 * Shows a captcha image from the site and a field for its answer. The image is loaded off the
 * main thread.
 */
public class CaptchaView extends LinearLayout {

    private ImageView imageView;
    private EditText responseField;
    private Captcha captcha;

    public CaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // Converts 80 density-independent pixels to device pixels: at density 2.0 that is 160, and
        // the cast drops any fraction.
        int imageHeight = (int) (80 * context.getResources().getDisplayMetrics().density);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, imageHeight));

        responseField = new EditText(context);
        responseField.setHint("captcha");
        responseField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addView(responseField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the given captcha: its image is fetched and drawn when it arrives, and the answer field
     * is emptied.
     */
    public void setCaptcha(final Captcha captcha) {
        this.captcha = captcha;
        // Cleared first so the previous image is not shown while the new one loads, nor at all
        // when captcha is null.
        imageView.setImageBitmap(null);
        responseField.setText("");

        if (captcha != null) {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    return DataFetcher.getInstance().fetchCaptchaImage(captcha.getIden());
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // An image that comes after another captcha was set is not shown.
                    if (CaptchaView.this.captcha == captcha) {
                        // The test is by reference, so even an equal but newly set Captcha object
                        // makes the earlier image stale; a null bitmap from the fetch leaves the
                        // image empty.
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }.execute();
        }
    }

    /**
     * Drops the current captcha and asks the site for a new one, which is shown when it arrives.
     */
    public void clearCaptcha() {
        // This makes the field null, which onPostExecute below tests to learn that no captcha was
        // set in the meantime.
        setCaptcha(null);

        new AsyncTask<Void, Void, Captcha>() {
            @Override
            protected Captcha doInBackground(Void... params) {
                return DataFetcher.getInstance().fetchNewCaptcha();
            }

            @Override
            protected void onPostExecute(Captcha newCaptcha) {
                super.onPostExecute(newCaptcha);
                // A captcha set in the meantime is kept.
                if (newCaptcha != null && CaptchaView.this.captcha == null) {
                    setCaptcha(newCaptcha);
                }
            }
        }.execute();
    }

    /**
     * The captcha shown, or null while none is.
     */
    public Captcha getCaptcha() {
        return captcha;
    }

    /**
     * The answer typed into the field.
     */
    public String getCaptchaResponse() {
        // Returned as typed, not trimmed; every setCaptcha call, including the one in
        // clearCaptcha, empties it.
        return responseField.getText().toString();
    }
}

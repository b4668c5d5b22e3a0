package com.eltetor.redditswipe.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;

/**
 * loadData can run twice for one view: once at view creation, and again when an enter animation
 * ends while the view still exists.
 */
public abstract class BaseFragment extends Fragment {

    private boolean resumed = false;

    boolean animationFinished = false;
    boolean viewCreated = false;

    @Override
    public Animation a(int transit, boolean enter, int nextAnim) {
        Animation anim = super.a(transit, enter, nextAnim);

        // No animation counts as an animation that has already finished.
        if(anim == null) {
            animationFinished = true;
        }
        else {
            animationFinished = false;
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationFinished = true;
                    // viewCreated is cleared in g(), so an animation ending after that does not
                    // load data.
                    if(viewCreated) {
                        BaseFragment.this.loadData(r());
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return anim;
    }

    public abstract String getTitle();

    protected abstract void loadData(View v);

    @Override
    public void a(View view, Bundle savedInstanceState) {
        // Set before loadData so an animation ending later also loads data.
        viewCreated = true;
        super.a(view, savedInstanceState);
        loadData(view);
    }

    protected void setTitle(String title) {
        android.support.v4.app.j activity = j();
        // The title is applied only while resumed. s() sets resumed and then applies it.
        if(resumed && activity != null && activity instanceof android.support.v7.app.e) {
            android.support.v7.app.e castedActivity = (android.support.v7.app.e) activity;
            if(castedActivity.g() != null) {
                castedActivity.g().a(title);
            }
        }
    }

    @Override
    public void g() {
        super.g();
        viewCreated = false;
    }

    @Override
    public void s() {
        // Set before setTitle, so setTitle passes its resumed check.
        resumed = true;
        super.s();
        setTitle(getTitle());
    }

    @Override
    public void t() {
        super.t();
        resumed = false;
    }


}

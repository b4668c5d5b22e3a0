/*
 * Base class for fragments that load their data when the view is created and again when an enter
 * animation ends, provided the view still exists then. It also puts the subclass title on the
 * support action bar while the fragment is resumed. The viewCreated and resumed flags are switched
 * by the lifecycle callbacks, and loadData and setTitle check them before doing anything.
 */
package com.eltetor.redditswipe.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;

public abstract class BaseFragment extends Fragment {

    private boolean resumed = false;

    boolean animationFinished = false;
    boolean viewCreated = false;

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // With no enter animation there is nothing to wait for, so the flag is set at once.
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
                    // viewCreated is cleared in onDestroyView(), so an animation ending after that does not
                    // load data.
                    if(viewCreated) {
                        BaseFragment.this.loadData(getView());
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewCreated = true;
        super.onViewCreated(view, savedInstanceState);
        // This call ignores animationFinished. When an enter animation exists, loadData runs here
        // and again from onAnimationEnd, so subclasses must tolerate being called twice.
        loadData(view);
    }

    protected void setTitle(String title) {
        FragmentActivity activity = getActivity();
        // The title is applied only while resumed. onResume() sets resumed and then applies it.
        if(resumed && activity != null && activity instanceof AppCompatActivity) {
            AppCompatActivity castedActivity = (AppCompatActivity) activity;
            if(castedActivity.getSupportActionBar() != null) {
                castedActivity.getSupportActionBar().setTitle(title);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
        setTitle(getTitle());
    }

    @Override
    public void onPause() {
        super.onPause();
        // After onPause, setTitle calls do nothing until the next onResume applies getTitle()
        // again.
        resumed = false;
    }


}

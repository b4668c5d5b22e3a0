package com.eltetor.redditswipe.fragments;

import java.util.TimerTask;

/**
 * Timer task that posts a callback to the fragment's view unless it has been cancelled.
 */
class RefreshTimerTask extends TimerTask {

    private volatile boolean cancelled = false;

    VerticalScreenSlidePageFragment fragment;

    public RefreshTimerTask(VerticalScreenSlidePageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Runs on the timer's thread, so the flag is volatile. It is checked only here, so a
        // callback that was already posted still calls onPageSelected.
        if (!cancelled && fragment != null && fragment.getView() != null) {
            fragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    fragment.onPageSelected();
                }
            });
        }
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

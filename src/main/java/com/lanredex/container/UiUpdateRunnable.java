package com.lanredex.container;


/**
 * Shows the install row's title with the percent done, on the UI thread.
 */
public final class UiUpdateRunnable implements Runnable {
    private final MainActivity activity;
    private final String title;
    private final int progress;

    public UiUpdateRunnable(MainActivity activity, String title, int progress) {
        this.activity = activity;
        this.title = title;
        this.progress = progress;
    }

    @Override public void run() {
        activity.views.installAppText.setText(title + " " + progress + "%");
    }
}

/*
 * Passes a DownloadInfoTask result for one audio item to Audio377676.showTrackInfo. The response
 * code arrives first and may record the stream URI in lastHtml.
 */
package com.obmeren.badshahheartless;

final class Audio377676StreamInfoCallback implements DownloadInfoTask.LoadCallback {

    final Audio377676 activity;
    final AudioItem audioItem;

    Audio377676StreamInfoCallback(Audio377676 activity, AudioItem audioItem) {
        super();

        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onLoaded(final LoadResult loadResult) {

        Audio377676.showTrackInfo(activity, audioItem, loadResult);
    }

    @Override
    public void onResponse(final String html, final int errorResId) {

        // errorResId holds the task's response code. Only -3 and -1 store their text, which is the
        // stream URI, so 0 and -2 keep the previous lastHtml.
        if (errorResId == -3 || errorResId == -1) {
            activity.lastHtml = html;
        }
    }
}

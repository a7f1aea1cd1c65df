package com.obmeren.badshahheartless;

final class Audio377676$16 implements DownloadInfoTask.LoadCallback {

    final Audio377676 val$activity;
    final AudioItem val$audioItem;

    Audio377676$16(Audio377676 activity, AudioItem audioItem) {
        super();

        val$activity = activity;
        val$audioItem = audioItem;
    }

    @Override
    public void onLoaded(final LoadResult loadResult) {

        Audio377676.showTrackInfo(val$activity, val$audioItem, loadResult);
    }

    @Override
    public void onResponse(final String html, final int errorResId) {

        // The returned html is kept on the activity only for error codes -3 and -1; other errors
        // are dropped.
        if (errorResId == -3 || errorResId == -1) {
            val$activity.lastHtml = html;
        }
    }
}

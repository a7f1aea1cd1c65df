package com.obmeren.badshahheartless;

final class Audio377538$16 implements DownloadInfoTask.LoadCallback {
    final Audio377538 this$0;
    final AudioItem val$item;

    Audio377538$16(Audio377538 audio377538, AudioItem audioitem) {
        this$0 = audio377538;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        this$0.populateTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only response codes -3 and -1 store the text in lastHtml. Any other code leaves the
        // previous value.
        if (i == -3 || i == -1) {
            this$0.lastHtml = s;
        }
    }
}

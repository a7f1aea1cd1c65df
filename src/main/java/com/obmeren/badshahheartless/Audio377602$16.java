package com.obmeren.badshahheartless;

/**
 * Forwards load results to Audio377602, together with the item captured at creation.
 */
final class Audio377602$16 implements DownloadInfoTask.LoadCallback {
    final Audio377602 this$0;
    final AudioItem val$audioItem;

    Audio377602$16(Audio377602 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.this$0.showTrackInfo(this.val$audioItem, result);
    }

    @Override
    public final void onResponse(String newName, int fileType) {
        // Only file types -3 and -1 update lastHtml. All other types are ignored.
        switch (fileType) {
            case -3:
            case -1:
                this.this$0.lastHtml = newName;
                break;
        }
    }
}

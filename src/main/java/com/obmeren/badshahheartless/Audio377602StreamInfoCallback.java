/*
 * Receives a DownloadInfoTask result for one audio item. onResponse runs first and may record text
 * in lastHtml, then onLoaded hands the status to the owner's showTrackInfo.
 */
package com.obmeren.badshahheartless;

final class Audio377602StreamInfoCallback implements DownloadInfoTask.LoadCallback {
    final Audio377602 owner;
    final AudioItem audioItem;

    Audio377602StreamInfoCallback(Audio377602 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.owner.showTrackInfo(this.audioItem, result);
    }

    @Override
    public final void onResponse(String newName, int fileType) {
        // Codes -3 and -1 carry the stream URI as text. Codes 0 and -2 leave lastHtml as it was.
        switch (fileType) {
            case -3:
            case -1:
                this.owner.lastHtml = newName;
                break;
        }
    }
}

/*
 * Passes a completed load for one item to the owner's showTrackInfo. When the code is -3 or -1 it
 * also keeps the response string in lastBad7Html.
 */
package com.obmeren.badshahheartless;

final class Audio377560StreamInfoCallback implements DownloadInfoTask.LoadCallback {

    final Audio377560 owner;

    Audio377560StreamInfoCallback(final Audio377560 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
        return;
    }

    @Override
    public final void onResponse(final String html, final int code) {
        // Cases -3 and -1 both store the string; any other code returns without changing
        // lastBad7Html.
        switch (code) {
            case -3: {
                this.owner.lastBad7Html = html;
                return;
            }
            case -1: {
                this.owner.lastBad7Html = html;
                return;
            }
            default: {
                return;
            }
        }
    }

    final AudioItem item;
}

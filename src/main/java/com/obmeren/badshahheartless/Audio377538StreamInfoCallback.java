/*
 * Relays a finished load for one item to the owner's populateTrackInfo. For codes -3 and -1 it
 * also keeps the raw response string in lastHtml.
 */
package com.obmeren.badshahheartless;

final class Audio377538StreamInfoCallback implements DownloadInfoTask.LoadCallback {
    final Audio377538 owner;
    final AudioItem item;

    Audio377538StreamInfoCallback(Audio377538 audio377538, AudioItem audioitem) {
        owner = audio377538;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        owner.populateTrackInfo(item, loadresult);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Any other code leaves lastHtml as it was.
        if (i == -3 || i == -1) {
            owner.lastHtml = s;
        }
    }
}

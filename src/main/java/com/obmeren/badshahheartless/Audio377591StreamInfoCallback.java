/*
 * Passes a completed load for one item to the static Audio377591.showTrackInfo, and keeps the
 * response string in lastLoadedHtml when the code is -3 or -1.
 */
package com.obmeren.badshahheartless;

final class Audio377591StreamInfoCallback implements DownloadInfoTask.LoadCallback
{

	final Audio377591 owner;
	final AudioItem item;

	Audio377591StreamInfoCallback(Audio377591 audio377591, AudioItem audiitem)
	{
		owner = audio377591;
		item = audiitem;
	}

	@Override
	public final void onLoaded(LoadResult downloadInfo)
	{
		Audio377591.showTrackInfo(owner, item, downloadInfo);
	}

	@Override
	public final void onResponse(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			owner.lastLoadedHtml = s;
			return;
		} else
		{
			return;
		}
	}
}

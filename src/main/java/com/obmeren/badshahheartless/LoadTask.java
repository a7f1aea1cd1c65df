package com.obmeren.badshahheartless;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups: the screens keep the running one under this type (raw)
 * and cancel it when the lookup is no longer wanted. A task reads its Params on a background
 * thread and hands its Result to its callback on the main thread; a cancelled task hands on
 * nothing.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

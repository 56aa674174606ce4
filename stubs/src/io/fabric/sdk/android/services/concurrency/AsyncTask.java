/*
 * Stand-in for the AsyncTask of the Fabric SDK's concurrency services (not served by any registry
 * here). BookmarkManager subclasses it with doInBackground/onPostExecute, checks isCancelled and
 * calls execute(); all of these are handed on to android.os.AsyncTask.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}

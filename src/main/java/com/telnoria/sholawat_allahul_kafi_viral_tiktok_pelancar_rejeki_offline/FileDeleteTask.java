/*
 * doInBackground deletes each path in turn, and the combined result reaches the callback through
 * onPostExecute on the main thread. A file that does not exist counts as deleted. One failed
 * delete makes the result false, but the remaining paths are still tried. With no paths the result
 * is true.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread, then tells its callback on the main thread */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleted(boolean succeeded);
    }

    private final DeleteCallback    callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... filePaths)
    {
        boolean succeeded = true;
        for (String filePath : filePaths)
        {
            File    file = new File(filePath);
            if (file.exists() && !file.delete())
                succeeded = false;
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded)
    {
        if (callback != null)
            callback.onDeleted(succeeded);
    }
}

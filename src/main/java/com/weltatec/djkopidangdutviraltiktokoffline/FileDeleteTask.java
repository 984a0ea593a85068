/*
 * Deletes files on a background thread through AsyncTask and then reports one combined success
 * flag to the listener on the main thread, in onPostExecute.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the listener on it whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for(String path : paths) {
            // The &= keeps the loop going after a failed delete, so every path is still tried; one
            // false makes the whole result false. With no paths at all, the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleteResult(success);
    }
}

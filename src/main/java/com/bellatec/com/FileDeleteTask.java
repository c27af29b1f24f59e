package com.bellatec.com;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether every one was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteListener
    {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener deleteListener)
    {
        listener = deleteListener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onDeleted(success);
    }
}

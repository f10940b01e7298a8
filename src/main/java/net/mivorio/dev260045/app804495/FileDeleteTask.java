package net.mivorio.dev260045.app804495;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onComplete(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onComplete(success);
    }
}

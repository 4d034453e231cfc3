/*
 * An AsyncTask that fetches a database file over HTTP. doInBackground does the work off the main
 * thread and returns a result whose error is null on success, or null when cancelled.
 * onPostExecute or onCancelled then reports to whichever completion is set at that point. The
 * database is written to a temp folder first and moved into place only after a full download, so a
 * partial file is never left at db.dat.
 */
package com.ralnevio.documentreader.api;

import android.os.AsyncTask;

import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.api.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads database ID from ADDRESS/ID/db.dat, where ADDRESS is the system property
 * com.ralnevio.documentreader.databaseUrl. The file is written to temp/db.dat in the application
 * path and moved to db.dat once complete. The latest completion is told once: the result, or the
 * cancellation.
 */
class DbDownloadTask extends AsyncTask<Void, Object, DbDownloadTask.DbDownloadTaskResult> {

    static class DbDownloadTaskResult {
        /**
         * Null when the database is in place.
         */
        final DocumentReaderException error;

        DbDownloadTaskResult(DocumentReaderException error) {
            this.error = error;
        }
    }

    private final String databaseId;
    /**
     * Not final, because setNewCompletion can replace it while the download runs.
     */
    private IDocumentReaderPrepareCompletion completion;
    /**
     * False keeps a database already in place.
     */
    private final boolean replaceExisting;

    DbDownloadTask(String databaseId, IDocumentReaderPrepareCompletion completion, boolean replaceExisting) {
        this.databaseId = databaseId;
        this.completion = completion;
        this.replaceExisting = replaceExisting;
    }

    /**
     * Only the completion set last is told; an earlier one is never called.
     */
    void setNewCompletion(IDocumentReaderPrepareCompletion completion) {
        this.completion = completion;
    }

    @Override
    protected DbDownloadTaskResult doInBackground(Void... voids) {
        // The address is read when the task runs, so the property must already be set by then.
        String server = System.getProperty("com.ralnevio.documentreader.databaseUrl");
        if (server == null) {
            return new DbDownloadTaskResult(new DocumentReaderException(1, "No database server address is set"));
        }
        String applicationPath = DocumentReader.Instance().applicationPath;
        // When replacement is off and a database is already in place, the task reports success
        // without any network access.
        if (!replaceExisting && new File(applicationPath, "db.dat").isFile()) {
            return new DbDownloadTaskResult(null);
        }

        File tempDir = new File(applicationPath, "temp");
        File temp = new File(tempDir, "db.dat");
        HttpURLConnection connection = null;
        try {
            // The ID is joined into the URL as is, without encoding.
            connection = (HttpURLConnection) new URL(server + "/" + databaseId + "/db.dat").openConnection();
            int code = connection.getResponseCode();
            // Any response code other than 200 fails, and the code goes into the message.
            if (code != HttpURLConnection.HTTP_OK) {
                return new DbDownloadTaskResult(new DocumentReaderException(1, "Database " + databaseId + " is not available: HTTP " + code));
            }
            tempDir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // Cancellation is checked before each read of up to 64 KiB, so a cancel stops the
                // copy at the next block.
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            // The null result is never read, because AsyncTask calls onCancelled instead of
            // onPostExecute after a cancel.
            if (isCancelled()) {
                temp.delete();
                return null;
            }
            // Moves temp/db.dat into the application path, where the check above looks for db.dat.
            if (!Common.moveFile(tempDir.getPath(), "db.dat", applicationPath)) {
                return new DbDownloadTaskResult(new DocumentReaderException(1, "The database can't be moved into place"));
            }
            return new DbDownloadTaskResult(null);
        } catch (IOException e) {
            RegulaLog.d(e);
            temp.delete();
            return new DbDownloadTaskResult(new DocumentReaderException(e));
        } finally {
            // Disconnects on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DbDownloadTaskResult result) {
        // Success is reported exactly when the result carries no error.
        completion.onPrepareCompleted(result.error == null, result.error);
    }

    @Override
    protected void onCancelled(DbDownloadTaskResult result) {
        // The result is ignored; a cancel always reports the same fixed error.
        completion.onPrepareCompleted(false, new DocumentReaderException(1, "The database download was cancelled"));
    }
}

/*
 * Tests database preparation against a local DatabaseServer that serves a temporary folder. Before
 * each test, a 300 KB file is written as Full/db.dat, the server's URL is set as a system
 * property, and resources already in the application path are removed. The prepare helper starts
 * prepareDatabase and runs the main looper until the completion has reported. The tests cover a
 * single download, an unknown database id, cancelling an auto update, and null input.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.ReaderTestSupport.context;
import static com.ralnevio.documentreader.api.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.ralnevio.documentreader.api.errors.DocumentReaderException;
import com.ralnevio.documentreader.server.DatabaseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DocumentReader reader = DocumentReader.Instance();
    /**
     * 300 × 1024 = 307200 bytes.
     */
    private final byte[] database = new byte[300 * 1024];
    private DatabaseServer server;

    /**
     * success stays null until the completion runs, which is what the waits check. calls counts
     * completions, so a second report after a cancel would show up.
     */
    private static class PrepareRecorder implements IDocumentReaderPrepareCompletion {
        Boolean success;
        DocumentReaderException error;
        int calls;

        @Override
        public void onPrepareCompleted(boolean success, DocumentReaderException error) {
            this.success = success;
            this.error = error;
            calls++;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Makes the content differ from an all-zero file of the same size, so the byte comparison
        // below checks the content and not just the length.
        database[7] = 42;
        File full = folder.newFolder("Full");
        Files.write(new File(full, "db.dat").toPath(), database);
        server = new DatabaseServer(folder.getRoot());
        System.setProperty("com.ralnevio.documentreader.databaseUrl", server.getUrl());
        reader.initApplicationPath(context());
        // Clears files an earlier test left in the shared application path, so each test starts
        // without a database.
        reader.removeExternalResources(reader.applicationPath);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private PrepareRecorder prepare(String databaseId) {
        PrepareRecorder recorder = new PrepareRecorder();
        reader.prepareDatabase(context(), databaseId, recorder);
        waitFor(() -> recorder.success != null);
        return recorder;
    }

    @Test
    public void prepareDatabaseDownloadsItOnce() throws Exception {
        PrepareRecorder first = prepare("Full");
        assertTrue(first.success);
        assertArrayEquals(database, Files.readAllBytes(new File(reader.applicationPath, "db.dat").toPath()));
        // After a successful preparation the download's temporary copy is gone and only the final
        // file remains.
        assertFalse(new File(reader.applicationPath, "temp/db.dat").exists());

        // With the database in place no download is needed, so the closed server is never asked.
        server.close();
        assertTrue(prepare("Full").success);
    }

    @Test
    public void aMissingDatabaseGivesTheReason() {
        PrepareRecorder recorder = prepare("Other");
        assertFalse(recorder.success);
        assertTrue(recorder.error.getMessage().contains("Other is not available"));
    }

    @Test
    public void cancelDBUpdateCancelsTheDownloadAndRemovesTheFiles() {
        PrepareRecorder recorder = new PrepareRecorder();
        reader.runAutoUpdate(context(), "Full", recorder);
        // Tries to cancel on each turn of the looper until cancelDBUpdate reports true, or until
        // the completion has already come.
        waitFor(() -> reader.cancelDBUpdate() || recorder.success != null);
        waitFor(() -> recorder.success != null);
        assertFalse(recorder.success);
        assertEquals("The database download was cancelled", recorder.error.getMessage());
        waitFor(() -> !new File(reader.applicationPath, "temp/db.dat").exists());
        assertFalse(new File(reader.applicationPath, "db.dat").exists());
        // The cancelled run reports exactly once.
        assertEquals(1, recorder.calls);
    }

    @Test
    public void missingInputIsReported() {
        PrepareRecorder recorder = new PrepareRecorder();
        reader.prepareDatabase(null, "Full", recorder);
        // Checked without waiting, so input refusals reach the completion before the call returns.
        // The recorder is reused, so the second assertion sees the null-id error.
        assertEquals(2, recorder.error.getErrorCode());
        reader.runAutoUpdate(context(), null, recorder);
        assertEquals(2, recorder.error.getErrorCode());
    }
}

/*
 * Runs the reader end to end as a Robolectric test. It initializes the reader with the licence
 * bytes, then serves the database folder through a local DatabaseServer and prepares the database
 * from it. Last, it parses a saved raw results file and prints each text field and each graphic
 * field. Each asynchronous step records its outcome in a one-element array, and waitFor idles the
 * main looper until that array is filled, so completions posted to the main looper can run.
 */
package com.ralnevio.documentreader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.params.DocReaderConfig;
import com.ralnevio.documentreader.api.results.DocumentReaderGraphicField;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderTextField;
import com.ralnevio.documentreader.server.DatabaseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host app's part, run under Robolectric by the README's example command. It reads the system
 * properties licence, databaseFolder, databaseId and results.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Polls the condition for up to 60 seconds of wall time, idling 10 ms of main-looper time and
     * sleeping 5 ms on each round. On timeout it returns without failing, so the caller's holder
     * is still null and prints as "null".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        DocumentReader reader = DocumentReader.Instance();

        byte[] licence = Files.readAllBytes(Paths.get(System.getProperty("licence")));
        // A one-element array lets the lambda write a result, because a lambda can only capture
        // effectively final locals. A non-null entry is the sign that the completion ran.
        String[] init = new String[1];
        // The outcome reads "true" or "false", with " - " and the error message appended when
        // there is an error.
        reader.initializeReader(context, new DocReaderConfig(licence), (success, error) ->
                init[0] = success + (error == null ? "" : " - " + error.getMessage()));
        waitFor(() -> init[0] != null);
        System.out.println("Initialization: " + init[0]);

        // The server stays open only while the database is prepared. The property must be set
        // before prepareDatabase, because the download reads it when it runs.
        try (DatabaseServer server = new DatabaseServer(new File(System.getProperty("databaseFolder")))) {
            System.setProperty("com.ralnevio.documentreader.databaseUrl", server.getUrl());
            String[] prepared = new String[1];
            reader.prepareDatabase(context, System.getProperty("databaseId"), (success, error) ->
                    prepared[0] = success + (error == null ? "" : " - " + error.getMessage()));
            waitFor(() -> prepared[0] != null);
            // The size is printed so a failed or skipped download shows up as an absent file.
            File database = new File(context.getFilesDir(), "Regula/db.dat");
            System.out.println("Database prepared: " + prepared[0] + "; " + database + (database.isFile() ? ", " + database.length() + " bytes" : " is absent"));
        }

        String raw = new String(Files.readAllBytes(Paths.get(System.getProperty("results"))), StandardCharsets.UTF_8);
        DocumentReaderResults results = DocumentReaderResults.fromRawResults(raw);
        // A parsed result can lack text or graphic results, so each group is checked for null
        // before its fields are walked.
        if (results.textResult != null) {
            for (DocumentReaderTextField field : results.textResult.fields) {
                System.out.println("Text " + field.getFieldName(context) + " (" + field.getLcidName(context) + "): "
                        + (field.value() == null ? null : field.value().value));
            }
        }
        if (results.graphicResult != null) {
            for (DocumentReaderGraphicField field : results.graphicResult.fields) {
                // getBitmap can return null, which is printed as "no image".
                Bitmap image = field.getBitmap();
                System.out.println("Graphic " + field.fieldType + " on page " + field.pageIndex + ": "
                        + (image == null ? "no image" : image.getWidth() + "x" + image.getHeight()));
            }
        }
    }
}

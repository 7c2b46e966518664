/*
 * Streams a local file as the raw body of an HTTP POST and saves the answer body to a new temp
 * file, which the caller owns. Fixed-length streaming sends the known file size up front, so the
 * body is not buffered in memory first.
 */
package cz.i.rep.client.http;

import cz.i.rep.client.FileUtils;
import cz.i.rep.client.gui.ProgressDoneIF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Uploads a file to the application center.
 */
public class UploadFile {

    /**
     * POSTs the file to the url.
     * 
     * @param reportProgress whether progress hears of the finished upload
     * @return a temp file with the body of the answer
     * @throws IOException also for an HTTP error status
     */
    public static File postFile(String url, File file, String unused, ProgressDoneIF progress, boolean reportProgress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST"); //$NON-NLS-1$
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
        connection.setFixedLengthStreamingMode(file.length());
        OutputStream out = connection.getOutputStream();
        try {
            Files.copy(file.toPath(), out);
        }
        finally {
            out.close();
        }
        // Called once, with 100, after the whole body is written, not during the copy. progress is
        // used only when reportProgress is true, so it may be null otherwise.
        if (reportProgress) progress.progressDone(file.getName(), 100);
        int status = connection.getResponseCode();
        // Any status of 400 or above throws before the answer body is read; for example, a 500
        // gives an IOException naming the status, the message and the url.
        if (status >= 400) throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        File result = FileUtils.createTempFile();
        InputStream in = connection.getInputStream();
        try {
            Files.copy(in, result.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally {
            in.close();
        }
        return result;
    }
}

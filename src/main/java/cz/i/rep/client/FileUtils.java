/*
 * Small file helpers for the client that rethrow IOException as UncheckedIOException, so callers
 * need no checked handling. New files are always created under REPClient's temp or db folder, and
 * the folder is made on demand when it is missing.
 */
package cz.i.rep.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files of the client; a failure is thrown as {@link UncheckedIOException}.
 */
public class FileUtils {

    public static void copy(File from, File to) {
        try {
            // An existing target is overwritten rather than causing a failure.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return a new empty file in the temp folder
     */
    public static File createTempFile() {
        return createFile(REPClient.getInstance().getTempFolder());
    }

    /**
     * @return a new empty file in the DB folder
     */
    public static File createDBFile() {
        return createFile(REPClient.getInstance().getDBFolder());
    }

    public static void deleteFile(File file) {
        // A null file is ignored. The result of delete is not checked, so a missing file raises no
        // error.
        if (file != null) file.delete();
    }

    public static String getFileContent(File file) {
        try {
            // The whole file is read into memory and decoded as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static File createFile(File folder) {
        try {
            // Making the folder here lets these helpers work before initDatabase has created it.
            // The result is ignored because the folder may already exist.
            folder.mkdirs();
            // The name is unique, of the form rep followed by digits and .tmp, and the file is
            // created empty.
            return File.createTempFile("rep", ".tmp", folder); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

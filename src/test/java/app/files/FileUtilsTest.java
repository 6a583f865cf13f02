/*
 * Checks that moveFile keeps the source when the destination folder is absent and moves the bytes
 * intact when it exists, and that clearDirectory returns without throwing on an absent folder.
 */
package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMissingFolderLosesNoFileAndClearsToNothing() throws Exception {
        File take = tmp.newFile("take");
        Files.write(take.toPath(), new byte[] {1, 2, 3});
        // The destination's parent folder does not exist, so the source file must still be in
        // place afterwards.
        FileUtils.moveFile(take.getPath(), tmp.getRoot() + "/missing/take");
        assertTrue(take.isFile());
        FileUtils.moveFile(take.getPath(), tmp.getRoot() + "/moved");
        assertFalse(take.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(tmp.getRoot(), "moved").toPath()));
        FileUtils.clearDirectory(tmp.getRoot() + "/missing");
    }
}

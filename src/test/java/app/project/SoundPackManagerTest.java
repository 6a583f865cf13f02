/*
 * Installs a sound pack from a zip archive in cacheDir and checks where each entry lands. Plain
 * pack files go to soundPackDir under the pack name, replacing an older copy, and visible .mlp
 * demos go to projectDir. Manifest assets of type 3 are copied as .mid files into midiDir, and a
 * name that leads out of the pack is skipped. The test then checks the name list and the folder
 * listing, with all folders placed in the temporary root by ProjectFileTest.useTempDirs.
 */
package app.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundPackManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A short MIDI header; the test only compares it byte for byte after the install.
     */
    private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xE0};

    @Before
    public void setUp() {
        ProjectFileTest.useTempDirs(tmp.getRoot());
    }

    /**
     * Writes a single zip entry under the given path inside the archive.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    @Test
    public void downloadedPackInstallsAndIsListed() throws Exception {
        // The archive is named after the pack, with no extension, and the install must delete it.
        String archive = StoragePaths.cacheDir + "鼓组";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // The manifest lists a type 1 sample with a category and two type 3 entries; the entry
            // starting with "../" must not produce a file outside midiDir.
            put(zip, "鼓组/manifest", ("{\"version\":1,\"asset\":["
                    + "{\"type\":1,\"name\":\"kick\",\"category\":1},"
                    + "{\"type\":3,\"name\":\"节奏\"},"
                    + "{\"type\":3,\"name\":\"../逃逸\"}]}").getBytes(StandardCharsets.UTF_8));
            put(zip, "鼓组/kick", new byte[]{1, 2});
            put(zip, "鼓组/节奏", MIDI);
            put(zip, "鼓组/鼓组-Demo.mlp", "{\"version\":4}".getBytes(StandardCharsets.UTF_8));
            // An .mlp whose name starts with a dot must not be copied to projectDir.
            put(zip, "鼓组/.hidden.mlp", new byte[]{0});
        }
        // An old copy of the pack is replaced.
        new File(StoragePaths.soundPackDir + "鼓组").mkdirs();
        // A file left in an existing pack folder must be gone after the install, so the folder is
        // replaced rather than merged.
        new File(StoragePaths.soundPackDir + "鼓组/旧文件").createNewFile();

        SoundPackManager.installPack("鼓组", false, null);

        String pack = StoragePaths.soundPackDir + "鼓组/";
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(pack + "kick").toPath()));
        assertFalse(new File(pack + "旧文件").exists());
        assertFalse(new File(archive).exists());
        assertTrue(new File(StoragePaths.projectDir + "鼓组-Demo.mlp").isFile());
        assertFalse(new File(StoragePaths.projectDir + ".hidden.mlp").exists());
        assertArrayEquals(MIDI, Files.readAllBytes(new File(StoragePaths.midiDir + "节奏.mid").toPath()));
        // A MIDI name leading out of the pack folder is skipped.
        assertFalse(new File(StoragePaths.midiDir + "../逃逸.mid").exists());

        // Adding "鼓组" twice keeps a single entry, and the list keeps the order in which names were
        // first added.
        SoundPackManager.addToNameList("鼓组");
        SoundPackManager.addToNameList("钢琴");
        SoundPackManager.addToNameList("鼓组");
        assertArrayEquals(new String[]{"鼓组", "钢琴"}, SoundPackManager.readNameList());
        // listPackDirs returns only folders that exist under soundPackDir; "钢琴" is on the name
        // list but has no folder.
        assertArrayEquals(new String[]{"鼓组"}, SoundPackManager.listPackDirs());
    }
}

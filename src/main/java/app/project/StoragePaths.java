/*
 * Holds the app's storage paths as static strings, filled once by initDirectories from external
 * storage and the app name resource. Fields stay null until that call, so it must run before any
 * other code reads them. Each directory path ends in "/", so callers append file names directly,
 * for example projectDir + name + ".mlp".
 */
package app.project;

import android.content.Context;
import android.os.Environment;

import com.solderia.coolbeat.R;

import java.io.File;

public class StoragePaths {
    public static String storageRoot;
    public static String cacheDir;
    public static String tempAudioDataPath; // "tempAudioData"
    public static String tempProjectPackPath; // "tempPrjPack"
    public static String projectDir; // "/我的工程/";
    public static String exportAudioDir; // "/导出的音频/";
    public static String clipDir; // "/我的音频片段/";
    public static String audioDataDir;//"/AudioData/";
    public static String audioEditCacheDir;//"/AudioEditCache/";
    public static String midiDir; // "/midi文件/";
    public static String soundPackDir; // "/音色库/"
    public static String soundFontDir;
    public static String nameListPath; // "/.sdpklst"

    /**
     * cacheDir is set first because the two temp paths and the AudioData and AudioEditCache
     * directories are built from it.
     */
    public static void initDirectories(Context context) {
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        cacheDir = Environment.getExternalStorageDirectory()
                + "/"+context.getResources().getString(R.string.software_name)+"/缓存/";
        File cacheDirFile = new File(cacheDir);
        // A directory is made only when missing, and the result of mkdirs is not checked, so a
        // failed creation goes unnoticed here.
        if (!cacheDirFile.exists())
            cacheDirFile.mkdirs();

        // Both temp paths are file locations only; no directory is created for them.
        tempAudioDataPath = cacheDir + "tempAudioData";
        tempProjectPackPath = cacheDir + "tempPrjPack";

        projectDir = Environment.getExternalStorageDirectory()
                + "/"+context.getResources().getString(R.string.software_name)+"/我的工程/";
        File projectDirFile = new File(projectDir);
        if (!projectDirFile.exists())
            projectDirFile.mkdirs();

        exportAudioDir = Environment.getExternalStorageDirectory()
                + "/"+context.getResources().getString(R.string.software_name)+"/导出的音频/";
        File exportAudioDirFile = new File(exportAudioDir);
        if (!exportAudioDirFile.exists())
            exportAudioDirFile.mkdirs();

        clipDir = Environment.getExternalStorageDirectory()
                + "/"+context.getResources().getString(R.string.software_name)+"/我的音频片段/";
        File clipCategoryDirFile = new File(clipDir);
        if (!clipCategoryDirFile.exists())
            clipCategoryDirFile.mkdirs();

        audioDataDir = cacheDir + "AudioData/";
        File audioDataDirF = new File(audioDataDir);
        if (!audioDataDirF.exists())
            audioDataDirF.mkdirs();

        audioEditCacheDir = cacheDir + "AudioEditCache/";
        File audioEditCacheDirF = new File(audioEditCacheDir);
        if (!audioEditCacheDirF.exists())
            audioEditCacheDirF.mkdirs();

        midiDir = Environment.getExternalStorageDirectory()
                + "/"+context.getResources().getString(R.string.software_name)+"/midi文件/";
        File midiDirF = new File(midiDir);
        if (!midiDirF.exists())
            midiDirF.mkdirs();

        soundPackDir = Environment.getExternalStorageDirectory()
                + "/"+context.getResources().getString(R.string.software_name)+"/音色库/";
        File soundPackDirF = new File(soundPackDir);
        if (!soundPackDirF.exists())
            soundPackDirF.mkdirs();

        soundFontDir = Environment.getExternalStorageDirectory()
                + "/"+context.getResources().getString(R.string.software_name)+"/SoundFont/";
        File soundFontDirF = new File(soundFontDir);
        if (!soundFontDirF.exists())
            soundFontDirF.mkdirs();

        // The name list sits directly at the external storage root, outside the app's folder, and
        // the file is not created here.
        nameListPath = Environment.getExternalStorageDirectory() + "/.sdpklst";
    }
}

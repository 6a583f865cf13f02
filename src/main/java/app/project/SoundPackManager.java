/*
 * Installs sound packs into soundPackDir, copying them from app assets or extracting an archive
 * from cacheDir, then copies the pack's project files into projectDir and, following its manifest,
 * type 3 assets into midiDir as .mid files. A JSON array at nameListPath keeps pack names:
 * readNameList reads it, and addToNameList extends it without duplicates. All paths come from
 * StoragePaths, so initDirectories must have run first.
 */
package app.project;

import android.content.res.AssetManager;
import android.support.annotation.Nullable;

import app.files.FileUtils;
import app.files.JsonFiles;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音色库管理器，音色库安装、卸载、管理等
 */
public class SoundPackManager {

    /** 读取已安装的音色库目录列表 */
    public static String[] listPackDirs() {
        // File.list gives null when the directory is missing or is not a directory.
        return new File(StoragePaths.soundPackDir).list();
    }

    /** 读取音色库名字清单 */
    public static String[] readNameList() {
        JSONArray json = JsonFiles.loadArray(StoragePaths.nameListPath);
        // Stays null when loadArray gives null; an entry whose getString fails is left null in the
        // result.
        String[] rl = null;
        if (json != null) {
            rl = new String[json.length()];
            for (int i = 0; i < json.length(); ++i) {
                try {
                    String name = json.getString(i);
                    rl[i] = name;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return rl;
    }

    /** 在音色清单中添加名字 */
    public static void addToNameList(String obj) {
        JSONArray json = JsonFiles.loadArray(StoragePaths.nameListPath);
        if (json == null)
            json = new JSONArray();

        // A linear search, and the file is rewritten only when the name is absent, so a repeated
        // name is never added twice.
        boolean need = true;
        for (int i = 0; i < json.length(); ++i) {
            try {
                String name = json.getString(i);
                if (obj.equals(name)) {
                    need = false;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (need) {
            json.put(obj);
            JsonFiles.saveArray(json, StoragePaths.nameListPath);
        }
    }

    /** 安装音色库 */
    public static void installPack(String fileName, boolean isAsset, @Nullable AssetManager am) {
        // The pack is expected to land in a folder named after fileName, and the steps below read
        // from there.
        String exPackPath = StoragePaths.soundPackDir + fileName + "/";
        try {
            //复制
            if (isAsset) {
                // The asset path copies over any existing folder without deleting it first.
                FileUtils.copyAsset(am, fileName, StoragePaths.soundPackDir);
            } else {
                // For an archive the old folder is removed before extraction, and the cached
                // archive is deleted afterwards.
                if (new File(exPackPath).exists())
                    deletePack(fileName);

                String srcPath = StoragePaths.cacheDir + fileName;
                FileUtils.extract(srcPath, StoragePaths.soundPackDir);
                new File(srcPath).delete();//删除缓存文件
            }

            //复制工程文件到工程区
            File[] prjs = new File(exPackPath).listFiles();
            if (prjs != null && prjs.length > 0) {
                for (File prj : prjs) {
                    // Hidden names are skipped, and only names ending in "mlp" are copied.
                    if (!prj.getName().startsWith(".")
                            && prj.getName().endsWith("mlp"))
                        FileUtils.copyFile(exPackPath + prj.getName(),
                                StoragePaths.projectDir + prj.getName());
                }
            }

            //复制MIDI文件
            JSONObject json = JsonFiles.loadObject(exPackPath + "manifest");
            JSONArray jarry = json.getJSONArray("asset");
            if (jarry != null) {
                for (int i = 0; i < jarry.length(); ++i) {
                    JSONObject aj = jarry.getJSONObject(i);
                    if (aj.getInt("type") == 3) {
                        String srcPath = aj.getString("name");
                        // An entry is skipped unless its source resolves inside the pack folder
                        // and its target resolves inside midiDir.
                        if (!isInsideDir(exPackPath, exPackPath + srcPath)
                                || !isInsideDir(StoragePaths.midiDir, StoragePaths.midiDir + srcPath + ".mid"))
                            continue;
                        FileUtils.copyFile(exPackPath + srcPath,
                                StoragePaths.midiDir + srcPath + ".mid");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 判断路径是否位于指定目录之内 */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        // Canonical paths resolve ".." and links before comparing; the added separator means the
        // base itself and a sibling sharing its prefix, such as "/packs2" against "/packs", do not
        // count as inside.
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /** 删除音色库 */
    private static void deletePack(String packName) {
        String packPath = StoragePaths.soundPackDir + packName;
        FileUtils.deleteRecursively(packPath);
    }
}

package app.project;

import android.content.Context;
import android.content.res.AssetManager;

import app.files.FileUtils;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.SoundFontPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first run's install of the bundled assets, with the calls MainActivity makes. */
@RunWith(RobolectricTestRunner.class)
public class BundledAssetsTest {

    @Test
    public void firstRunInstallsThePackAndLoadsTheDemoProject() {
        Context context = RuntimeEnvironment.getApplication();
        AssetManager assets = context.getAssets();
        StoragePaths.initDirectories(context);
        UiResources.SAMPLER_NAMES = context.getResources().getStringArray(R.array.track_type);
        UiResources.DRUM_NAMES = context.getResources().getStringArray(R.array.automation);
        SoundEngine.releaseEngine();
        SoundEngine engine = SoundEngine.getInstance();
        engine.init(assets);
        SoundEngine.createEngine();

        SoundPackManager.installPack("BasicSoundPack", true, assets);
        SoundPackManager.addToNameList("BasicSoundPack");
        FileUtils.copyAsset(assets, "SoundFonts", StoragePaths.soundFontDir);

        assertTrue(Arrays.asList(SoundPackManager.readNameList()).contains("BasicSoundPack"));
        assertTrue(new File(StoragePaths.midiDir + "Melody.mid").exists());
        assertTrue(ProjectFile.loadProject("BasicSoundPack-Demo"));
        assertEquals(3, engine.tracks.size());
        assertTrue(engine.tracks.get(0) instanceof Sampler);
        Drum drum = (Drum) engine.tracks.get(1);
        assertEquals(3, drum.channels.size());
        assertEquals(0, drum.channels.get(0).loadResult);
        assertEquals(16, drum.sections.get(0).notes.size());
        assertTrue(((Audio) engine.tracks.get(2)).fileName != null);

        SoundFontPlayer player = (SoundFontPlayer) engine.addTrack(3);
        assertTrue(player.loadSoundFont(StoragePaths.soundFontDir + "TimGM6mb.sf2"));
        assertTrue(player.listPresets().size() > 100);
    }
}

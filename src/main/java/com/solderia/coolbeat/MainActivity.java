/*
 * Runs the main editing screen of a music app as a libGDX AndroidApplication. onCreate sets static
 * sizes, creates the dialogs, embeds the engine view and binds the widgets, then starts auto-save,
 * MIDI input and the native sound engine before loading a project on a worker thread. Most shared
 * state lives in static fields of SoundEngine and LayoutConstants: the selected track, section and
 * drum channel, and copiedSection, which marks a recording in progress. Engine callbacks post
 * numbered messages to UiMessageHandler so that views change on the UI thread, while file, network
 * and audio work runs on plain threads. Every exit this screen starts goes through
 * releaseAndFinish.
 */
package com.solderia.coolbeat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.dialog.AgreementDialog;
import app.dialog.AudioProcessDialog;
import app.dialog.ExportDialog;
import app.dialog.FxDialog;
import app.dialog.ImportDialog;
import app.dialog.InstrumentDialog;
import app.dialog.MixerDialog;
import app.dialog.OptionDialog;
import app.dialog.PermissionDialog;
import app.dialog.ProDialog;
import app.dialog.ServiceDialog;
import app.dialog.TempoDialog;
import app.dialog.TrackLoadDialog;
import app.files.FileUtils;
import app.files.PrefsManager;
import files.ProjectEvents;
import files.TextStyle;
import app.files.ToastHelper;
import app.network.CoolBeatClient;
import app.project.ProjectFile;
import app.project.SoundPackManager;
import app.project.StoragePaths;

import graphics.ArgbColor;
import graphics.TextImage;
import ca.b_2;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.DrumChannel;
import com.solderia.coolbeat.engine.Note;
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.Section;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.SoundFontPlayer;
import com.solderia.coolbeat.engine.Track;
import com.solderia.coolbeat.midi.InstrumentNames;
import com.solderia.coolbeat.midi.MidiDeviceAdapter;
import com.solderia.coolbeat.midi.MidiFileException;
import com.solderia.coolbeat.midi.NoteEvent;
import com.solderia.coolbeat.midi.NoteSequence;
import com.solderia.coolbeat.view.DrumChannelList;
import com.solderia.coolbeat.view.FXPanel;
import com.solderia.coolbeat.view.KeyboardView;
import com.solderia.coolbeat.view.SideKeyboardView;
import com.solderia.coolbeat.view.SideRulerView;
import com.solderia.coolbeat.view.TrackList;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.HorizontalScroller;
import com.solderia.coolbeat.widget.Knob;
import com.solderia.coolbeat.widget.Label;
import com.solderia.coolbeat.widget.LabelButton;
import com.solderia.coolbeat.widget.Slider;
import com.solderia.coolbeat.widget.VerticalScroller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 项目编辑界面
 */

public class MainActivity extends AndroidApplication implements AgreementDialog.AgreementListener, AudioProcessDialog.ProcessListener, ExportDialog.ExportListener, ImportDialog.FileSelectListener, TrackLoadDialog.SoundSelectListener, OptionDialog.OptionListener, PermissionDialog.PermissionListener, ProDialog.ProListener, ServiceDialog.ServiceListener, TempoDialog.TempoListener, ProjectEvents.ProjectListener, LayoutConstants.EngineListener, MidiDeviceAdapter.MidiEventListener, DrumChannelList.DrumChannelListener, FXPanel.FXPanelListener, KeyboardView.KeyListener, SideKeyboardView.KeyListener, TrackList.TrackListener, Button.ButtonListener, LabelButton.LabelButtonListener {
    /**
     * These mode codes pick which buttons applyModeVisibility shows, and the code does not pair
     * them the way the names suggest. showProjectView passes VIEW_DRUM. A piano roll section
     * passes VIEW_AUDIO, a drum roll VIEW_AUTOMATION, an automation section VIEW_EDIT and an audio
     * section VIEW_SAMPLER.
     */
    private static final int VIEW_MIDI = 0;
    private static final int VIEW_DRUM = 1;
    private static final int VIEW_AUDIO = 2;
    private static final int VIEW_AUTOMATION = 3;
    private static final int VIEW_EDIT = 4;
    private static final int VIEW_SAMPLER = 5;
    private static final int VIEW_MASTER = 6;
    /**
     * Both flags are public and static. applyPreferences loads them from preferences at start, the
     * mixer and master-track toggles change them in onCheckedChange, and savePreferences writes
     * them back on exit.
     */
    public static boolean showMixer;
    public static boolean showMasterTrack;
    /**
     * Holds the open project's name with no folder or extension; null means no name is set yet.
     * loadProjectOnStart reads and sets it on a worker thread, saving sets it to the typed name,
     * and a new project clears it. If it is already non-null when loadProjectOnStart reaches its
     * name lookup, that method deletes temp.mlp instead of looking up a name.
     */
    private String projectName = null;

    /**
     * The order of steps matters. The handler and toaster exist before any callback can fire, and
     * static sizes are set before the layout is inflated. The dialogs exist before bindViews wires
     * the buttons that open them, and the engine view is built before bindViews because bindViews
     * registers names with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new UiMessageHandler(this);
        messageToaster = new ToastHelper(this);
        editHistory = new ArrayList<>();
        initDimensions();
        initControllers();
        setContentView(R.layout.activity_main);
        // 窗口常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initEngineView();
        bindViews();
        // Fills the tempo and time signature labels from SoundEngine's current values. These two
        // calls need both the bound labels and the engine view, so they follow bindViews.
        onTempoChanged();
        onTimeSignatureChanged();
        // Restores the toggle states. It uses mixerButton, trackList and other bound widgets, so
        // it can only run after bindViews.
        applyPreferences();
        startAutoSaveTimer();
        // 创建midiManager
        midiManager = new MidiDeviceAdapter(this);
        midiManager.setListener(this);
        midiManager.open();
        // init receives the asset manager first, then createEngine builds the native engine. Later
        // calls such as setPlayState and releaseEngine act on that engine.
        SoundEngine.getInstance().init(getAssets());
        // 创建jni引擎
        SoundEngine.createEngine();
        // Starts in the project view. showProjectView only leaves solo mode and moves the playhead
        // when a non-automation section is already selected.
        showProjectView();
        // Startup gate. A version change while ctft is unset shows the agreement dialog, and its
        // AGREE choice resumes at the permission check. Otherwise the project loads at once if
        // storage access is granted; if not, the permission dialog asks first and
        // onRequestPermissionsResult starts the load after a grant.
        if (checkVersionChanged())
            agreementDialog.show();
        else if (hasStoragePermission())
            loadProjectOnStart();
        else
            permissionHelper.show();
    }

    /**
     * However the screen goes, the auto-save timer and the MIDI ports go with it.
     */
    @Override
    protected void onDestroy() {
        autoSaveTimer.cancel();
        midiManager.close();
        super.onDestroy();
    }

    /**
     * Leaving the foreground stops playback and any recording in progress, and unchecks both
     * buttons so they match the engine. The loaded project stays in memory.
     */
    @Override
    protected void onStop() {
        SoundEngine.setPlayState(false);
        playButton.setChecked(false);
        stopRecording();
        recordButton.setChecked(false);
        super.onStop();
    }

    /**
     * Entering or leaving multi-window mode stores showMixer as false in preferences, then has the
     * track list recompute which controls it shows.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        PrefsManager.getInstance().beginEdit();
        PrefsManager.getInstance().putBoolean("showMixer", false);
        PrefsManager.getInstance().commit();
        trackList.updateControlVisibility();
    }

    /**
     * Runs on a new thread because it touches storage, the network and project files; UI work
     * inside is posted with runOnUiThread. It creates the directories, refreshes ctft for a
     * logged-in user and restores a kept temp project on first verification. It then resolves
     * which project to open, loads it, refreshes the UI and finally sends engine command 8 with 1.
     * onCreate, onChoice on AGREE and a granted storage request all call it.
     */
    private void loadProjectOnStart() {
        // 初始化目录
        new Thread() {
            @Override
            public void run() {
                StoragePaths.initDirectories(MainActivity.this);
                // A stored id above 0 marks a logged-in user. The default -1, or 0, skips the
                // server query.
                int userId = PrefsManager.getInstance().getInt("id", -1);
                if (userId > 0) {
                    showProgressOnUi(R.string.configuring);
                    int res = CoolBeatClient.fetchProState(userId);
                    // Only a non-negative result updates ctft: 1 sets it, any other non-negative
                    // value clears it, and a negative result keeps the stored value.
                    if (res >= 0) {
                        PrefsManager.getInstance().beginEdit();
                        PrefsManager.getInstance().putBoolean("ctft", res == 1);
                        PrefsManager.getInstance().commit();
                    }
                    hideProgress();
                }
                // Runs once, the first time ctft is found true: verified is set so this block does
                // not repeat. If temp.mlp exists, it is copied under a fixed new name, which
                // becomes projectName and so skips the name lookup below.
                if (PrefsManager.getInstance().getBoolean("ctft", false) && !PrefsManager.getInstance().getBoolean("verified", false)) {
                    PrefsManager.getInstance().beginEdit();
                    PrefsManager.getInstance().putBoolean("verified", true);
                    PrefsManager.getInstance().commit();
                    if ((new File(StoragePaths.projectDir + "temp.mlp")).exists()) {
                        FileUtils.copyFile(StoragePaths.projectDir + "temp.mlp", StoragePaths.projectDir + "临时工程.mlp");
                        projectName = "临时工程";
                    }
                }
                // Name lookup when no name is set yet. An explicit projectName extra wins after
                // getFileName strips it. Otherwise, unless the newProject extra is true, the last
                // opened project is used; with no last project this is a first run, which installs
                // the basic sound pack and sound fonts and opens the demo. With newProject true,
                // projectName stays null and nothing loads.
                if (projectName == null) {
                    projectName = getIntent().getStringExtra("projectName");
                    if (projectName == null) {
                        if (!getIntent().getBooleanExtra("newProject", false)) {
                            String lastProject = PrefsManager.getInstance().getString("lastProject", null);
                            if (lastProject == null) {
                                // 首次运行
                                showProgressOnUi(R.string.install_basic_sound);
                                // 创建默认波表库
                                SoundPackManager.installPack("BasicSoundPack", true, getAssets());
                                // 加入名单
                                SoundPackManager.addToNameList("BasicSoundPack");
                                // 拷贝默认音色库文件
                                FileUtils.copyAsset(getAssets(), "SoundFonts", StoragePaths.soundFontDir);
                                hideProgress();
                                projectName = "BasicSoundPack-Demo";
                            } else
                                projectName = FileUtils.getFileName(lastProject, true, true);
                        }
                    } else
                        projectName = FileUtils.getFileName(projectName, true, true);
                } else
                    // 删除临时工程
                    FileUtils.deleteFile(StoragePaths.projectDir + "temp.mlp");
                // A failed load only shows a toast. lastProject and the UI change only after a
                // successful load, and the UI refresh is posted because this code runs on a
                // worker.
                if (projectName != null) {
                    showProgressOnUi(R.string.loading_project);
                    if (ProjectFile.loadProject(projectName)) {
                        showMessageResource(R.string.load_success);
                        PrefsManager.getInstance().beginEdit();
                        PrefsManager.getInstance().putString("lastProject", projectName);
                        PrefsManager.getInstance().commit();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // refreshTrackList runs before the selection and label updates so
                                // that they see the loaded tracks. showTutorialDialog comes last
                                // and shows nothing once its preference flag is set.
                                refreshTrackList();
                                updateSelectionButtons();
                                updateTrackNameLabel();
                                onTempoChanged();
                                onTimeSignatureChanged();
                                updateMasterKnobs();
                                showTutorialDialog();
                            }
                        });
                    } else
                        showMessageResource(R.string.load_failed);
                }
                // Runs whether or not a project loaded, after the progress dialog closes. The
                // engine gets command 8 with 1, the same pair showProjectView sends.
                hideProgress();
                engineView.sendCommand(8, 1);
            }
        }.start();
    }

    /**
     * Shared exit path for the back dialog, the agreement choices, and the store, tutorial,
     * document, about, privacy, purchase and restore screens. It resets the transport and track
     * list, sends engine command 8 with 0 and saves the toggle preferences. It then stops the
     * auto-save timer and MIDI, stops playback and releases the native engine before finish.
     * Callers start their next activity after it returns.
     */
    private void releaseAndFinish() {
        resetPlayback();
        engineView.sendCommand(8, 0);
        savePreferences();
        autoSaveTimer.cancel();
        midiManager.close();
        SoundEngine.setPlayState(false);
        SoundEngine.releaseEngine();
        finish();
    }

    /**
     * The timer thread only posts message 1 to AutoSaveHandler, which is created here on the UI
     * thread. The save itself runs on a further thread that the handler starts, and only while
     * ctft is set. The first save comes at 30 s, then at 60 s, 90 s and so on until the timer is
     * cancelled.
     */
    private void startAutoSaveTimer() {
        autoSaveHandler = new AutoSaveHandler(this);
        autoSaveTimer = new Timer();
        TimerTask autoSaveTask = new TimerTask() {
            @Override
            public void run() {
                autoSaveHandler.sendEmptyMessage(1);
            }
        };
        // 每三十秒存档
        autoSaveTimer.schedule(autoSaveTask, 30000L, 30000L);
    }

    /**
     * Returns true only when the installed versionCode differs from the stored one and ctft is
     * false; that makes onCreate show the agreement dialog. With ctft true, a new version is
     * recorded at once and false is returned. An unchanged version or a failed package lookup also
     * returns false. versionCode stays in the field so onChoice can store it after AGREE.
     */
    private boolean checkVersionChanged() {
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            int lastVersionCode = PrefsManager.getInstance().getInt("versionCode", 0);
            if (versionCode != lastVersionCode) {
                if (PrefsManager.getInstance().getBoolean("ctft", false)) {
                    PrefsManager.getInstance().beginEdit();
                    PrefsManager.getInstance().putInt("versionCode", versionCode);
                    PrefsManager.getInstance().commit();
                    return false;
                } else
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills static sizes and string tables in UiResources, KeyboardView and LayoutConstants from
     * resources, before onCreate inflates the layout. Triplets, box select and multi-select start
     * off on every launch, whatever state they were left in.
     */
    private void initDimensions() {
        // 获取密度
        UiResources.screenDensity = getResources().getDisplayMetrics().density;
        // 设置键盘宽度
        KeyboardView.keyWidth = UiResources.dpToPx(46);
        // 设置轨道高度
        LayoutConstants.trackHeight = getResources().getDimensionPixelSize(R.dimen.track_height);
        // 设置标尺高度
        LayoutConstants.rulerHeight = getResources().getDimensionPixelSize(R.dimen.ruler_height);
        // 设置按键高度
        LayoutConstants.sideKeyHeight = getResources().getDimensionPixelSize(R.dimen.sidekey_height);
        // 设置侧栏按键高度
        LayoutConstants.sideButtonHeight = getResources().getDimensionPixelSize(R.dimen.sidebutton_height);
        // 设置线条宽度
        LayoutConstants.lineThin = getResources().getDimensionPixelSize(R.dimen.line_thin);
        LayoutConstants.lineNormal = getResources().getDimensionPixelSize(R.dimen.line_normal);
        LayoutConstants.lineBold = getResources().getDimensionPixelSize(R.dimen.line_bold);
        // 关闭三连音
        LayoutConstants.tripletEnabled = false;
        // 关闭盒子选择
        LayoutConstants.boxSelectEnabled = false;
        // 关闭多选
        LayoutConstants.multiSelectEnabled = false;

        // These arrays are read later by index. bindViews and onModeItemSelected index
        // MASTER_AUTOMATION_NAMES by the master automation index, and bindViews also registers the
        // track type, automation and master automation names with the engine.
        UiResources.TRACK_TYPE_NAMES = getResources().getStringArray(R.array.track_type);
        UiResources.AUTOMATION_NAMES = getResources().getStringArray(R.array.automation);
        UiResources.MASTER_AUTOMATION_NAMES = getResources().getStringArray(R.array.master_automation);
        UiResources.DISTORTION_NAMES = getResources().getStringArray(R.array.distortion_type);
        UiResources.RESULT_MESSAGES = getResources().getStringArray(R.array.result);
        // The icon typeface is loaded once here and set on the shared paint that renderTextImage
        // uses for every text image.
        UiResources.iconTypeface = Typeface.createFromAsset(getAssets(), "hwxh.ttf");
    }

    /**
     * Creates each dialog once and registers this activity as the listener of each one that takes
     * a listener. The FX dialog reports through its fxPanel, while InstrumentDialog and
     * MixerDialog get no listener. The progress dialog cannot be cancelled by back or an outside
     * touch, so it stays up until hideProgress.
     */
    private void initControllers() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        permissionHelper = new PermissionDialog(this);
        permissionHelper.setListener(this);
        dialogHelper = new OptionDialog(this);
        dialogHelper.setListener(this);
        fxController = new FxDialog(this);
        fxController.fxPanel.setCallback(this);
        instrumentEditor = new InstrumentDialog(this);
        tempoDialog = new TempoDialog(this);
        tempoDialog.setListener(this);
        sampleLoader = new TrackLoadDialog(this);
        sampleLoader.setListener(this);
        importDialog = new ImportDialog(this);

        importDialog.setFileSelectListener(this);
        exportDialog = new ExportDialog(this);
        exportDialog.setListener(this);
        serviceHelper = new ServiceDialog(this);
        serviceHelper.setListener(this);
        proPromptDialog = new ProDialog(this);
        proPromptDialog.setListener(this);
        mixerDialog = new MixerDialog(this);
        audioProcessor = new AudioProcessDialog(this);
        audioProcessor.setListener(this);
        agreementDialog = new AgreementDialog(this);
        agreementDialog.setListener(this);
    }

    /**
     * Hosts the engine. The LayoutConstants instance goes to libGDX's initializeForView, which
     * returns the view placed inside the kernelView frame. The engine reports back through the
     * engine and project listeners set here, and accelerometer and compass input are turned off.
     */
    private void initEngineView() {
        engineView = new LayoutConstants();
        engineView.setEngineListener(this);
        engineView.setProjectListener(this);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useCompass = false;
        View view = initializeForView(engineView, config);
        FrameLayout kernelContainer = findViewById(R.id.kernelView);
        kernelContainer.addView(view);
    }

    /**
     * Looks up every widget and registers this activity as its listener, so the onClick and
     * onCheckedChange overloads dispatch by comparing the sender with these fields. It also
     * registers the name tables with the engine, links the scrollers, and wires the master knobs
     * and the velocity slider straight to SoundEngine.
     */
    private void bindViews() {
        // 侧栏
        sideViewLayout = findViewById(R.id.sideViewLayout);
        // 主界面
        trackListLayout = findViewById(R.id.trackListLayout);
        // 主播放键盘
        keyboardLayout = findViewById(R.id.keyboardLayout);
        // 主调轨道
        masterTrackLayout = findViewById(R.id.masterTrackLayout);
        // 主界面按钮界面
        actionLayout = findViewById(R.id.actionLayout);
        // 力度值栏
        velocityLayout = findViewById(R.id.velocityLayout);
        // 按钮
        // 播放按键
        playButton = findViewById(R.id.playButton);
        // 移指针按钮
        replayButton = findViewById(R.id.replayButton);
        // 录下按钮
        recordButton = findViewById(R.id.recordButton);
        // 循环按钮
        loopButton = findViewById(R.id.loopButton);
        // 键盘按钮
        keyboardButton = findViewById(R.id.keyboardButton);
        // 关闭按钮
        closeButton = findViewById(R.id.closeButton);
        playButton.setListener(this);
        replayButton.setListener(this);
        recordButton.setListener(this);
        loopButton.setListener(this);
        keyboardButton.setListener(this);
        closeButton.setListener(this);
        // 速度值栏
        tempoLayout = findViewById(R.id.tempoLayout);
        // Tapping anywhere on the tempo area opens the tempo dialog.
        tempoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempoDialog.show();
            }
        });
        // 拍子板
        tempoLabel = findViewById(R.id.tempoLabel);
        // 拍号板
        timeSignatureLabel = findViewById(R.id.timeSignatureLabel);
        // 力度板
        velocityLabel = findViewById(R.id.velocityLabel);
        // 力度标线板
        velocityTitleLabel = findViewById(R.id.velocityTitleLabel);
        // 轨道名字板
        trackNameLabel = findViewById(R.id.trackNameLabel);
        // 隐私协议栏
        privacyPolicyButton = findViewById(R.id.privacyPolicyButton);
        // 指导文档栏
        documentButton = findViewById(R.id.documentButton);
        // 保存工程栏
        saveProjectButton = findViewById(R.id.saveProjectButton);
        // 导出音频栏
        exportAudioButton = findViewById(R.id.exportAudioButton);
        // 新建工程栏
        newProjectButton = findViewById(R.id.newProjectButton);
        // 功能栏
        // 混音器栏
        mixerButton = findViewById(R.id.mixerButton);
        // 主调轨道栏
        masterTrackButton = findViewById(R.id.masterTrackButton);
        // 框选栏
        boxSelectButton = findViewById(R.id.boxSelectButton);
        // 多选栏
        multiSelectButton = findViewById(R.id.multiSelectButton);
        // 复制笔记栏
        cloneNoteButton = findViewById(R.id.cloneNoteButton);
        // 设置自动化值栏
        setAutoValueButton = findViewById(R.id.setAutoValueButton);
        // 弯音范围栏
        pitchRangeButton = findViewById(R.id.pitchRangeButton);
        // 删除笔记栏
        deleteNoteButton = findViewById(R.id.deleteNoteButton);
        // 导入MIDI栏
        importMidiButton = findViewById(R.id.importMidiButton);
        // 导出MIDI栏
        exportMidiButton = findViewById(R.id.exportMidiButton);
        // 量化栏
        quantizeButton = findViewById(R.id.quantizeButton);
        // 修剪音频栏
        cropAudioButton = findViewById(R.id.cropAudioButton);
        // 反转音频栏
        reverseButton = findViewById(R.id.reverseButton);
        // 调整音高栏
        transposeButton = findViewById(R.id.transposeButton);
        // 速度变换栏
        changeRateButton = findViewById(R.id.changeRateButton);
        // 对齐速度栏
        alignTempoButton = findViewById(R.id.alignTempoButton);
        // 音频增益栏
        audioGainButton = findViewById(R.id.audioGainButton);
        // 淡入音频栏
        fadeInButton = findViewById(R.id.fadeInButton);
        // 淡出音频栏
        fadeOutButton = findViewById(R.id.fadeOutButton);
        // 撤销修改栏
        undoButton = findViewById(R.id.undoButton);
        // 导出所选栏
        exportSelectionButton = findViewById(R.id.exportSelectionButton);
        // 节拍器栏
        metronomeButton = findViewById(R.id.metronomeButton);
        // 网格吸附栏
        snapGridButton = findViewById(R.id.snapGridButton);
        // 三连音栏
        tripletButton = findViewById(R.id.tripletButton);
        // 独奏模式栏
        onlyPlaySoloButton = findViewById(R.id.onlyPlaySoloButton);
        // 商店栏
        storeButton = findViewById(R.id.storeButton);
        // 联系客服栏
        serviceButton = findViewById(R.id.serviceButton);
        // 查看指南栏
        tutorialButton = findViewById(R.id.tutorialButton);
        // 关于栏
        aboutButton = findViewById(R.id.aboutButton);
        privacyPolicyButton.setListener(this);
        documentButton.setListener(this);
        saveProjectButton.setListener(this);
        exportAudioButton.setListener(this);
        newProjectButton.setListener(this);
        mixerButton.setListener(this);
        masterTrackButton.setListener(this);
        boxSelectButton.setListener(this);
        multiSelectButton.setListener(this);
        cloneNoteButton.setListener(this);
        setAutoValueButton.setListener(this);
        pitchRangeButton.setListener(this);
        deleteNoteButton.setListener(this);
        importMidiButton.setListener(this);
        exportMidiButton.setListener(this);
        quantizeButton.setListener(this);
        cropAudioButton.setListener(this);
        reverseButton.setListener(this);
        transposeButton.setListener(this);
        changeRateButton.setListener(this);
        alignTempoButton.setListener(this);
        audioGainButton.setListener(this);
        fadeInButton.setListener(this);
        fadeOutButton.setListener(this);
        undoButton.setListener(this);
        exportSelectionButton.setListener(this);
        metronomeButton.setListener(this);
        snapGridButton.setListener(this);
        tripletButton.setListener(this);
        onlyPlaySoloButton.setListener(this);
        storeButton.setListener(this);
        serviceButton.setListener(this);
        tutorialButton.setListener(this);
        aboutButton.setListener(this);
        newTrackButton = findViewById(R.id.newTrackButton);
        loadSoundButton = findViewById(R.id.loadSoundButton);
        importAudioButton = findViewById(R.id.importAudioButton);
        editInstButton = findViewById(R.id.editInstButton);
        fxButton = findViewById(R.id.fxButton);
        autoButton = findViewById(R.id.autoButton);
        editSectionButton = findViewById(R.id.editSectionButton);
        cloneSectionButton = findViewById(R.id.cloneSectionButton);
        renameButton = findViewById(R.id.renameButton);
        deleteButton = findViewById(R.id.deleteButton);
        newTrackButton.setListener(this);
        loadSoundButton.setListener(this);
        importAudioButton.setListener(this);
        editInstButton.setListener(this);
        fxButton.setListener(this);
        autoButton.setListener(this);
        editSectionButton.setListener(this);
        cloneSectionButton.setListener(this);
        renameButton.setListener(this);
        deleteButton.setListener(this);

        // 通知引擎名字变量
        for (String name : UiResources.TRACK_TYPE_NAMES)
            engineView.addName(name);
        // 通知引擎名字变量
        for (String name : UiResources.AUTOMATION_NAMES)
            engineView.addName(name);
        // 通知引擎名字变量
        for (String name : UiResources.MASTER_AUTOMATION_NAMES)
            engineView.addName(name);
        // The keyboard scroller only reports its position. The horizontal offset is copied to the
        // keyboard view so the keys move with it, and the vertical offset is ignored.
        HorizontalScroller keyboardScroller = findViewById(R.id.keyboardScroller);
        keyboardScroller.setCallback(new HorizontalScroller.ScrollListener() {
            @Override
            public void onScrolled(int newX, int newY) {
                // 同步滚动到虚拟键盘
                keyboardView.scrollTo(newX, 0);
            }
        });
        keyboardView = findViewById(R.id.keyboardView);
        keyboardView.setListener(this);
        // One callback is shared by both vertical scrollers and stores newX in
        // LayoutConstants.scrollOffset, so whichever scroller moved last sets the value.
        // showProjectView and showSectionView reset it to 0 when they switch views.
        VerticalScroller.OnScrollListener callback = new VerticalScroller.OnScrollListener() {
            @Override
            public void onScroll(int newX, int newY) {
                // 记录滚动
                LayoutConstants.scrollOffset = newX;
            }
        };
        sideViewScroller = findViewById(R.id.sideViewScroller);
        sideViewScroller.setCallback(callback);
        trackScroller = findViewById(R.id.trackScroller);
        trackScroller.setCallback(callback);
        // 初始化trackList
        trackList = findViewById(R.id.trackList);
        // The track list gets the scroller it lives in, and reports selection through
        // TrackListener callbacks such as onTrackSelected.
        trackList.setScroller(trackScroller);
        trackList.setCallback(this);
        // 主调自动选择器栏
        masterAutoSelector = findViewById(R.id.masterAutoSelector);
        // Tapping the selector opens mode list 3; onModeItemSelected then writes both
        // SoundEngine.automationIndex and this text.
        masterAutoSelector.setListener(this);
        // automationIndex must be a valid index into MASTER_AUTOMATION_NAMES.
        masterAutoSelector.setText(UiResources.MASTER_AUTOMATION_NAMES[SoundEngine.automationIndex]);
        // 初始化主调音量旋钮
        masterVolumeKnob = findViewById(R.id.masterVolumeKnob);
        // The knobs write straight to the engine on every event, whatever its type.
        // updateMasterKnobs sets them back from the engine after a project loads.
        masterVolumeKnob.setListener(new Knob.KnobListener() {
            @Override
            public void onEvent(Knob knob, int event, float value) {
                // 设置主调音量
                SoundEngine.setMasterVolume(value);
            }
        });
        // 初始化主调声道旋钮
        masterPanKnob = findViewById(R.id.masterPanKnob);
        masterPanKnob.setListener(new Knob.KnobListener() {
            @Override
            public void onEvent(Knob knob, int event, float value) {
                // 设置主调声像
                SoundEngine.setMasterPan(value);
            }
        });
        // Dragging the slider changes the velocity of the selected notes at once. The value runs
        // from 0 to 1 and the label shows it as a whole percent; for example, 0.755 becomes (int)
        // 75.5 = 75.
        velocitySlider = findViewById(R.id.velocitySlider);
        velocitySlider.setListener(new Slider.SliderListener() {
            @Override
            public void onValueChanged(Slider slider, float value) {
                int percent = (int) (value * 100);
                // 更新力度label
                velocityLabel.setText(String.valueOf(percent));
                // 修改所选定范围的笔记力度
                SoundEngine.getInstance().setSelectedNotesVelocity(value);
            }

            // Nothing more happens when the drag ends, because onValueChanged has already applied
            // each change.
            @Override
            public void onValueCommitted(Slider slider, float value) {

            }
        });

        sideKeyboardView = findViewById(R.id.sideKeyboardView);
        sideKeyboardView.setListener(this);
        // 初始化channelList
        drumChannelList = findViewById(R.id.drumChannelList);
        drumChannelList.setCallback(this);
        // 初始化sideRuler
        sideRulerView = findViewById(R.id.sideRulerView);
    }

    /**
     * Switches to the track overview. If a non-automation section was open, it turns the loop off,
     * leaves section solo mode and moves the playhead to that section's start, undoing what
     * showSectionView set. The section editor is hidden, the master track row follows
     * showMasterTrack, both scroll positions return to 0, the engine gets command 8 with 1, and
     * button visibility comes from VIEW_DRUM.
     */
    private void showProjectView() {
        Section lastSection = SoundEngine.selectedSection;
        if (lastSection != null && lastSection.type != Section.TYPE_AUTOMATION) {
            engineView.setLoop(false);
            loopButton.setChecked(false);
            // 退出section独奏
            SoundEngine.setSoloMode(false, 0, 0);
            // 重置播放条
            SoundEngine.setPlayhead(lastSection.start);
        }
        trackListLayout.setVisibility(View.VISIBLE);
        sideViewLayout.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
        velocityLayout.setVisibility(View.GONE);
        masterTrackLayout.setVisibility(showMasterTrack ? View.VISIBLE : View.GONE);
        LayoutConstants.scrollOffset = 0;
        trackScroller.scrollTo(0, 0);
        // 启动项目渲染
        engineView.sendCommand(8, 1);
        applyModeVisibility(VIEW_DRUM);
        updateSelectionButtons();
    }

    /**
     * Opens the selected section in its editor; with nothing selected it only shows a toast. A
     * non-automation section is soloed by its track and section handles, with the playhead at 0
     * and the loop off. The section type picks the side panel, the velocity controls and the
     * engine command, 8 with 2 to 5. For example, a drum roll shows the channel list, reloads its
     * channels and sends 8 with 3. The note selection is cleared on every switch.
     */
    private void showSectionView() {
        // 获取选中部分
        Section section = SoundEngine.selectedSection;
        if (section == null) {
            messageToaster.showToast(R.string.no_section_selected);
            return;
        }
        if (section.type != Section.TYPE_AUTOMATION) {
            engineView.setLoop(false);
            loopButton.setChecked(false);
            // 开启section独奏
            SoundEngine.setSoloMode(true, section.track.handle, section.handle);
            // 重置播放条
            SoundEngine.setPlayhead(0);
        }
        trackListLayout.setVisibility(View.GONE);
        sideViewLayout.setVisibility(View.VISIBLE);
        sideKeyboardView.setVisibility(section.type == Section.TYPE_PIANO_ROLL ? View.VISIBLE : View.GONE);
        drumChannelList.setVisibility(section.type == Section.TYPE_DRUM_ROLL ? View.VISIBLE : View.GONE);
        sideRulerView.setVisibility(section.type == Section.TYPE_AUTOMATION ? View.VISIBLE : View.GONE);
        // The side ruler labels the automation range from top to bottom as max, middle and min.
        // With no automation attached, the labels keep their previous text.
        if (section.type == Section.TYPE_AUTOMATION && section.automation != null) {
            String maxStr = String.valueOf(section.automation.maxValue);
            String minStr = String.valueOf(section.automation.minValue);
            String midStr = String.valueOf(section.automation.getMidValue());
            sideRulerView.setLabels(maxStr, midStr, minStr);
        }
        velocityLayout.setVisibility(View.VISIBLE);
        // An audio section swaps the velocity controls for undo and export-selection. Undo starts
        // disabled, and applyAudioEffect enables it after an edit.
        if (section.type == Section.TYPE_AUDIO) {
            undoButton.setVisibility(View.VISIBLE);
            undoButton.setEnabled(false);
            exportSelectionButton.setVisibility(View.VISIBLE);
            velocityLabel.setVisibility(View.GONE);
            velocitySlider.setVisibility(View.GONE);
            velocityTitleLabel.setVisibility(View.GONE);
        } else {
            velocityLabel.setVisibility(View.VISIBLE);
            velocitySlider.setVisibility(View.VISIBLE);
            velocityTitleLabel.setVisibility(View.VISIBLE);
            velocityTitleLabel.setText(section.type == Section.TYPE_AUTOMATION ? R.string.auto_value : R.string.velocity);
            undoButton.setVisibility(View.GONE);
            exportSelectionButton.setVisibility(View.GONE);
        }
        actionLayout.setVisibility(View.GONE);
        LayoutConstants.scrollOffset = 0;
        sideViewScroller.scrollTo(0, 0);
        // 清空选择
        SoundEngine.getInstance().selectedNotes.clear();
        if (section.type == Section.TYPE_PIANO_ROLL) {
            engineView.sendCommand(8, 2);
            applyModeVisibility(VIEW_AUDIO);
        } else if (section.type == Section.TYPE_DRUM_ROLL) {
            engineView.sendCommand(8, 3);
            drumChannelList.reloadChannels();
            applyModeVisibility(VIEW_AUTOMATION);
        } else if (section.type == Section.TYPE_AUTOMATION) {
            engineView.sendCommand(8, 4);
            applyModeVisibility(VIEW_EDIT);
        } else if (section.type == Section.TYPE_AUDIO) {
            engineView.sendCommand(8, 5);
            applyModeVisibility(VIEW_SAMPLER);
        }
    }

    /**
     * Shows or hides each mode-specific button from the mode code alone. Every listed button is
     * set on every call, so no listed button keeps a state from the previous mode. The project
     * view, VIEW_DRUM, gets the project-level buttons and hides close; each editor shows close and
     * its own tools.
     */
    private void applyModeVisibility(int viewMode) {
        recordButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        documentButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        exportAudioButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        newProjectButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        saveProjectButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        mixerButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        masterTrackButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        storeButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        serviceButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        tutorialButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        aboutButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);
        keyboardButton.setVisibility(viewMode == VIEW_DRUM ? View.VISIBLE : View.GONE);

        // The selection tools appear in the piano roll, drum roll and automation editors, which
        // are VIEW_AUDIO, VIEW_AUTOMATION and VIEW_EDIT.
        boxSelectButton.setVisibility(viewMode == VIEW_AUDIO || viewMode == VIEW_AUTOMATION || viewMode == VIEW_EDIT ? View.VISIBLE : View.GONE);
        multiSelectButton.setVisibility(viewMode == VIEW_AUDIO || viewMode == VIEW_AUTOMATION || viewMode == VIEW_EDIT ? View.VISIBLE : View.GONE);
        deleteNoteButton.setVisibility(viewMode == VIEW_AUDIO || viewMode == VIEW_AUTOMATION || viewMode == VIEW_EDIT ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(viewMode == VIEW_DRUM ? View.GONE : View.VISIBLE);
        onlyPlaySoloButton.setVisibility(viewMode == VIEW_AUDIO || viewMode == VIEW_AUTOMATION || viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);

        // Play, replay and loop are hidden in the automation editor (VIEW_EDIT). Tempo, metronome
        // and snap are hidden there and in the audio editor (VIEW_SAMPLER), and triplet is hidden
        // only in the audio editor.
        playButton.setVisibility(viewMode == VIEW_EDIT ? View.GONE : View.VISIBLE);
        replayButton.setVisibility(viewMode == VIEW_EDIT ? View.GONE : View.VISIBLE);
        loopButton.setVisibility(viewMode == VIEW_EDIT ? View.GONE : View.VISIBLE);
        tempoLayout.setVisibility(viewMode == VIEW_EDIT || viewMode == VIEW_SAMPLER ? View.GONE : View.VISIBLE);
        metronomeButton.setVisibility(viewMode == VIEW_EDIT || viewMode == VIEW_SAMPLER ? View.GONE : View.VISIBLE);
        snapGridButton.setVisibility(viewMode == VIEW_EDIT || viewMode == VIEW_SAMPLER ? View.GONE : View.VISIBLE);
        tripletButton.setVisibility(viewMode == VIEW_SAMPLER ? View.GONE : View.VISIBLE);

        // Clone-note applies to the two note editors. MIDI import, MIDI export and quantize apply
        // only to the piano roll.
        cloneNoteButton.setVisibility(viewMode == VIEW_AUDIO || viewMode == VIEW_AUTOMATION ? View.VISIBLE : View.GONE);
        importMidiButton.setVisibility(viewMode == VIEW_AUDIO ? View.VISIBLE : View.GONE);
        exportMidiButton.setVisibility(viewMode == VIEW_AUDIO ? View.VISIBLE : View.GONE);
        quantizeButton.setVisibility(viewMode == VIEW_AUDIO ? View.VISIBLE : View.GONE);
        setAutoValueButton.setVisibility(viewMode == VIEW_EDIT ? View.VISIBLE : View.GONE);
        // Pitch range is offered only in the automation editor, and only when the automation is
        // bound to a sampler or sound font track; with no automation object or no bound track it
        // is hidden. In this mode SoundEngine.selectedSection must be non-null.
        if (viewMode == VIEW_EDIT && SoundEngine.selectedSection.automation != null) {
            Track boundTrack = SoundEngine.selectedSection.automation.track;
            pitchRangeButton.setVisibility(boundTrack != null && (boundTrack.type == UiResources.TRACK_TYPE_SAMPLER || boundTrack.type == UiResources.TRACK_TYPE_SOUNDFONT) ? View.VISIBLE : View.GONE);
        } else
            pitchRangeButton.setVisibility(View.GONE);

        // The audio editing tools belong only to the audio section editor, VIEW_SAMPLER.
        cropAudioButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
        reverseButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
        transposeButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
        changeRateButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
        alignTempoButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
        audioGainButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
        fadeInButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
        fadeOutButton.setVisibility(viewMode == VIEW_SAMPLER ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the project view's track and section buttons from the engine's selection. New
     * track is hidden while a section is selected, and rename and delete need a track or a
     * section. The type-specific buttons need a track: load sound shows for every type but drum,
     * import audio for sampler and audio tracks, and instrument editing only for samplers.
     */
    private void updateSelectionButtons() {
        boolean trackSelected = SoundEngine.selectedTrack != null;
        boolean sectionSelected = SoundEngine.selectedSection != null;
        newTrackButton.setVisibility(sectionSelected ? View.GONE : View.VISIBLE);
        fxButton.setVisibility(trackSelected ? View.VISIBLE : View.GONE);
        autoButton.setVisibility(trackSelected ? View.VISIBLE : View.GONE);
        renameButton.setVisibility(trackSelected || sectionSelected ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(trackSelected || sectionSelected ? View.VISIBLE : View.GONE);
        editSectionButton.setVisibility(sectionSelected ? View.VISIBLE : View.GONE);
        cloneSectionButton.setVisibility(sectionSelected ? View.VISIBLE : View.GONE);
        if (trackSelected) {
            Track selectedTrack = SoundEngine.selectedTrack;
            loadSoundButton.setVisibility(selectedTrack.type != UiResources.TRACK_TYPE_DRUM ? View.VISIBLE : View.GONE);
            importAudioButton.setVisibility(selectedTrack.type == UiResources.TRACK_TYPE_SAMPLER || selectedTrack.type == UiResources.TRACK_TYPE_AUDIO ? View.VISIBLE : View.GONE);
            editInstButton.setVisibility(selectedTrack.type == UiResources.TRACK_TYPE_SAMPLER ? View.VISIBLE : View.GONE);
        } else {
            loadSoundButton.setVisibility(View.GONE);
            importAudioButton.setVisibility(View.GONE);
            editInstButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list from the engine's tracks in order, and registers each track name with the
     * engine through addName, as rename and sample loading also do.
     */
    private void refreshTrackList() {
        trackList.clear();
        for (int i = 0; i < SoundEngine.getInstance().tracks.size(); i++) {
            Track track = SoundEngine.getInstance().tracks.get(i);
            trackList.addTrack(track);
            engineView.addName(track.name);
        }
    }

    /**
     * A null text empties the label when no track is selected.
     */
    private void updateTrackNameLabel() {
        // 显示轨道名
        if (SoundEngine.selectedTrack != null)
            trackNameLabel.setText(SoundEngine.selectedTrack.name);
        else
            trackNameLabel.setText(null);
    }

    /**
     * Pulls master volume and pan from the engine into the knobs. Otherwise the knobs only push
     * values to the engine and never read them back.
     */
    private void updateMasterKnobs() {
        masterVolumeKnob.setValue(SoundEngine.getMasterVolume());
        masterPanKnob.setValue(SoundEngine.getMasterPan());
    }

    /**
     * Shows the engine's last note velocity in the slider and as a whole percent; for example, 0.5
     * gives 50. With no last note, the slider goes to 0 and the label shows two dashes. UI message
     * 2, posted by onSectionChanged, runs it.
     */
    private void updateVelocityDisplay() {
        Note note = SoundEngine.getInstance().getLastNote();
        if (note != null) {
            // 设置到力度条
            velocitySlider.setValue(note.velocity);
            // 显示力度值
            int percent = (int) (note.velocity * 100);
            velocityLabel.setText(String.valueOf(percent));
        } else {
            // 设置到力度条
            velocitySlider.setValue(0);
            // 显示力度值
            velocityLabel.setText("--");
        }
    }

    /**
     * Before Android 6.0 (API 23), permissions are granted at install time, so only newer systems
     * need the runtime check.
     */
    private boolean hasStoragePermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int grant = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return grant == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private boolean hasRecordPermission() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int grant = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            return grant == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Shows the tutorial prompt only once. The flag is stored before the dialog appears, so
     * cancelling also counts as shown. Accepting leaves this screen through releaseAndFinish and
     * opens TutorialActivity.
     */
    private void showTutorialDialog() {
        if (!PrefsManager.getInstance().getBoolean("tutorDialogShowed", false)) {
            PrefsManager.getInstance().beginEdit();
            PrefsManager.getInstance().putBoolean("tutorDialogShowed", true);
            PrefsManager.getInstance().commit();
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.tutor_dialog_title)
                    .setMessage(R.string.tutor_dialog_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            releaseAndFinish();
                            Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Both progress methods act on the one shared dialog, so a later showProgress only changes its
     * message.
     */
    public void showProgress(int resource) {
        progressDialog.setMessage(getString(resource));
        progressDialog.show();
    }

    public void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * These toast helpers may be called from worker threads; each posts its toast to the UI
     * thread.
     */
    private void showMessageResource(final int resource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageToaster.showToast(resource);
            }
        });
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageToaster.showToast(message);
            }
        });
    }

    /**
     * Posts showProgress to the UI thread so that worker threads such as loadProjectOnStart can
     * open the dialog.
     */
    private void showProgressOnUi(final int resource) {
        // 显示一个进度条
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(resource);
            }
        });
    }

    /**
     * Reads each saved toggle and applies it both to its engine or static flag and to its button.
     * When a key is missing, mixer, master track, snap grid and solo-only default to on, and the
     * on-screen keyboard defaults to off.
     */
    private void applyPreferences() {
        // 读取硬盘配置
        showMixer = PrefsManager.getInstance().getBoolean("showMixer", true);
        mixerButton.setChecked(showMixer);
        trackList.updateControlVisibility();
        showMasterTrack = PrefsManager.getInstance().getBoolean("showMasterTrack", true);
        masterTrackLayout.setVisibility(showMasterTrack ? View.VISIBLE : View.GONE);
        masterTrackButton.setChecked(showMasterTrack);
        LayoutConstants.snapGridEnabled = PrefsManager.getInstance().getBoolean("snapGrid", true);
        snapGridButton.setChecked(LayoutConstants.snapGridEnabled);
        boolean showKeyboard = PrefsManager.getInstance().getBoolean("showKeyboard", false);
        keyboardButton.setChecked(showKeyboard);
        keyboardLayout.setVisibility(showKeyboard ? View.VISIBLE : View.GONE);
        boolean onlyPlaySolo = PrefsManager.getInstance().getBoolean("onlyPlaySoloTrack", true);
        onlyPlaySoloButton.setChecked(onlyPlaySolo);
        SoundEngine.setOnlyPlaySoloTrack(onlyPlaySolo);
    }

    /**
     * Writes the toggles back. Keyboard and solo-only come from their buttons' checked state, the
     * others from static fields. Only releaseAndFinish calls it, so leaving by any other route
     * keeps the values saved last time.
     */
    private void savePreferences() {
        PrefsManager.getInstance().beginEdit();
        // 保存配置
        PrefsManager.getInstance().putBoolean("showMixer", showMixer);
        PrefsManager.getInstance().putBoolean("showMasterTrack", showMasterTrack);
        PrefsManager.getInstance().putBoolean("snapGrid", LayoutConstants.snapGridEnabled);
        PrefsManager.getInstance().putBoolean("showKeyboard", keyboardButton.isChecked());
        PrefsManager.getInstance().putBoolean("onlyPlaySoloTrack", onlyPlaySoloButton.isChecked());
        PrefsManager.getInstance().commit();
    }

    /**
     * Loads a chosen sound into whatever the current tab targets: tab 1 an audio track, tab 2 the
     * selected drum channel, tab 0 a sampler track; any other tab does nothing. A successful load
     * plays a preview, but the name, the engine name list and the loader are updated even when the
     * load fails. Only the audio track case runs on a worker, with its UI updates posted back.
     */
    private void loadSampleFile(final String folder, final String fileName) {
        if (UiResources.selectedTabIndex == 1) {
            showProgress(R.string.loading);
            new Thread() {
                @Override
                public void run() {
                    // The selected track is cast to Audio with no check, so tab 1 must only be
                    // used while an audio track is selected.
                    Audio audio = (Audio) SoundEngine.selectedTrack;
                    if (audio.loadFile(folder, fileName))
                        // 加载并试播
                        audio.playAudio();
                    // Section fades are reset whether or not the load succeeded.
                    audio.resetSectionFades();
                    // 重置名称
                    audio.name = fileName;
                    engineView.addName(fileName);
                    // 隐藏加载进度
                    hideProgress();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTrackNameLabel();
                            // 绑定文件
                            sampleLoader.setSound(folder, fileName);
                        }
                    });
                }
            }.start();
        } else if (UiResources.selectedTabIndex == 2) {
            DrumChannel channel = SoundEngine.selectedDrumChannel;
            // Drum channel loads run on the calling thread and refresh that channel's icon in the
            // list.
            if (channel.loadFile(folder, fileName))
                // 加载并试播
                channel.playChannel();
            drumChannelList.updateChannelIcon(channel);
            sampleLoader.setSound(folder, fileName);
        } else if (UiResources.selectedTabIndex == 0) {
            Sampler sampler = (Sampler) SoundEngine.selectedTrack;
            // The selected track must be a Sampler here. Its load also runs on the calling thread.
            if (sampler.loadSampleFile(folder, fileName))
                sampler.playPreview();
            sampler.name = fileName;
            updateTrackNameLabel();
            sampleLoader.setSound(folder, fileName);
            engineView.addName(fileName);
        }
    }

    /**
     * Applies one destructive edit to the selected audio section's track on a worker and records
     * an EditSnapshot for undo. Crop and the processing buttons write to tempAudioDataPath and
     * reload it, which clears the trims. Fade in and fade out change the audio in place and keep
     * the trims. Only transpose (cast to int), change rate, align tempo and gain use factor.
     */
    private void applyAudioEffect(final LabelButton labelButton, final float factor) {
        showProgress(R.string.processing);
        new Thread() {
            @Override
            public void run() {
                Section section = SoundEngine.selectedSection;
                Audio audio = (Audio) section.track;
                // The audio is cached under its history index only from the second edit on. For
                // the first edit, undo reloads the original file by folder and file name. For
                // example, the first edit caches nothing and adds snapshot 0; the second caches
                // the audio after edit one as file 1 and adds snapshot 1.
                if (editHistory.size() > 0)
                    // 暂存当前音频
                    audio.exportRange(0, audio.getLength(), StoragePaths.audioEditCacheDir + editHistory.size());
                // fadeIn and fadeOut serve as trim lengths from each end. For example, a length of
                // 10000 with fadeIn 1000 and fadeOut 2000 keeps the range 1000 to 8000.
                if (labelButton == cropAudioButton)
                    // 裁剪
                    audio.exportRange(section.fadeIn, audio.getLength() - section.fadeOut, StoragePaths.tempAudioDataPath);
                else if (labelButton == fadeInButton || labelButton == fadeOutButton)
                    // 淡入淡出
                    audio.fadeAudio(labelButton == fadeOutButton, section.fadeIn, audio.getLength() - section.fadeOut);
                else {
                    // Every other edit first cuts the trimmed range to cropData, then processes
                    // that into tempAudioDataPath. Transpose, change rate and align tempo each
                    // place factor in a different argument of processAudio, with 1 or 0 in the
                    // others.
                    String cropPath = StoragePaths.cacheDir + "cropData";
                    audio.exportRange(section.fadeIn, audio.getLength() - section.fadeOut, cropPath);
                    if (labelButton == reverseButton)
                        SoundEngine.reverseAudio(cropPath, StoragePaths.tempAudioDataPath);
                    else if (labelButton == transposeButton)
                        SoundEngine.processAudio(cropPath, StoragePaths.tempAudioDataPath, 1, 1, (int) factor);
                    else if (labelButton == changeRateButton)
                        SoundEngine.processAudio(cropPath, StoragePaths.tempAudioDataPath, 1, factor, 0);
                    else if (labelButton == alignTempoButton)
                        SoundEngine.processAudio(cropPath, StoragePaths.tempAudioDataPath, factor, 1, 0);
                    else if (labelButton == audioGainButton)
                        SoundEngine.gainAudio(cropPath, StoragePaths.tempAudioDataPath, factor);
                }
                // 记录编辑前状态
                EditSnapshot snapshot = new EditSnapshot();
                // The snapshot holds the trims and scroll position from before this edit, which
                // undo restores.
                snapshot.trimStart = section.fadeIn;
                snapshot.trimEnd = section.fadeOut;
                snapshot.scrollX = LayoutConstants.scrollX;
                snapshot.scrollY = LayoutConstants.scrollY;
                editHistory.add(snapshot);
                // Only the edits that wrote a new file reload it and drop the trims, since those
                // parts are already cut away. The view then scrolls to the start.
                if (labelButton != fadeInButton && labelButton != fadeOutButton) {
                    // 读取剪切后的文件
                    audio.loadPath(StoragePaths.tempAudioDataPath);
                    // 去掉剪切区空白
                    section.fadeIn = 0;
                    section.fadeOut = 0;
                    section.pushChanges();
                    engineView.setScrollX(0);
                }
                hideProgress();
                // Undo is enabled on the UI thread because this code runs on a worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 允许撤销
                        undoButton.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    /**
     * Puts the transport and track list into a blank state for a new project or an exit. Play,
     * record and loop are unchecked, any recording stops, the list empties, scroll returns to 0,
     * and the master selector shows the first master automation name. It does not change the
     * engine's play state; callers stop playback themselves.
     */
    private void resetPlayback() {
        playButton.setChecked(false);
        // 停止录制
        stopRecording();
        recordButton.setChecked(false);
        loopButton.setChecked(false);
        trackList.clear();
        engineView.setScrollX(0);
        masterAutoSelector.setText(UiResources.MASTER_AUTOMATION_NAMES[0]);
    }

    /**
     * Starts recording on the selected track and returns whether it did; on false, onCheckedChange
     * unchecks the record button. Drum tracks are refused with a toast. An audio track without
     * microphone access triggers the permission request and fails, so recording must be started
     * again after a grant. On success the loop is off, playback runs, and a zero-length section at
     * the playhead goes into SoundEngine.copiedSection, the marker that noteOn, noteOff and
     * stopRecording check.
     */
    private boolean startRecording() {
        if (SoundEngine.selectedTrack == null)
            return false;
        Track track = SoundEngine.selectedTrack;
        if (track.type == UiResources.TRACK_TYPE_DRUM) {
            messageToaster.showToast(R.string.track_unrecordable);
            return false;
        }
        // 关闭循环区播放
        engineView.setLoop(false);
        loopButton.setChecked(false);
        // 如果是音频轨道，首先创建音频文件录音
        if (track.type == UiResources.TRACK_TYPE_AUDIO) {
            // 判断麦克风权限
            if (!hasRecordPermission()) {
                requestRecordPermission();
                return false;
            }
            Audio audio = (Audio) track;
            audio.startRecording();
        }
        // 启动播放引擎
        SoundEngine.setPlayState(true);
        playButton.setChecked(true);
        // 在播放条位置创建录制片段
        SoundEngine.copiedSection = track.createSection(SoundEngine.getPlayhead(), 0, false);
        return true;
    }

    /**
     * Ends a recording if copiedSection is set and does nothing otherwise, so any path may call
     * it. The marker is cleared before the recorder stops. Only audio sections need the extra
     * stop; a note recording ends with the marker alone.
     */
    private void stopRecording() {
        if (SoundEngine.copiedSection == null)
            return;
        Section section = SoundEngine.copiedSection;
        Track track = section.track;
        SoundEngine.copiedSection = null;
        if (section.type == Section.TYPE_AUDIO) {
            Audio audio = (Audio) track;
            audio.stopRecording();
        }
    }

    /**
     * Plays a key on a sampler or sound font track and ignores null and other types. While
     * recording, each key-down also adds a Note with start 0, length 0 and velocity scaled to 0..1
     * to draggedNotes; for example, 120 / 127 gives about 0.945.
     */
    private void noteOn(Track boundTrack, int key, int velocity) {
        if (boundTrack == null)
            return;
        if (boundTrack.type == UiResources.TRACK_TYPE_SAMPLER) {
            Sampler sampler = (Sampler) boundTrack;
            sampler.playNote(key, velocity);
            // 自动记录
            if (SoundEngine.copiedSection != null) {
                Note note = new Note(0, 0, key, velocity / 127f);
                SoundEngine.getInstance().draggedNotes.add(note);
            }
        } else if (boundTrack.type == UiResources.TRACK_TYPE_SOUNDFONT) {
            SoundFontPlayer soundFontPlayer = (SoundFontPlayer) boundTrack;
            soundFontPlayer.playNote(key, velocity);
            // 自动记录
            if (SoundEngine.copiedSection != null) {
                Note note = new Note(0, 0, key, velocity / 127f);
                SoundEngine.getInstance().draggedNotes.add(note);
            }
        }
    }

    /**
     * Releases the key on the same two track types. While recording, the release is logged as a
     * velocity-0 Note in tempNotes, a different list from the one noteOn fills.
     */
    private void noteOff(Track boundTrack, int key) {
        if (boundTrack == null)
            return;
        if (boundTrack.type == UiResources.TRACK_TYPE_SAMPLER) {
            Sampler sampler = (Sampler) boundTrack;
            sampler.releaseNote(key);
            // 自动记录
            if (SoundEngine.copiedSection != null) {
                Note note = new Note(0, 0, key, 0);
                SoundEngine.getInstance().tempNotes.add(note);
            }
        } else if (boundTrack.type == UiResources.TRACK_TYPE_SOUNDFONT) {
            SoundFontPlayer soundFontPlayer = (SoundFontPlayer) boundTrack;
            soundFontPlayer.releaseNote(key);
            // 自动记录
            if (SoundEngine.copiedSection != null) {
                Note note = new Note(0, 0, key, 0);
                SoundEngine.getInstance().tempNotes.add(note);
            }
        }
    }

    /**
     * Copies the text as a plain-text clip and confirms with a toast.
     */
    private void copyToClipboard(String info) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = ClipData.newPlainText("text", info);
        cm.setPrimaryClip(cd);
        messageToaster.showToast(R.string.copy_clipboard_success);
    }

    /**
     * Queries the server again for the logged-in user and updates ctft by the same rule as
     * loadProjectOnStart: only non-negative results count, and 1 means set. Without a stored id
     * above 0, it only asks the user to log in. The finish toast appears even when the query
     * returned a negative result.
     */
    private void refreshProStatus() {
        final int userId = PrefsManager.getInstance().getInt("id", -1);
        if (userId > 0) {
            showProgress(R.string.verifying);
            new Thread() {
                @Override
                public void run() {
                    int res = CoolBeatClient.fetchProState(userId);
                    if (res >= 0) {
                        PrefsManager.getInstance().beginEdit();
                        PrefsManager.getInstance().putBoolean("ctft", res == 1);
                        PrefsManager.getInstance().commit();
                    }
                    hideProgress();
                    showMessageResource(R.string.refreshing_pro_finish);
                }
            }.start();
        } else
            messageToaster.showToast(R.string.request_login);
    }

    /**
     * Packs float channels from 0 to 1 into one ARGB int, 8 bits each. For example, alpha 1, red
     * 1, green 0.5 and blue 0 give 255, 255, 127 and 0, which is 0xFFFF7F00.
     */
    private int toArgb(ArgbColor argbColor) {
        int a = (int) (argbColor.alpha * 255);
        int r = (int) (argbColor.red * 255);
        int g = (int) (argbColor.green * 255);
        int b = (int) (argbColor.blue * 255);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Back never leaves directly; only the confirm dialog's OK leaves, through releaseAndFinish.
     */
    @Override
    public void onBackPressed() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.quit)
                .setMessage(R.string.quit_warning)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        releaseAndFinish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    /**
     * Request code 0 marks the storage request and 1 the microphone request;
     * onRequestPermissionsResult dispatches on these codes.
     */
    @Override
    public void onStoragePermission() {
        //请求存储权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    private void requestRecordPermission() {
        // 请求录音权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    /**
     * For storage, a grant continues startup through loadProjectOnStart. A denial shows an error;
     * if the system will no longer show the prompt because the user chose not to be asked again, a
     * dialog explains the permission. Microphone results are only reported, and recording must be
     * started again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // 存储权限结果
            permissionHelper.hide();
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                messageToaster.showToast(R.string.permission_grant_success);
                loadProjectOnStart();
            } else {
                messageToaster.showError(R.string.permission_grant_failed);
                // 用户已选中“不再提醒”
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.caution)
                            .setMessage(getString(R.string.storage_perm_info))
                            .setPositiveButton(R.string.known, null)
                            .create();
                    dialog.show();
                }
            }
        } else if (requestCode == 1)
            // 录音权限结果
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                messageToaster.showToast(R.string.permission_grant_success);
            else {
                messageToaster.showError(R.string.permission_grant_failed);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.caution)
                            .setMessage(getString(R.string.mic_perm_info))
                            .setPositiveButton(R.string.known, null)
                            .create();
                    dialog.show();
                }
            }
    }

    /**
     * Handles plain Button taps. Replay moves the playhead to SoundEngine.playheadTick, the master
     * selector opens mode list 3, and close returns to the project view. Closing an audio section
     * with edits in its history asks whether to save them under a new name, discard them or stay.
     */
    @Override
    public void onClick(final Button button) {
        if (button == replayButton)
            SoundEngine.setPlayhead(SoundEngine.playheadTick);
        else if (button == masterAutoSelector)
            // 更改主调自动
            dialogHelper.showModes(3);
        else if (button == closeButton) {
            // 如果有改变，则提示是否保存修改
            if (SoundEngine.selectedSection.type == Section.TYPE_AUDIO) {
                // Saving exports the whole edited audio to audioDataDir under the typed name, plus
                // a WAV copy in clipDir. It then points the track at that file in the fixed folder
                // and clears the history and the edit cache. An empty name only shows a toast.
                if (editHistory.size() > 0) {
                    final EditText nameInput = new EditText(this);
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.save_changed_audio)
                            .setView(nameInput)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String name = nameInput.getText().toString();
                                    if (!name.equals("")) {
                                        showProgress(R.string.saving);
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                Section section = SoundEngine.selectedSection;
                                                Audio audio = (Audio) section.track;
                                                // 保存音频
                                                audio.exportRange(0, audio.getLength(), StoragePaths.audioDataDir + name);
                                                SoundEngine.encodeWav(StoragePaths.audioDataDir + name, StoragePaths.clipDir + name + ".wav");
                                                // 保存文件名
                                                audio.fileName = name;
                                                audio.folder = "用户素材";
                                                audio.resetSectionFades();
                                                // 清空历史编辑
                                                editHistory.clear();
                                                FileUtils.clearDirectory(StoragePaths.audioEditCacheDir);
                                                hideProgress();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showProjectView();
                                                    }
                                                });
                                            }
                                        }.start();
                                    } else
                                        messageToaster.showToast(R.string.request_name);
                                }
                            })
                            .setNeutralButton(R.string.not_save, new DialogInterface.OnClickListener() {
                                // Discarding reloads the original file and restores the trims from
                                // snapshot 0, the state before the first edit, then clears the
                                // history and the cache.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    Section section = SoundEngine.selectedSection;
                                                    Audio audio = (Audio) section.track;
                                                    // 还原音频
                                                    audio.loadFile(audio.folder, audio.fileName);
                                                    section.fadeIn = editHistory.get(0).trimStart;
                                                    section.fadeOut = editHistory.get(0).trimEnd;
                                                    section.pushChanges();
                                                    editHistory.clear();
                                                    FileUtils.clearDirectory(StoragePaths.audioEditCacheDir);
                                                    hideProgress();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showProjectView();
                                                        }
                                                    });
                                                }
                                            }.start();
                                        }
                                    }.start();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();
                    dialog.show();
                } else {
                    // 清空编辑缓存
                    FileUtils.clearDirectory(StoragePaths.audioEditCacheDir);
                    showProjectView();
                }
            } else
                showProjectView();
        }
    }

    /**
     * Play toggles the engine, and any toggle during a recording also ends it and unchecks record.
     * A failed startRecording unchecks the record button again.
     */
    @Override
    public void onCheckedChange(final Button button, final boolean checked) {
        if (button == playButton) {
            SoundEngine.setPlayState(checked);
            if (SoundEngine.copiedSection != null) {
                // 停止录制
                stopRecording();
                recordButton.setChecked(false);
            }
        } else if (button == recordButton) {
            if (checked) {
                if (!startRecording())
                    recordButton.setChecked(false);
            } else
                stopRecording();
        } else if (button == loopButton)
            engineView.setLoop(checked);
        else if (button == keyboardButton)
            keyboardLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches each LabelButton tap by comparing it with the bound fields. Other screens open
     * only after releaseAndFinish. Saving and audio export need ctft and otherwise show the pro
     * prompt. An empty name in the name prompts is ignored or answered with a toast.
     */
    @Override
    public void onClick(final LabelButton labelButton) {
        // The privacy page opens with showType 2 and fromAgreeDialog true, the same extras that
        // onChoice uses for PRIVACY_POLICY.
        if (labelButton == privacyPolicyButton) {
            releaseAndFinish();
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra("showType", 2);
            intent.putExtra("fromAgreeDialog", true);
            startActivity(intent);
        } else if (labelButton == documentButton) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.going_project)
                    .setMessage(getString(R.string.quit_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            releaseAndFinish();
                            Intent intent = new Intent(MainActivity.this, DocumentActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == saveProjectButton) {
            // The name field is prefilled with the current project name. The save runs on a
            // worker, and projectName and lastProject take the typed name even when saveProject
            // reports failure.
            if (PrefsManager.getInstance().getBoolean("ctft", false)) {
                final EditText nameInput = new EditText(this);
                if (projectName != null)
                    nameInput.setText(FileUtils.getFileName(projectName, true, true));
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.save_project)
                        .setView(nameInput)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String name = nameInput.getText().toString();
                                if (!name.equals("")) {
                                    showProgress(R.string.saving);
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            if (ProjectFile.saveProject(name))
                                                showMessageResource(R.string.save_success);
                                            else
                                                showMessageResource(R.string.save_failed);
                                            projectName = name;
                                            // 记录上次打开工程
                                            PrefsManager.getInstance().beginEdit();
                                            PrefsManager.getInstance().putString("lastProject", name);
                                            PrefsManager.getInstance().commit();
                                            hideProgress();
                                        }
                                    }.start();
                                } else
                                    messageToaster.showToast(R.string.request_name);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
            } else
                proPromptDialog.show();
        } else if (labelButton == exportAudioButton) {
            if (PrefsManager.getInstance().getBoolean("ctft", false)) {
                // When the loop is off, export first turns it on and sets its range from 0 to the
                // largest getMaxLayer value over all tracks; if every track returns 0, the range
                // is left unchanged. A loop that is already on keeps its range.
                if (!loopButton.isChecked()) {
                    loopButton.setChecked(true);
                    engineView.setLoop(true);
                    // 循环到最后
                    int maxLayer = 0;
                    for (Track track : SoundEngine.getInstance().tracks) {
                        int layer = track.getMaxLayer();
                        if (layer > maxLayer)
                            maxLayer = layer;
                    }
                    if (maxLayer != 0)
                        SoundEngine.setLoopRange(0, maxLayer);
                }
                exportDialog.show();
            } else
                proPromptDialog.show();
        } else if (labelButton == newProjectButton) {
            // Asks before clearing. On OK, playback stops, the engine gets command 7 with 0,
            // projectName is cleared so the next save prompt starts empty, and resetPlayback
            // empties the list.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.clear_project)
                    .setMessage(getString(R.string.operate_cannot_reverse))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SoundEngine.setPlayState(false);
                            engineView.sendCommand(7, 0);
                            projectName = null;
                            resetPlayback();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == setAutoValueButton) {
            // A number input type without the signed flag accepts digits only, so negative values
            // cannot be typed.
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.set_auto_value)
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String value = input.getText().toString();
                            if (!value.equals("")) {
                                // The number input allows digits only; a value beyond int range
                                // is ignored. toValue converts the typed value through the
                                // section's automation into the value that note velocity stores.
                                int parsed;
                                try {
                                    parsed = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                float velocity = SoundEngine.selectedSection.automation.toNormalized(parsed);
                                // 修改所选定范围的笔记力度
                                SoundEngine.getInstance().setSelectedNotesVelocity(velocity);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == pitchRangeButton) {
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.set_pitchrange)
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String value = input.getText().toString();
                            if (!value.equals("")) {
                                // 修改弯音范围. A value beyond int range is ignored.
                                int parsed;
                                try {
                                    parsed = Integer.parseInt(value);
                                } catch (NumberFormatException e) {
                                    return;
                                }
                                // The pitch range goes to parameter 3 on a Sampler, as a share of
                                // 48 semitones, and to setBendRange on a SoundFontPlayer. Any other
                                // target is ignored.
                                if (SoundEngine.selectedSection.automation == null)
                                    return;
                                Track track = SoundEngine.selectedSection.automation.track;
                                if (track == null)
                                    return;
                                if (track.type == UiResources.TRACK_TYPE_SAMPLER) {
                                    Sampler sampler = (Sampler) track;
                                    sampler.setParameter(3, parsed / 48f);
                                } else if (track.type == UiResources.TRACK_TYPE_SOUNDFONT) {
                                    SoundFontPlayer soundFontPlayer = (SoundFontPlayer) track;
                                    soundFontPlayer.setBendRange(parsed);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == deleteNoteButton)
            // 删除所选范围的笔记
            engineView.sendCommand(3, 0);
        else if (labelButton == importMidiButton) {
            // 打开midi选择编辑
            importDialog.open(0, 2);
        } else if (labelButton == exportMidiButton) {
            // Writes only the selected section's notes, at the project tempo. An empty name does
            // nothing and shows no toast.
            final EditText input = new EditText(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.export_midi)
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString();
                            if (!name.equals("")) {
                                InstrumentNames midiFile = new InstrumentNames();
                                midiFile.ticksPerBeat = SoundEngine.TICKS_PER_BEAT;
                                midiFile.format = 1;
                                midiFile.setTempo(SoundEngine.tempo);
                                midiFile.addNotes(SoundEngine.selectedSection.notes);
                                midiFile.writeFile(StoragePaths.midiDir + name + ".mid");
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == quantizeButton)
            // 设置量化值
            dialogHelper.showModes(6);
        else if (labelButton == storeButton) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.going_store)
                    .setMessage(getString(R.string.quit_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            releaseAndFinish();
                            Intent intent = new Intent(MainActivity.this, StoreActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == serviceButton) {
            // 显示客服联系窗口
            serviceHelper.show();
        } else if (labelButton == tutorialButton) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.going_tutorial)
                    .setMessage(getString(R.string.quit_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            releaseAndFinish();
                            Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == aboutButton) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.about)
                    .setMessage(getString(R.string.quit_warning))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            releaseAndFinish();
                            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == newTrackButton)
            //新建轨道
            dialogHelper.showModes(0);
        else if (labelButton == loadSoundButton) {
            // 加载音色
            if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_SAMPLER)
                sampleLoader.show(0, 1);
            else if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_AUDIO)
                sampleLoader.show(1, 1);
            else if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_SOUNDFONT)
                importDialog.open(3, 3);
        } else if (labelButton == importAudioButton) {
            // 导入文件
            if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_SAMPLER)
                importDialog.open(0, 1);
            else if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_AUDIO)
                importDialog.open(1, 1);
        } else if (labelButton == editInstButton)
            // 编辑乐器
            instrumentEditor.show();
        else if (labelButton == editSectionButton)
            // 编辑片段
            showSectionView();
        else if (labelButton == cropAudioButton)
            // 剪切音频
            applyAudioEffect(cropAudioButton, 0);
        else if (labelButton == reverseButton)
            // 反转音频
            applyAudioEffect(reverseButton, 0);
        else if (labelButton == transposeButton)
            // 音高变换
            audioProcessor.show(AudioProcessDialog.TRANSPOSE);
        else if (labelButton == changeRateButton)
            // 速率变换
            audioProcessor.show(AudioProcessDialog.CHANGE_RATE);
        else if (labelButton == alignTempoButton) {
            // Asks for the audio's source tempo, prefilled when it is known. Values from 20 to 400
            // BPM are accepted, and factor is the project tempo divided by the source tempo; for
            // example, project 120 and source 100 give 1.2, which goes to applyAudioEffect.
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The cast to Audio assumes the editor is open on an audio section, the only editor
            // that shows this button.
            final Audio audio = (Audio) SoundEngine.selectedSection.track;
            // A non-zero sourceTempo prefills the input.
            if (audio.sourceTempo != 0)
                input.setText(String.valueOf(audio.sourceTempo));
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.align_tempo_title)
                    .setView(input)
                    .setPositiveButton(R.string.ok, null)
                    .setNeutralButton(R.string.tempo_detect, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // The button handlers are replaced after show() because getButton returns null before
            // then. Replacing them also keeps the dialog open on invalid input, so only a valid
            // value dismisses it.
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = input.getText().toString();
                    if (!value.equals("")) {
                        // 转化为速度. A value beyond int range counts as out of range.
                        int parsed;
                        try {
                            parsed = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            parsed = 0;
                        }
                        if (parsed >= 20 && parsed <= 400) {
                            // 根据工程速度计算速率偏移
                            float factor = (float) SoundEngine.tempo / parsed;
                            applyAudioEffect(alignTempoButton, factor);
                            dialog.dismiss();
                        } else
                            messageToaster.showToast(R.string.invalid_bpm);
                    } else
                        messageToaster.showToast(R.string.request_name);
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 后台计算
                    showProgress(R.string.processing);
                    // Tempo detection runs on a worker, and the result is posted into the input
                    // through its own post. The user still confirms with OK.
                    new Thread() {
                        @Override
                        public void run() {
                            final int tempo = audio.detectTempo();
                            input.post(new Runnable() {
                                @Override
                                public void run() {
                                    input.setText(String.valueOf(tempo));
                                }
                            });
                            hideProgress();
                        }
                    }.start();
                }
            });
        } else if (labelButton == audioGainButton)
            // 音频增益
            audioProcessor.show(AudioProcessDialog.VOLUME_GAIN);
        else if (labelButton == fadeInButton)
            // 音频淡入
            applyAudioEffect(fadeInButton, 0);
        else if (labelButton == fadeOutButton)
            // 音频淡出
            applyAudioEffect(fadeOutButton, 0);
        else if (labelButton == undoButton) {
            // 撤销音频修改
            showProgress(R.string.processing);
            // Undoes the latest edit. With more than one snapshot, it reloads cache file size - 1,
            // the state before that edit; with one, it reloads the original file. The latest
            // snapshot then restores scroll and trims and is removed. For example, after two
            // edits, undo loads cache 1 with snapshot 1; a second undo loads the original with
            // snapshot 0 and disables the button.
            new Thread() {
                @Override
                public void run() {
                    Section section = SoundEngine.selectedSection;
                    Audio audio = (Audio) section.track;
                    if (editHistory.size() > 1)
                        // 读取最新的缓存数据
                        audio.loadPath(StoragePaths.audioEditCacheDir + (editHistory.size() - 1));
                    else
                        // 否则还原到原始音频
                        audio.loadFile(audio.folder, audio.fileName);
                    // 还原滚动位置
                    EditSnapshot snapshot = editHistory.get(editHistory.size() - 1);
                    engineView.setScrollX(snapshot.scrollX);
                    engineView.setScrollY(snapshot.scrollY);
                    section.fadeIn = snapshot.trimStart;
                    section.fadeOut = snapshot.trimEnd;
                    section.pushChanges();
                    // 移除该记录
                    editHistory.remove(snapshot);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (editHistory.size() == 0)
                                // 禁止撤销
                                undoButton.setEnabled(false);
                        }
                    });
                    hideProgress();
                }
            }.start();
        } else if (labelButton == exportSelectionButton) {
            // 导出音频片段
            final EditText input = new EditText(this);
            // Exports only the trimmed range of the selected audio under the typed name, as raw
            // data in audioDataDir plus a WAV in clipDir, on the thread that handles the dialog
            // click.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.export_selection)
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString();
                            if (!name.equals("")) {
                                Section section = SoundEngine.selectedSection;
                                Audio audio = (Audio) section.track;
                                audio.exportRange(section.fadeIn, audio.getLength() - section.fadeOut, StoragePaths.audioDataDir + name);
                                SoundEngine.encodeWav(StoragePaths.audioDataDir + name, StoragePaths.clipDir + name + ".wav");
                            } else
                                messageToaster.showToast(R.string.request_name);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == renameButton) {
            // Renaming applies to the selected track before the section, and the new name is also
            // registered with the engine.
            final EditText input = new EditText(this);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.rename)
                    .setView(input)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = input.getText().toString();
                            if (!name.equals("")) {
                                if (SoundEngine.selectedTrack != null) {
                                    SoundEngine.selectedTrack.name = name;
                                    updateTrackNameLabel();
                                    // 通知引擎名称
                                    engineView.addName(name);
                                } else if (SoundEngine.selectedSection != null) {
                                    SoundEngine.selectedSection.name = name;
                                    // 通知引擎名称
                                    engineView.addName(name);
                                }
                            } else
                                messageToaster.showToast(R.string.request_name);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == deleteButton) {
            // 删除轨道或片段
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.operate_cannot_reverse)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // A track is removed from the list first, then the engine gets command 0;
                        // a section only needs command 2.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 删除轨道
                            if (SoundEngine.selectedTrack != null) {
                                trackList.removeSelectedTrack();
                                engineView.sendCommand(0, 0);
                            } else if (SoundEngine.selectedSection != null)
                                // 删除片段
                                engineView.sendCommand(2, 0);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            dialog.show();
        } else if (labelButton == fxButton)
            // 编辑轨道特效
            fxController.show();
    }

    /**
     * Applies each toggle to a static flag, the engine or the selected track. Mixer, master track,
     * snap grid and solo-only are written to preferences by savePreferences on exit; the other
     * toggles are not saved.
     */
    @Override
    public void onCheckedChange(final LabelButton labelButton, final boolean checked) {
        if (labelButton == mixerButton) {
            showMixer = checked;
            trackList.updateControlVisibility();
        } else if (labelButton == masterTrackButton) {
            showMasterTrack = checked;
            masterTrackLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        } else if (labelButton == boxSelectButton) {
            //启用框选
            LayoutConstants.boxSelectEnabled = checked;
        } else if (labelButton == multiSelectButton) {
            //启用多选
            LayoutConstants.multiSelectEnabled = checked;
        } else if (labelButton == cloneNoteButton) {
            //自动复制笔记
            LayoutConstants.cloneNoteEnabled = checked;
        } else if (labelButton == metronomeButton) {
            // 启用metronome
            SoundEngine.setMetronomeState(checked);
        } else if (labelButton == snapGridButton) {
            LayoutConstants.snapGridEnabled = checked;
        } else if (labelButton == tripletButton) {
            // 启用三连音
            LayoutConstants.tripletEnabled = checked;
        } else if (labelButton == autoButton) {
            // 开启自动
            SoundEngine.selectedTrack.showingAutomation = checked;
            // The automation switch is stored on the selected track, and the list then updates its
            // automation rows.
            trackList.updateAutoVisibility();
        } else if (labelButton == cloneSectionButton) {
            // 自动复制片段
            LayoutConstants.cloneSectionEnabled = checked;
        } else if (labelButton == onlyPlaySoloButton) {
            // 只播放独奏轨道
            SoundEngine.setOnlyPlaySoloTrack(checked);
        }
    }

    /**
     * Brings the panel in line with a new track selection: the auto toggle from the track, the
     * buttons, the name label and engine command 6 with 0. A recording on another track is
     * stopped, so a recording only continues while its own track stays selected.
     */
    @Override
    public void onTrackSelected() {
        autoButton.setChecked(SoundEngine.selectedTrack.showingAutomation);
        updateSelectionButtons();
        updateTrackNameLabel();
        // 通知引擎重置面板
        engineView.sendCommand(6, 0);
        // 如果正在录音，取消
        if (SoundEngine.copiedSection != null && SoundEngine.copiedSection.track != SoundEngine.selectedTrack) {
            // 停止录制
            recordButton.setChecked(false);
            stopRecording();
        }
    }

    @Override
    public void onAutoTrackSelected() {
        // 更改自动选择器
        dialogHelper.showModes(2);
    }

    /**
     * Handles a pick from OptionDialog, with newMode naming the list it came from as opened by
     * showModes or showStrings here. The lists are 0 track type, 1 drum channel menu, 2 track
     * automation target, 3 master automation target, 4 distortion type, 5 sidechain source, 6
     * quantize and 7 sound font preset.
     */
    @Override
    public void onModeItemSelected(int newMode, int index) {
        if (newMode == 0) {
            // 添加轨道并选中
            SoundEngine.getInstance().addTrack(index);
            // After addTrack, the new track is read from the engine's selection, and the loader
            // for its type opens straight away.
            trackList.addTrack(SoundEngine.selectedTrack);
            updateSelectionButtons();
            // 更新轨道名
            updateTrackNameLabel();
            // 打开音源加载
            if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_SAMPLER)
                sampleLoader.show(0, 0);
            else if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_AUDIO)
                importDialog.open(1, 1);
            else if (SoundEngine.selectedTrack.type == UiResources.TRACK_TYPE_SOUNDFONT)
                importDialog.open(3, 3);
        } else if (newMode == 1) {
            // 加载鼓组件
            if (index == 0)
                // 加载鼓文件
                sampleLoader.show(2, 1);
            else if (index == 1)
                importDialog.open(2, 1);
            else if (index == 2)
                // 显示混音板
                mixerDialog.show();
            else if (index == 3)
                engineView.sendCommand(1, 0);
        } else if (newMode == 2) {
            // 切换某轨道自动所绑定轨道
            SoundEngine.soloTrack.automationIndex = index;
            // The list updates its automation state, and the open editor refreshes only when its
            // automation is bound to soloTrack, the track just changed.
            trackList.updateAutoState();
            // 改变界面
            if (SoundEngine.selectedSection != null && SoundEngine.selectedSection.type == Section.TYPE_AUTOMATION)
                if (SoundEngine.selectedSection.automation.track == SoundEngine.soloTrack) {
                    // 更新面板
                    engineView.sendCommand(6, 0);
                }
        } else if (newMode == 3) {
            // 切换主调自动所绑定轨道
            SoundEngine.automationIndex = index;
            // 改变按钮
            masterAutoSelector.setText(UiResources.MASTER_AUTOMATION_NAMES[index]);
            // A null automation track marks the master automation, so only that editor refreshes.
            if (SoundEngine.selectedSection != null && SoundEngine.selectedSection.type == Section.TYPE_AUTOMATION)
                if (SoundEngine.selectedSection.automation.track == null)
                    // 通知主调自动板改变
                    engineView.sendCommand(6, 0);
        } else if (newMode == 4) {
            // 选择失真器
            fxController.fxPanel.setDistortionType(index);
        } else if (newMode == 5) {
            // 设置侧链
            Track track = SoundEngine.getInstance().tracks.get(index);
            // A track cannot feed its own sidechain; picking the selected track only shows an
            // error.
            if (track != SoundEngine.selectedTrack)
                fxController.fxPanel.setSidechainTrack(track);
            else
                // 禁止选择自己
                messageToaster.showToast(R.string.sidechain_error);
        } else if (newMode == 6) {
            // 设置量化
            SoundEngine.selectedSection.quantize(index);
        } else if (newMode == 7) {
            // 选择音色
            SoundFontPlayer soundFontPlayer = (SoundFontPlayer) SoundEngine.selectedTrack;
            // The dialog label for the index names the preset and also replaces the track name
            // label.
            soundFontPlayer.selectPreset(index, dialogHelper.getLabel(index));
            // 预览
            soundFontPlayer.playPreview();
            trackNameLabel.setText(dialogHelper.getLabel(index));
        }
    }

    /**
     * Pastes one MIDI track as copied notes: command 4 goes first, copiedNotes is rebuilt, and
     * command 5 follows. Ticks are rescaled to 480 per beat and keys are shifted down 24. For
     * example, at 96 ticks per beat the ratio is 5, so tick 192 becomes 960, key 60 becomes row 36
     * and velocity 100 becomes about 0.787.
     */
    @Override
    public void onMidiItemSelected(InstrumentNames midiFile, int index) {
        engineView.sendCommand(4, 0);
        // 清空复制笔记
        SoundEngine.getInstance().copiedNotes.clear();
        // 获取轨道
        NoteSequence noteSequence = midiFile.tracks.get(index);
        // 获取度量比
        float ratio = 480f / midiFile.ticksPerBeat;
        // Fractional results are truncated; at 960 ticks per beat the ratio is 0.5, so tick 3
        // becomes 1.
        for (NoteEvent event : noteSequence.notes) {
            // 转换为自己的tick
            int start = (int) (event.tick * ratio);
            int length = (int) (event.length * ratio);
            // 转换音高
            int row = event.key - 24;
            float velocity = event.velocity / 127f;
            Note note = new Note(start, length, row, velocity);
            SoundEngine.getInstance().copiedNotes.add(note);
        }
        engineView.sendCommand(5, 0);
    }

    /**
     * Callback from the sound loader. With selectedTrackIndex 0, it loads an instrument file into
     * the selected sampler, previews it on success and renames the track either way. Any other
     * index goes to loadSampleFile, which then switches on selectedTabIndex.
     */
    @Override
    public void select(String folder, String fileName) {
        if (UiResources.selectedTrackIndex == 0) {
            // The selected track must be a Sampler when the index is 0.
            Sampler sampler = (Sampler) SoundEngine.selectedTrack;
            if (sampler.loadInstrumentFile(folder, fileName))
                sampler.playPreview();
            sampler.name = fileName;
            engineView.addName(fileName);
            trackNameLabel.setText(fileName);
            sampleLoader.setSound(folder, fileName);
        } else
            loadSampleFile(folder, fileName);
    }

    /**
     * Handles a file picked in ImportDialog according to UiResources.selectedTrackIndex: 1 imports
     * audio, 2 reads a MIDI file and lists its tracks, and 3 loads a sound font into the selected
     * track. Other values do nothing.
     */
    @Override
    public void onFileSelected(final String path) {
        if (UiResources.selectedTrackIndex == 1) {
            // Audio import decodes WAV or MP3 on a worker into tempAudioDataPath. A missing
            // extension does nothing, and any other extension keeps the sample rate at -1, which
            // is reported through getResultMessage.
            final String extension = FileUtils.getExtension(path);
            if (extension != null) {
                showProgress(R.string.processing);
                new Thread() {
                    @Override
                    public void run() {
                        int sampleRate = -1;
                        switch (extension) {
                            case "wav":
                                sampleRate = SoundEngine.decodeWav(path, StoragePaths.tempAudioDataPath);
                                break;
                            case "mp3":
                                sampleRate = SoundEngine.decodeMp3(path, StoragePaths.tempAudioDataPath);
                                break;
                        }
                        if (sampleRate > 0) {
                            String fileName = FileUtils.getFileName(path, true, true);
                            // A non-zero result from resampleAudio falls back to copying the
                            // decoded data unchanged into audioDataDir.
                            if (SoundEngine.resampleAudio(StoragePaths.tempAudioDataPath, StoragePaths.audioDataDir + fileName, sampleRate) != 0)
                                FileUtils.copyFile(StoragePaths.tempAudioDataPath, StoragePaths.audioDataDir + fileName);
                            hideProgress();
                            // 加载预览
                            Message message = Message.obtain(uiHandler, 0);
                            // 设置选定
                            message.obj = fileName;
                            // Message 0 makes UiMessageHandler call loadSampleFile on the UI
                            // thread with the new file name.
                            uiHandler.sendMessage(message);
                        } else {
                            hideProgress();
                            showMessage(UiResources.getResultMessage(sampleRate));
                        }
                    }
                }.start();
            }
        } else if (UiResources.selectedTrackIndex == 2) {
            // 加载midi文件
            try {
                // MIDI reading runs on the calling thread. A MidiFileException only shows a
                // failure toast and leaves the import dialog open.
                InstrumentNames midi = new InstrumentNames();
                midi.readFile(path);
                // 关闭导入窗口
                importDialog.close();
                dialogHelper.showMidi(midi);
                messageToaster.showToast(R.string.import_success);
            } catch (MidiFileException e) {
                e.printStackTrace();
                messageToaster.showToast(R.string.import_failed);
            }
        } else if (UiResources.selectedTrackIndex == 3) {
            // The selected track must be a SoundFontPlayer when the index is 3.
            SoundFontPlayer soundFontPlayer = (SoundFontPlayer) SoundEngine.selectedTrack;
            if (soundFontPlayer.loadSoundFont(path)) {
                ArrayList<String> presetNames = soundFontPlayer.listPresets();
                // A single preset is selected and previewed at once, and several presets open the
                // chooser as list 7. A failed load or an empty preset list does nothing.
                if (presetNames.size() == 1) {
                    soundFontPlayer.selectPreset(0, presetNames.get(0));
                    soundFontPlayer.playPreview();
                    trackNameLabel.setText(presetNames.get(0));
                } else if (presetNames.size() > 1) {
                    // 关闭导入窗口
                    importDialog.close();
                    dialogHelper.showStrings(7, presetNames);
                }
            }
        }
    }

    /**
     * Plays a key on the open section's track at a fixed velocity of 120.
     */
    @Override
    public void onNoteDown(int key) {
        if (SoundEngine.selectedSection != null)
            noteOn(SoundEngine.selectedSection.track, key, 120);
    }

    /**
     * Any key release silences every sounding note on the track, not just that key. Other track
     * types are left alone.
     */
    @Override
    public void onNoteUp(int key) {
        if (SoundEngine.selectedSection == null)
            return;
        Track track = SoundEngine.selectedSection.track;
        if (track.type == UiResources.TRACK_TYPE_SAMPLER) {
            Sampler sampler = (Sampler) track;
            sampler.stopAllNotes();
        } else if (track.type == UiResources.TRACK_TYPE_SOUNDFONT) {
            SoundFontPlayer soundFontPlayer = (SoundFontPlayer) track;
            soundFontPlayer.stopAllSounds();
        }
    }

    /**
     * Picks the target track in this order: the selected track, then the selected section's track,
     * then the track bound to its automation. With none found, noteOn returns at once.
     */
    @Override
    public void onKeyPressed(int key) {
        Track track = null;
        if (SoundEngine.selectedTrack != null)
            track = SoundEngine.selectedTrack;
        else if (SoundEngine.selectedSection != null)
            if (SoundEngine.selectedSection.track != null)
                track = SoundEngine.selectedSection.track;
            else if (SoundEngine.selectedSection.automation != null)
                track = SoundEngine.selectedSection.automation.track;
        noteOn(track, key, 120);
    }

    @Override
    public void onKeyReleased(int key) {
        Track track = null;
        if (SoundEngine.selectedTrack != null)
            track = SoundEngine.selectedTrack;
        else if (SoundEngine.selectedSection != null)
            if (SoundEngine.selectedSection.track != null)
                track = SoundEngine.selectedSection.track;
            else if (SoundEngine.selectedSection.automation != null)
                track = SoundEngine.selectedSection.automation.track;
        noteOff(track, key);
    }

    /**
     * The selected section's track is cast to Drum, so this only suits a drum roll. The new empty
     * channel becomes the selected one so the loader opened next can fill it.
     */
    @Override
    public void onAddRequested() {
        // 加入一个空channel
        SoundEngine.selectedDrumChannel = ((Drum) SoundEngine.selectedSection.track).addChannel();
        drumChannelList.reloadChannels();
        sampleLoader.show(2, 1);
    }

    @Override
    public void onChannelLongPressed() {
        dialogHelper.showModes(1);
    }

    /**
     * Shows the integer tempo with a unit; for example, 128 becomes "128 BPM".
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onTempoChanged() {
        tempoLabel.setText(String.valueOf(SoundEngine.tempo) + " BPM");
    }

    /**
     * SoundEngine.timeSignatureIndex must be a valid index into the time signature array; the
     * engine view is then told to refresh its time signature.
     */
    @Override
    public void onTimeSignatureChanged() {
        String[] timeSignatures = getResources().getStringArray(R.array.time_signarure);
        timeSignatureLabel.setText(timeSignatures[SoundEngine.timeSignatureIndex]);
        engineView.refreshTimeSignature();
    }

    @Override
    public void onDistortionClicked() {
        dialogHelper.showModes(4);
    }

    @Override
    public void onSidechainClicked() {
        dialogHelper.showModes(5);
    }

    /**
     * Engine callbacks do not touch views directly. Each posts a message code so UiMessageHandler
     * makes the change on the UI thread: 1 selection refresh, 2 velocity display, 3 section
     * editor, 4 box select off.
     */
    @Override
    public void onProjectChanged() {
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void onSectionChanged() {
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void onSelectionChanged() {
        uiHandler.sendEmptyMessage(3);
    }

    @Override
    public void onTrackDataChanged() {
        uiHandler.sendEmptyMessage(4);
    }

    /**
     * Transport commands map to message codes: 1 to 5, a drum channel reload; 0, 2 and 6 to 1; and
     * 7 to 6, a label refresh. Any other command is ignored.
     */
    @Override
    public void onTransportCommand(int command) {
        if (command == 1)
            uiHandler.sendEmptyMessage(5);
        else if (command == 2 || command == 6 || command == 0)
            uiHandler.sendEmptyMessage(1);
        else if (command == 7)
            uiHandler.sendEmptyMessage(6);
    }

    /**
     * Saves the project under the name temp before the screen is released for the purchase screen.
     */
    @Override
    public void onBuyPro() {
        ProjectFile.saveProject("temp");
        releaseAndFinish();
        startActivity(new Intent(MainActivity.this, BuyProActivity.class));
    }

    @Override
    public void onComplain() {
        serviceHelper.show();
    }

    @Override
    public void onRestorePro() {
        releaseAndFinish();
        startActivity(new Intent(MainActivity.this, RestoreActivity.class));
    }

    /**
     * Runs the export on a worker: type 2 writes MIDI, type 0 MP3 and any other type WAV, with
     * quality 1 passed as a flag. With needSeparated, each unmuted track is also exported alone
     * into a folder named after the export, together with its sidechain source's handle, or 0 when
     * it has none.
     */
    @Override
    public void onExport(final String name, final int type, final int quality, final boolean needSeparated) {
        if (name.equals("")) {
            messageToaster.showToast(R.string.request_name);
            return;
        }
        exportDialog.hide();
        showProgress(R.string.exporting);
        new Thread() {
            @Override
            public void run() {
                // MIDI export uses 480 ticks per beat, the resolution onMidiItemSelected converts to,
                // so note ticks are written unchanged. Only type 0 and type 3 tracks contribute
                // notes.
                if (type == 2) {
                    InstrumentNames midiFile = new InstrumentNames();
                    midiFile.ticksPerBeat = SoundEngine.TICKS_PER_BEAT;
                    midiFile.format = 1;
                    midiFile.setTempo(SoundEngine.tempo);
                    ArrayList<Note> trackNotes = new ArrayList<>();
                    for (int i = 0; i < SoundEngine.getInstance().tracks.size(); i++) {
                        Track track = SoundEngine.getInstance().tracks.get(i);
                        // trackNotes is reused and cleared for each track, so each addNotes call
                        // gets one track's notes.
                        if (track.type == UiResources.TRACK_TYPE_SAMPLER || track.type == UiResources.TRACK_TYPE_SOUNDFONT) {
                            trackNotes.clear();
                            for (int j = 0; j < track.sections.size(); j++) {
                                Section section = track.sections.get(j);
                                // 循环笔记
                                int barTick = section.lengthBars * SoundEngine.barTicks;
                                // Each section repeats its notes once per lengthBars span. For
                                // example, barTick 1920 and length 4000 give 4000 / 1920 = 2, plus
                                // 1 for the remainder of 160, so three passes.
                                int loopNum = section.getLength() / barTick;
                                if (section.getLength() % barTick > 0)
                                    loopNum++;
                                for (int k = 0; k < loopNum; k++) {
                                    int loopOffset = k * barTick;
                                    for (int l = 0; l < section.notes.size(); l++) {
                                        Note note = section.notes.get(l);
                                        // 转换为绝对tick位
                                        int start = section.start + loopOffset + note.start;
                                        // Start is absolute: section start, plus the pass offset,
                                        // plus the note's start within the section. Notes starting
                                        // at or after section.end are dropped.
                                        if (start < section.end)
                                            trackNotes.add(new Note(start, note.getLength(), note.row, note.velocity));
                                    }
                                }
                            }
                            // 导出笔记
                            midiFile.addNotes(trackNotes);
                        }
                    }
                    midiFile.writeFile(StoragePaths.midiDir + name + ".mid");
                } else {
                    String extension = type == 0 ? ".mp3" : ".wav";
                    // The full mix is exported first with the per-track flag false and both
                    // handles 0; the per-track calls pass true with the track's own handle.
                    SoundEngine.exportAudio(StoragePaths.exportAudioDir + name + extension, type == 0, quality == 1, false, 0, 0);
                    if (needSeparated) {
                        // 建立目标文件夹
                        String path = StoragePaths.exportAudioDir + name + "/";
                        File folder = new File(path);
                        if (!folder.exists())
                            folder.mkdirs();
                        for (Track track : SoundEngine.getInstance().tracks) {
                            // Any track with a non-zero muted value is left out of the separated
                            // export.
                            if (track.muted != 0)
                                continue;
                            long handle = 0;
                            if (track.sidechainTrack != null)
                                handle = track.sidechainTrack.handle;
                            SoundEngine.exportAudio(path + track.name + extension, type == 0, quality == 1, true, track.handle, handle);
                        }
                    }
                }
                hideProgress();
                showMessageResource(R.string.export_success);
            }
        }.start();
    }

    /**
     * Service dialog actions: open an email composer through a chooser, copy the group number to
     * the clipboard, or refresh the ctft state.
     */
    @Override
    public void onAction(int type) {
        if (type == ServiceDialog.ACTION_EMAIL) {
            Uri email=Uri.parse("mailto:support@mail.example");
            String[] cc={"support@mail.example"};
            Intent intent=new Intent(Intent.ACTION_SENDTO,email);
            intent.putExtra(Intent.EXTRA_CC,cc);
            intent.putExtra(Intent.EXTRA_SUBJECT,"玩酷电音-问题咨询");
            startActivity(Intent.createChooser(intent,"请选择邮件类应用"));
        } else if (type == ServiceDialog.ACTION_COPY_QQ_GROUP)
            copyToClipboard(getString(R.string.qq_group_number));
        else if (type == ServiceDialog.ACTION_REFRESH_PRO)
            //刷新PRO状态
            refreshProStatus();
    }

    @Override
    public void onPortOpen(b_2 port) {
        showMessageResource(R.string.midi_attached);
    }

    @Override
    public void onPortClose(b_2 port) {
        showMessageResource(R.string.midi_detached);
    }

    /**
     * External MIDI keys use the same track choice as onKeyPressed and are shifted down 24; for
     * example, key 60 plays 36, the same offset onMidiItemSelected applies to file notes.
     */
    @Override
    public void onNoteOn(b_2 port, int key, int velocity) {
        Track track = null;
        if (SoundEngine.selectedTrack != null)
            track = SoundEngine.selectedTrack;
        else if (SoundEngine.selectedSection != null)
            if (SoundEngine.selectedSection.track != null)
                track = SoundEngine.selectedSection.track;
            else if (SoundEngine.selectedSection.automation != null)
                track = SoundEngine.selectedSection.automation.track;
        noteOn(track, key - 24, velocity);
    }

    @Override
    public void onNoteOff(b_2 port, int key) {
        Track track = null;
        if (SoundEngine.selectedTrack != null)
            track = SoundEngine.selectedTrack;
        else if (SoundEngine.selectedSection != null)
            if (SoundEngine.selectedSection.track != null)
                track = SoundEngine.selectedSection.track;
            else if (SoundEngine.selectedSection.automation != null)
                track = SoundEngine.selectedSection.automation.track;
        noteOff(track, key - 24);
    }

    /**
     * Control changes arrive here but are not used.
     */
    @Override
    public void onControlChange(b_2 port, int control) {
    }

    /**
     * Draws text for the engine into a PNG sized to the text. The paint is created once and
     * reused, so any setting one call changes must be reset by a later one. The stroke branch
     * clears underline and strike-through, and the stroke width returns to 0 before the fill. The
     * baseline sits at -ascent so glyph tops start at y 0; for example, ascent -30 and descent 8
     * give a height of 38 and a baseline of 30.
     */
    @Override
    public TextImage renderTextImage(final String text, TextStyle style) {
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(UiResources.iconTypeface);
        }
        // 设置字号
        textPaint.setTextSize(style.textSize);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int width = (int) textPaint.measureText(text);
        int height = (int) (fontMetrics.descent - fontMetrics.ascent);
        // Empty text measures 0 wide, and Bitmap.createBitmap rejects a zero size, so it becomes a
        // square of textSize.
        if (width == 0) {
            // 对于空
            width = style.textSize;
            height = style.textSize;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With a stroke colour, the outline is drawn first in fake bold, then the fill is drawn
        // over it with bold off. Without one, underline, strike-through and bold come from the
        // style.
        if (style.strokeColor != null) {
            // 设置描边
            textPaint.setColor(toArgb(style.strokeColor));
            textPaint.setStrokeWidth(style.strokeWidth);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setFakeBoldText(true);
            // Marks that an earlier text set on the shared paint don't carry over.
            textPaint.setUnderlineText(false);
            textPaint.setStrikeThruText(false);
            canvas.drawText(text, 0, -fontMetrics.ascent, textPaint);
            textPaint.setFakeBoldText(false);
        } else {
            // 设置标记
            textPaint.setUnderlineText(style.underline);
            textPaint.setStrikeThruText(style.strikeThrough);
            // 设置粗体
            textPaint.setFakeBoldText(style.bold);
        }
        // 恢复描边宽度
        textPaint.setStrokeWidth(0);
        // 设置色彩
        textPaint.setColor(toArgb(style.color));
        canvas.drawText(text, 0, -fontMetrics.ascent, textPaint);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        return new TextImage(bytes, 0, bytes.length);
    }

    /**
     * Maps the processing dialog's mode to the button that applyAudioEffect checks, and passes
     * factor through unchanged.
     */
    @Override
    public void onProcess(int mode, float factor) {
        if (mode == AudioProcessDialog.TRANSPOSE)
            // 转调
            applyAudioEffect(transposeButton, factor);
        else if (mode == AudioProcessDialog.CHANGE_RATE)
            // 变速
            applyAudioEffect(changeRateButton, factor);
        else if (mode == AudioProcessDialog.VOLUME_GAIN)
            // 音量变化
            applyAudioEffect(audioGainButton, factor);
    }

    /**
     * Positions 0 and 1 open a web page with showType 1 or 2. Position 2 accepts: it stores
     * versionCode so the dialog stays away until the next version change, then continues startup
     * as onCreate would. Position 3 declines and leaves the app.
     */
    @Override
    public void onChoice(int position) {
        if (position == AgreementDialog.USER_AGREEMENT) {
            releaseAndFinish();
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra("showType", 1);
            intent.putExtra("fromAgreeDialog", true);
            startActivity(intent);
        } else if (position == AgreementDialog.PRIVACY_POLICY) {
            releaseAndFinish();
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            intent.putExtra("showType", 2);
            intent.putExtra("fromAgreeDialog", true);
            startActivity(intent);
        } else if (position == AgreementDialog.AGREE) {
            PrefsManager.getInstance().beginEdit();
            PrefsManager.getInstance().putInt("versionCode", versionCode);
            PrefsManager.getInstance().commit();
            if (hasStoragePermission())
                loadProjectOnStart();
            else
                permissionHelper.show();
        } else if (position == AgreementDialog.DISAGREE)
            releaseAndFinish();
    }

    /**
     * Handles notifications on the thread that created it, which is the UI thread since onCreate
     * builds it. It holds the activity weakly, so queued messages do not keep a finished activity
     * alive; once the activity is gone, messages are dropped.
     */
    private static class UiMessageHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        UiMessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case 1:
                    activity.trackList.highlightSelected();
                    activity.updateSelectionButtons();
                    activity.updateTrackNameLabel();
                    break;
                case 2:
                    activity.updateVelocityDisplay();
                    break;
                case 3:
                    activity.showSectionView();
                    break;
                case 4:
                    activity.boxSelectButton.setChecked(false);
                    break;
                case 5:
                    // 刷新鼓通道
                    activity.drumChannelList.reloadChannels();
                    break;
                case 6:
                    activity.updateSelectionButtons();
                    activity.updateTrackNameLabel();
                    activity.onTempoChanged();
                    activity.onTimeSignatureChanged();
                    break;
                // Code 0 carries the imported file name in obj and loads it from the same fixed
                // folder string that the close-button save uses, as posted by onFileSelected.
                case 0:
                    // 插入最新样本
                    String folder = "用户素材";
                    String fileName = (String) msg.obj;
                    activity.loadSampleFile(folder, fileName);
                    break;
            }
        }
    }

    /**
     * Receives the timer's ticks on the UI thread and starts each save on a new thread, only while
     * ctft is set. The file name comes from the autosave_file string.
     */
    private static class AutoSaveHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        AutoSaveHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null)
                return;
            if (msg.what == 1)
                if (PrefsManager.getInstance().getBoolean("ctft", false))
                    new Thread() {
                        @Override
                        public void run() {
                            ProjectFile.saveProject(activity.getString(R.string.autosave_file));
                        }
                    }.start();
        }
    }

    /**
     * Undo record for one audio edit. Snapshot k and cache file k both hold the state before edit
     * k; edit 0 has no cache file because the original is reloaded instead.
     */
    private class EditSnapshot {
        int trimStart;
        int trimEnd;
        /**
         * Scroll values are copied from LayoutConstants.scrollX and scrollY, and undo restores
         * them through setScrollX and setScrollY.
         */
        float scrollX;
        float scrollY;
    }

    private View trackListLayout;
    private View sideViewLayout;
    private View keyboardLayout;
    private View masterTrackLayout;
    private View actionLayout;
    private View velocityLayout;
    private View tempoLayout;
    private Button playButton;
    private Button replayButton;
    private Button recordButton;
    private Button loopButton;
    private Button keyboardButton;
    private Button closeButton;
    private Label tempoLabel;
    private Label timeSignatureLabel;
    private Label velocityLabel;
    private Label velocityTitleLabel;
    private Label trackNameLabel;
    private LabelButton privacyPolicyButton;
    private LabelButton documentButton;
    private LabelButton saveProjectButton;
    private LabelButton exportAudioButton;
    private LabelButton newProjectButton;
    private LabelButton mixerButton;
    private LabelButton masterTrackButton;
    private LabelButton boxSelectButton;
    private LabelButton multiSelectButton;
    private LabelButton cloneNoteButton;
    private LabelButton setAutoValueButton;
    private LabelButton pitchRangeButton;
    private LabelButton deleteNoteButton;
    private LabelButton importMidiButton;
    private LabelButton exportMidiButton;
    private LabelButton quantizeButton;
    private LabelButton cropAudioButton;
    private LabelButton reverseButton;
    private LabelButton transposeButton;
    private LabelButton changeRateButton;
    private LabelButton alignTempoButton;
    private LabelButton audioGainButton;
    private LabelButton fadeInButton;
    private LabelButton fadeOutButton;
    private LabelButton undoButton;
    private LabelButton exportSelectionButton;
    private LabelButton metronomeButton;
    private LabelButton snapGridButton;
    private LabelButton tripletButton;
    private LabelButton onlyPlaySoloButton;
    private LabelButton storeButton;
    private LabelButton serviceButton;
    private LabelButton tutorialButton;
    private LabelButton aboutButton;
    private LabelButton newTrackButton;
    private LabelButton loadSoundButton;
    private LabelButton importAudioButton;
    private LabelButton editInstButton;
    private LabelButton fxButton;
    private LabelButton autoButton;
    private LabelButton editSectionButton;
    private LabelButton cloneSectionButton;
    private LabelButton renameButton;
    private LabelButton deleteButton;
    /**
     * The engine that draws the editor. libGDX runs it through the view made in initEngineView,
     * and commands and names reach it through sendCommand and addName.
     */
    private LayoutConstants engineView;
    private TrackList trackList;
    /**
     * A plain Button, so its tap arrives in onClick(Button) rather than the LabelButton handler.
     */
    private Button masterAutoSelector;
    private Knob masterVolumeKnob;
    private Knob masterPanKnob;
    private Slider velocitySlider;
    private SideKeyboardView sideKeyboardView;
    private DrumChannelList drumChannelList;
    private SideRulerView sideRulerView;
    private VerticalScroller trackScroller;
    private VerticalScroller sideViewScroller;
    private KeyboardView keyboardView;
    private ProgressDialog progressDialog;
    private OptionDialog dialogHelper;
    private FxDialog fxController;
    private InstrumentDialog instrumentEditor;
    private MixerDialog mixerDialog;
    private TempoDialog tempoDialog;
    private TrackLoadDialog sampleLoader;
    private ImportDialog importDialog;
    private ExportDialog exportDialog;
    private ServiceDialog serviceHelper;
    private PermissionDialog permissionHelper;
    private ProDialog proPromptDialog;
    private AudioProcessDialog audioProcessor;
    private AgreementDialog agreementDialog;
    private ToastHelper messageToaster;
    /**
     * The installed version: checkVersionChanged reads it, and onChoice stores it on AGREE.
     */
    private int versionCode;
    /**
     * Created on the first renderTextImage call and reused for every later text image.
     */
    private Paint textPaint = null;
    private UiMessageHandler uiHandler;
    private Timer autoSaveTimer;
    private AutoSaveHandler autoSaveHandler;
    private MidiDeviceAdapter midiManager;
    /**
     * Undo history for audio edits, one snapshot per applied edit. It is cleared when the edits
     * are saved or discarded on close, and worker threads add and remove its entries.
     */
    private ArrayList<EditSnapshot> editHistory;
}

/*
 * Binds the settings dialog's selectors, switches and slider to their stored values and writes
 * every change back as soon as it happens. Buffer size, note preview, render-time display and
 * metronome volume go to the native getSetting and setSetting, keyed by Setting ordinals. The
 * auto-save choice and the temporary auto-save flag go to Preferences, and the flag is also copied
 * into AppConfig. show reloads every control before the dialog appears, so it reflects values that
 * changed since the last time it was opened.
 */
package com.solderia.coolbeat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.view.Selector;
import com.solderia.coolbeat.view.Slider;
import com.solderia.coolbeat.view.Switch;

import common.AppConfig;
import common.Preferences;
import ui.DialogAnimator;

public class SettingDialog implements Selector.OnSelectListener, Switch.OnCheckedChangeListener, Slider.OnValueChangeListener
{
    /**
     * The ordinals serve as native setting ids, so the order of these constants must match what
     * the native side expects.
     */
    public enum Setting
    {
        BufferSize,
        PlayEditingNote,
        ShowRenderTime,
        MetronomeVolume,
        SnapGrid,
        FollowPlayhead,
        UseMetronome,
        ShowTrackMixer;

        public static Setting[] getAll()
        {
            return new Setting[] {BufferSize, PlayEditingNote, ShowRenderTime, MetronomeVolume,
                    SnapGrid, FollowPlayhead, UseMetronome, ShowTrackMixer};
        }
    }

    /**
     * Returns the stored value for a Setting ordinal. Switch states are read as on only when the
     * value equals 1.
     */
    public static native int getSetting(int setting);

    /**
     * Writes a value for a Setting ordinal. The boolean result is not used by any caller here.
     */
    public static native boolean setSetting(int setting, int value);

    public final Dialog dialog;

    public final Selector bufferSizeSelector;
    public final Selector autoSaveSelector;
    public final Switch playEditingNoteSwitch;
    public final Switch alwaysAutoSaveTempSwitch;
    public final Switch renderTimeSwitch;
    public final Slider metronomeVolumeSlider;

    public SettingDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.dialog_setting, null);
        dialog.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bufferSizeSelector = (Selector)root.findViewById(R.id.bufferSizeSelector);
        bufferSizeSelector.setLabels(root.getContext().getResources().getStringArray(R.array.buffer_sizes), false);
        bufferSizeSelector.setListener(this);

        playEditingNoteSwitch = (Switch)root.findViewById(R.id.playEditingNoteSwitch);
        playEditingNoteSwitch.setListener(this);

        alwaysAutoSaveTempSwitch = (Switch)root.findViewById(R.id.alwaysAutoSaveTempSwitch);
        alwaysAutoSaveTempSwitch.setListener(this);

        renderTimeSwitch = (Switch)root.findViewById(R.id.renderTimeSwitch);
        renderTimeSwitch.setListener(this);

        metronomeVolumeSlider = (Slider)root.findViewById(R.id.metronomeVolumeSlider);
        metronomeVolumeSlider.setListener(this);

        autoSaveSelector = (Selector)root.findViewById(R.id.autoSaveSelector);
        autoSaveSelector.setLabels(root.getContext().getResources().getStringArray(R.array.auto_save_types), false);
        // Index 1 matches the default that loadSettings uses when no "autoSave" preference exists
        // yet.
        autoSaveSelector.setCurrentIndex(1);
        autoSaveSelector.setListener(this);
    }

    @Override
    public void onSelected(Selector selector, int index)
    {
        if (selector == bufferSizeSelector)
        {
            // The selector index is stored as is, so the buffer_sizes array order has to line up
            // with the native meaning of each index.
            setSetting(Setting.BufferSize.ordinal(), index);
        }
        else if (selector == autoSaveSelector)
        {
            // Each preference write follows the same order: edit, then put, then apply.
            Preferences.instance().edit();
            Preferences.instance().putInt("autoSave", index);
            Preferences.instance().apply();
        }
    }

    @Override
    public void onValueChanged(Slider slider, float value)
    {
        if (slider == metronomeVolumeSlider)
        {
            // The slider's 0 to 1 value is scaled to 0 to 200 and truncated to an int. For
            // example, 0.5 becomes 100 and reads back as 0.5, while 0.333 becomes 66 and reads
            // back as 0.33.
            setSetting(Setting.MetronomeVolume.ordinal(), (int)(value * 200));
        }
    }

    @Override
    public void onCheckedChanged(Switch switchView, boolean checked)
    {
        if (switchView == playEditingNoteSwitch)
        {
            setSetting(Setting.PlayEditingNote.ordinal(), checked ? 1 : 0);
        }
        else if (switchView == alwaysAutoSaveTempSwitch)
        {
            // The static flag is updated along with the stored preference, and loadSettings reads
            // the static flag, not the preference.
            AppConfig.alwaysAutoSaveTemp = checked;
            Preferences.instance().edit();
            Preferences.instance().putBoolean("always_autosave_temp", checked);
            Preferences.instance().apply();
        }
        else if (switchView == renderTimeSwitch)
        {
            setSetting(Setting.ShowRenderTime.ordinal(), checked ? 1 : 0);
        }
    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public void show()
    {
        // Controls are loaded before the dialog appears, so they never show values left over from
        // an earlier session.
        loadSettings();
        dialog.show();
        animateIn();
    }

    public final void loadSettings()
    {
        bufferSizeSelector.setCurrentIndex(getSetting(Setting.BufferSize.ordinal()));
        // Falls back to index 1 when the preference has never been saved.
        autoSaveSelector.setCurrentIndex(Preferences.instance().getInt("autoSave", 1));
        playEditingNoteSwitch.setChecked(getSetting(Setting.PlayEditingNote.ordinal()) == 1);
        alwaysAutoSaveTempSwitch.setChecked(AppConfig.alwaysAutoSaveTemp);
        renderTimeSwitch.setChecked(getSetting(Setting.ShowRenderTime.ordinal()) == 1);
        metronomeVolumeSlider.setValue((float)getSetting(Setting.MetronomeVolume.ordinal()) / 200);
    }

    public void animateIn()
    {
        DialogAnimator.animate(dialog, 0.46f, -1.0f, 0.9f, -1.0f, AppConfig.scale(400), AppConfig.scale(300));
    }
}

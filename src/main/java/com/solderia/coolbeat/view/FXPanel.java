/*
 * Edits the effect parameters of SoundEngine.selectedTrack on a panel whose children are placed by
 * hand, scaled from a fixed coordinate table. Knobs are split into eight pages, and alongside them
 * sit a filter type group, an EQ band group, a band power button, a balance slider, sidechain
 * buttons and a distortion type button. updatePage shows only the controls of one page and loads
 * their values from the track, and every edit writes straight back through setFxParamValue by
 * numeric parameter id. Knob and power values are read and written for the EQ band chosen in
 * eqFilterGroup; the other controls use band 0. The distortion and sidechain track buttons only
 * notify the listener, which is expected to answer through setDistortionType or setSidechainTrack.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.files.PanFormatter;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.Track;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Knob;
import com.solderia.coolbeat.widget.Slider;
import com.solderia.coolbeat.widget.ToggleGroup;

public class FXPanel extends ViewGroup implements Button.ButtonListener, Knob.KnobListener {
    // Child bounds in a 600-unit-high coordinate space, in the order the children are added
    private static final int[][] layoutRects = new int[][] {
            // Page #0 knobs
            { 70, 200, 200, 200 }, { 320,  70, 200, 200 }, { 570,  70, 200, 200 },
            { 320, 330, 200, 200 }, { 570, 330, 200, 200 },

            // Page #1 knobs
            { 70, 200, 200, 200 }, { 320, 200, 200, 200 }, { 570, 200, 200, 200 },

            // Page #2 knobs
            { 70,  270, 200, 200 }, { 320, 270, 200, 200 }, { 570, 270, 200, 200 },

            // Page #3 knobs
            { 70, 200, 200, 200 }, { 320, 200, 200, 200 }, { 570, 200, 200, 200 },

            // Page #4 knobs
            { 90, 150, 200, 200 }, { 340, 50, 180, 180 }, { 570,  50, 180, 180 },
                                   { 340, 270, 180, 180 }, { 570, 270, 180, 180 },

            // Page #5 knobs
            { 70, 270, 200, 200 }, { 320, 270, 200, 200 }, { 570, 270, 200, 200 },

            // Page #6 knobs
            { 120,  70, 200, 200 }, { 420,  70, 200, 200 }, { 220, 330, 200, 200 }, { 520, 330, 200, 200 },

            // Page #7 knobs
            { 70, 200, 200, 200 }, { 320,  70, 200, 200 }, { 570,  70, 200, 200 },
                                   { 320, 330, 200, 200 }, { 570, 330, 200, 200 },

            // Filter type group
            { 150, 130, 540, 80 },
            // EQ filter group, power button
            { 70, 70, 550, 80 }, { 660, 70, 110, 80 },
            // Balance slider, sidechain button, sidechain track button
            { 70, 450, 700, 80 }, { 70, 486, 200, 80 }, { 310, 486, 460, 80 },
            // Distortion type button
            { 150, 130, 540, 80 },
    };

    /**
     * Knob i edits parameter knobParamIds[i]; ids 8, 12, 13, 22 and 23 are absent because the
     * filter group, balance slider, power button, sidechain button and distortion button own them.
     * The page sizes 5, 3, 3, 3, 5, 3, 4 and 5 must match the index bounds in updatePage and the
     * knob rows of layoutRects.
     */
    private static int[] knobParamIds = {
        // Page #0 parameters
        0, 1, 2, 3, 4,

        // Page #1 parameters
        5, 6, 7,

        // Page #2 parameters
        9, 10, 11,

        // Page #3 parameters
        14, 15, 16,

        // Page #4 parameters
        17, 18, 19, 20, 21,

        // Page #5 parameters
        24, 25, 26,

        // Page #6 parameters
        27, 28, 29, 30,

        // Page #7 parameters
        31, 32, 33, 34, 35,
    };

    private ToggleGroup filterGroup, eqFilterGroup;
    private Slider balanceSlider;
    private Button powerButton, sidechainButton, sidechainTrackButton, distortionButton;
    private Knob[] knobs;

    private FXPanelListener callback;

    public FXPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Labels are taken by knob position, so the array needs at least as many entries as
        // knobParamIds.
        String[] knobNames = getResources().getStringArray(R.array.fx_knob_label);

        knobs = new Knob[knobParamIds.length];
        for (int i = 0; i < knobParamIds.length; i++) {
            Knob knob = new Knob(context);

            knob.setNameText(knobNames[i]);
            knob.setListener(this);

            // Special knob with bi-directional slider
            if (knobParamIds[i] == 14) knob.setBalanced(true);

            knobs[i] = knob;

            // Children are added in the same order as layoutRects, which onLayout indexes by child
            // position: the 31 knobs first, then filter, EQ group, power, slider, sidechain,
            // sidechain track and distortion. Any change to this order misplaces controls.
            addView(knob);
        }

        filterGroup = new ToggleGroup(context);
        filterGroup.setLabels(getResources().getStringArray(R.array.filter_type));
        filterGroup.setListener(new ToggleGroup.OnSelectListener() {
            @Override
            public void onSelect(ToggleGroup group, int index) {
                // The selected filter type index is stored as the float value of parameter 8.
                SoundEngine.selectedTrack.setFxParamValue(8, index, 0);
            }
        });
        addView(filterGroup);

        eqFilterGroup = new ToggleGroup(context);
        eqFilterGroup.setLabels(getResources().getStringArray(R.array.eq_filter_type));
        eqFilterGroup.setListener(new ToggleGroup.OnSelectListener() {
            @Override
            public void onSelect(ToggleGroup group, int index) {
                // Reloading page 3 makes the knobs and power button show the newly chosen band,
                // since their reads use eqFilterGroup.currentIndex.
                updatePage(3);
            }
        });
        addView(eqFilterGroup);

        powerButton = new Button(context);
        powerButton.setIcon(R.drawable.power, UiResources.dpToPx(9));
        powerButton.configure(false, Button.MODE_TOGGLE, Button.SHAPE_ROUNDED, true);
        powerButton.setListener(this);
        addView(powerButton);

        balanceSlider = new Slider(context);
        balanceSlider.setBalance(true);
        balanceSlider.setBalanceRatio(0.75f);
        balanceSlider.setListener(new Slider.SliderListener() {
            @Override
            public void onValueChanged(Slider slider, float value) {
                SoundEngine.selectedTrack.setFxParamValue(12, value, 0);
            }

            @Override
            public void onValueCommitted(Slider slider, float value) {}
        });
        addView(balanceSlider);

        sidechainButton = new Button(context);
        sidechainButton.setText(R.string.sidechain);
        sidechainButton.configure(true, Button.MODE_TOGGLE, Button.SHAPE_ROUNDED, true);
        sidechainButton.setListener(this);
        addView(sidechainButton);

        sidechainTrackButton = new Button(context);
        sidechainTrackButton.configure(true, Button.MODE_ARROW, Button.SHAPE_ROUNDED, true);
        sidechainTrackButton.setListener(this);
        addView(sidechainTrackButton);

        distortionButton = new Button(context);
        distortionButton.configure(true, Button.MODE_ARROW, Button.SHAPE_ROUNDED, true);
        distortionButton.setListener(this);
        addView(distortionButton);
    }

    /**
     * Hides everything outside the chosen page with GONE, then loads every knob from the track,
     * including hidden ones. The knob bounds 5, 8, 11, 14, 19, 22 and 26 are the running totals of
     * the page sizes.
     */
    public void updatePage(int index) {
        Track track = SoundEngine.selectedTrack;

        for (int i = 0; i < knobs.length; i++) {
            if (i < 5) knobs[i].setVisibility(index == 0 ? VISIBLE : GONE);
            else if (i < 8) knobs[i].setVisibility(index == 1 ? VISIBLE : GONE);
            else if (i < 11) knobs[i].setVisibility(index == 2 ? VISIBLE : GONE);
            else if (i < 14) knobs[i].setVisibility(index == 3 ? VISIBLE : GONE);
            else if (i < 19) knobs[i].setVisibility(index == 4 ? VISIBLE : GONE);
            else if (i < 22) knobs[i].setVisibility(index == 5 ? VISIBLE : GONE);
            else if (i < 26) knobs[i].setVisibility(index == 6 ? VISIBLE : GONE);
            else knobs[i].setVisibility(index == 7 ? VISIBLE : GONE);

            // All knobs read with the current EQ band index, not only the page 3 knobs.
            float value = track.getFxParamValue(knobParamIds[i], eqFilterGroup.currentIndex);
            knobs[i].setValue(value);
            updateKnobText(knobs[i], knobParamIds[i], value);
        }

        filterGroup.setVisibility(index == 2 ? VISIBLE : GONE);
        // The filter type is stored as a float and truncated back to the group index.
        filterGroup.setCurrentIndex((int)
                track.getFxParamValue(8, 0));

        distortionButton.setVisibility(index == 5 ? VISIBLE : GONE);
        int distortionType = (int) track.getFxParamValue(23, 0);
        // The stored type is truncated to an int and used as an index, so it must stay within
        // DISTORTION_NAMES.
        distortionButton.setText(UiResources.DISTORTION_NAMES[distortionType]);

        eqFilterGroup.setVisibility(index == 3 ? VISIBLE : GONE);
        powerButton.setVisibility(index == 3 ? VISIBLE : GONE);
        // Power is kept per EQ band; a stored 1 means on, and any other truncated value means off.
        int power = (int) track.getFxParamValue(13, eqFilterGroup.currentIndex);
        powerButton.setChecked(power == 1);

        sidechainButton.setVisibility(index == 4 ? VISIBLE : GONE);
        int sidechain = (int) track.getFxParamValue(22, 0);
        sidechainButton.setChecked(sidechain == 1);

        sidechainTrackButton.setVisibility(index == 4 ? VISIBLE : GONE);
        // A track without a sidechain shows a placeholder string instead of a name.
        if (track.sidechainTrack != null)
            sidechainTrackButton.setText(track.sidechainTrack.name);
        else sidechainTrackButton.setText(R.string.no_sidechain_track);

        balanceSlider.setVisibility(index == 3 ? VISIBLE : GONE);
        balanceSlider.setValue(track.getFxParamValue(12, 0));
    }

    /**
     * Formats the value label of a knob from its 0..1 value. Parameter 14 is shown as a balance
     * from -10 to 10: 0.75 gives (0.25 * 2 * 10) = 5, passed to PanFormatter. Parameters 9 and 15
     * map linearly onto 20..20000: 0.5 gives 0.5 * 19980 + 20 = 10010. Others show a percentage,
     * so 0.333 shows 33.
     */
    private void updateKnobText(Knob knob, int paramId, float value) {
        if (paramId == 14) {
            knob.setValueText(PanFormatter.format((int) ((value - 0.5f) * 2.0f * 10.0f)));
        } else if (paramId == 15 || paramId == 9) {
            knob.setValueText(String.valueOf((int) (value * (20000 - 20) + 20)));
        } else {
            knob.setValueText(String.valueOf((int) (value * 100)));
        }
    }

    /**
     * Writes the type to parameter 23 and relabels the button; type must be a valid index into
     * DISTORTION_NAMES.
     */
    public void setDistortionType(int type) {
        SoundEngine.selectedTrack.setFxParamValue(23, type, 0);
        distortionButton.setText(UiResources.DISTORTION_NAMES[type]);
    }

    /**
     * Reads track.name without a null check, so a track must be given; updatePage covers the
     * no-sidechain case instead.
     */
    public void setSidechainTrack(Track track) {
        SoundEngine.selectedTrack.assignSidechain(track);
        sidechainTrackButton.setText(track.name);
    }

    public void setCallback(FXPanelListener callback) {
        this.callback = callback;
    }

    /**
     * Scales every child from a 600-unit-high space by the panel's height, using the same ratio
     * for x. For example, a 300 px panel gives ratio 0.5, so {70, 200, 200, 200} becomes left 35,
     * top 100 and size 100 by 100.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float ratio = (b - t) / 600f;

        for (int i = 0; i < layoutRects.length; i++) {
            int left = (int) (ratio * layoutRects[i][0]);
            int top = (int) (ratio * layoutRects[i][1]);
            int width = (int) (ratio * layoutRects[i][2]);
            int height = (int) (ratio * layoutRects[i][3]);

            View child = getChildAt(i);
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    public void onEvent(Knob source, int type, float value) {
        for (int i = 0; i < knobs.length; i++) {
            if (source == knobs[i]) {
                // Knob edits go to the band chosen in eqFilterGroup, matching how updatePage reads
                // them.
                SoundEngine.selectedTrack.setFxParamValue(knobParamIds[i], value, eqFilterGroup.currentIndex);
                updateKnobText(source, knobParamIds[i], value);
                break;
            }
        }
    }

    @Override
    public void onClick(Button button) {
        if (button == distortionButton) {
            // Both branches need the listener set beforehand; other buttons' clicks are ignored
            // here.
            callback.onDistortionClicked();
        } else if (button == sidechainTrackButton) {
            callback.onSidechainClicked();
        }
    }

    @Override
    public void onCheckedChange(Button button, boolean checked) {
        if (button == powerButton) {
            // Power is written per EQ band, as 1 or 0.
            SoundEngine.selectedTrack.setFxParamValue(
                    13, checked ? 1.0f : 0.0f, eqFilterGroup.currentIndex);
        } else if (button == sidechainButton) {
            // Sidechain on or off is stored as 1 or 0 in parameter 22 at band 0.
            SoundEngine.selectedTrack.setFxParamValue(22, checked ? 1.0f : 0.0f, 0);
        }
    }

    public interface FXPanelListener {
        void onDistortionClicked();
        void onSidechainClicked();
    }
}

/*
 * Shows one row per engine track, with an icon, mute and solo buttons, volume and pan knobs and an
 * automation row, and pushes control changes back into the Track objects. trackItems and the child
 * views are kept in the same order as SoundEngine.tracks, so an engine index is used directly as a
 * row index. One listener of each kind serves every row and finds its row by comparing the sending
 * view with each item. The mute and solo listeners keep a three-state mute value consistent across
 * tracks. Both knob listeners pause the vertical scroller while a knob is dragged.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solderia.coolbeat.MainActivity;
import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.Track;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Knob;
import com.solderia.coolbeat.widget.VerticalScroller;

import java.util.ArrayList;

/**
 * The list of tracks.
 */
public class TrackList extends LinearLayout {

    /**
     * Parallel to the child views: position n is both child n and the row for SoundEngine.tracks
     * entry n.
     */
    private ArrayList<TrackItem> trackItems = new ArrayList<>();
    /**
     * Must be set before a knob is touched, since the knob listeners toggle its scrolling.
     */
    private VerticalScroller scroller;
    private TrackListener callback;

    public TrackList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setScroller(VerticalScroller scroller) {
        this.scroller = scroller;
    }

    public void setCallback(TrackListener callback) {
        this.callback = callback;
    }

    /**
     * Tapping a row makes its track the engine's selected track, repaints the highlights and
     * notifies the callback if one is set.
     */
    private View.OnClickListener trackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (TrackItem item : trackItems) {
                if (item.trackLayout == v) {
                    SoundEngine.selectedTrack = item.track;

                    highlightSelected();
                    if (callback != null)
                        callback.onTrackSelected();
                    break;
                }
            }
        }
    };

    // Mute states: 0 not muted, 1 muted by hand, 2 muted because another track is soloed.
    private Button.ButtonListener muteListener = new Button.ButtonListener() {

        @Override
        public void onCheckedChange(Button btn, boolean on) {
            for (TrackItem item : trackItems) {
                if (btn == item.muteButton) {
                    // Muting by hand (state 1) also ends this track's solo. If that was the last
                    // soloed track, every track muted only because of the solo (state 2) is
                    // unmuted.
                    if (on) {
                        item.track.setMuted(1);
                        if (item.track.soloed) {
                            item.track.soloed = false;
                            item.soloButton.setChecked(false);
                            if (!SoundEngine.getInstance().hasSoloTrack()) {
                                for (TrackItem other : trackItems) {
                                    if (other.track.muted == 2) {
                                        other.track.setMuted(0);
                                        other.muteButton.setChecked(false);
                                    }
                                }
                            }
                        }
                    } else {
                        // While any track is soloed, unmuting is refused and the button is checked
                        // again; otherwise the track is unmuted.
                        if (SoundEngine.getInstance().hasSoloTrack()) {
                            item.muteButton.setChecked(true);
                        } else {
                            item.track.setMuted(0);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onClick(Button btn) {

        }
    };

    private Button.ButtonListener soloListener = new Button.ButtonListener() {

        @Override
        public void onCheckedChange(Button btn, boolean on) {
            for (TrackItem item : trackItems) {
                if (btn == item.soloButton) {
                    // Turning solo on unmutes this track and puts every track that is neither
                    // soloed nor muted into state 2; hand-muted tracks stay in state 1. With
                    // tracks A, B and C, soloing A mutes B and C as state 2, and soloing B then
                    // unmutes only B.
                    item.track.soloed = on;
                    if (on) {
                        if (item.track.muted != 0) {
                            item.track.setMuted(0);
                            item.muteButton.setChecked(false);
                        }

                        for (TrackItem other : trackItems) {
                            if (!other.track.soloed && other.track.muted == 0) {
                                other.track.setMuted(2);
                                other.muteButton.setChecked(true);
                            }
                        }
                    } else {
                        // Turning solo off mutes this track as state 2 if another solo is still
                        // on; otherwise all state-2 tracks are released. Continuing the example,
                        // un-soloing A leaves A at state 2, and then un-soloing B sets A and C
                        // back to 0.
                        if (SoundEngine.getInstance().hasSoloTrack()) {
                            item.track.setMuted(2);
                            item.muteButton.setChecked(true);
                        } else {
                            for (TrackItem other : trackItems) {
                                if (other.track.muted == 2) {
                                    other.track.setMuted(0);
                                    other.muteButton.setChecked(false);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onClick(Button btn) {

        }
    };

    private Button.ButtonListener autoSelectListener = new Button.ButtonListener() {
        @Override
        public void onCheckedChange(Button btn, boolean on) {

        }

        @Override
        public void onClick(Button btn) {
            for (TrackItem item : trackItems) {
                // Stores the row's track in SoundEngine.soloTrack, which updateAutoState later
                // reads, then calls the callback, which must be set.
                if (btn == item.autoSelectButton) {
                    SoundEngine.soloTrack = item.track;
                    callback.onAutoTrackSelected();
                    break;
                }
            }
        }
    };

    private Button.ButtonListener autoStateListener = new Button.ButtonListener() {
        @Override
        public void onCheckedChange(Button btn, boolean on) {
            for (TrackItem item : trackItems) {
                if (btn == item.autoStateButton) {
                    // Enables or disables the track's current automation to match the toggle.
                    item.track.getCurrentAutomation().setEnabled(on);
                    break;
                }
            }
        }

        @Override
        public void onClick(Button btn) {

        }
    };

    // Knob events: EVENT_START on touch down, EVENT_END on touch up, anything else a value change.
    private Knob.KnobListener volumeListener = new Knob.KnobListener() {

        @Override
        public void onEvent(Knob knob, int event, float val) {
            // Scrolling is turned off for the drag so a vertical knob gesture is not taken by the
            // scroller, and it is turned back on when the drag ends.
            if (event == Knob.EVENT_START)
                scroller.setScrollEnabled(false);
            else if (event == Knob.EVENT_END)
                scroller.setScrollEnabled(true);
            else {
                for (TrackItem item : trackItems) {
                    if (knob == item.volumeKnob) {
                        item.track.setVolumeLevel(val);
                        break;
                    }
                }
            }
        }

    };

    /**
     * Uses the same scroll handling as the volume knob; value changes go to the track's pan.
     */
    private Knob.KnobListener panListener = new Knob.KnobListener() {

        @Override
        public void onEvent(Knob knob, int event, float val) {
            if (event == Knob.EVENT_START)
                scroller.setScrollEnabled(false);
            else if (event == Knob.EVENT_END)
                scroller.setScrollEnabled(true);
            else {
                for (TrackItem item : trackItems) {
                    if (knob == item.panKnob) {
                        item.track.setPanValue(val);
                        break;
                    }
                }
            }
        }

    };

    /**
     * Add a track to the list.
     * @param track the track to be added.
     */
    public void addTrack(Track track) {
        // The new row copies its starting knob values, automation visibility, label and button
        // states from the track before it is placed.
        TrackItem item = new TrackItem(getContext());
        // track.type indexes TAB_ICONS and automationIndex indexes AUTOMATION_NAMES, so both must
        // be in range.
        item.trackIcon.setImageResource(UiResources.TAB_ICONS[track.type]);
        item.trackLayout.setOnClickListener(trackClickListener);
        item.muteButton.setListener(muteListener);
        item.soloButton.setListener(soloListener);
        item.volumeKnob.setListener(volumeListener);
        item.panKnob.setListener(panListener);
        item.autoSelectButton.setListener(autoSelectListener);
        item.autoStateButton.setListener(autoStateListener);
        item.track = track;
        item.volumeKnob.setValue(track.getVolumeLevel());
        item.panKnob.setValue(track.getPanValue());
        item.autoLayout.setVisibility(track.showingAutomation ? VISIBLE : GONE);
        item.autoSelectButton.setText(UiResources.AUTOMATION_NAMES[track.automationIndex]);
        item.autoStateButton.setChecked(track.getCurrentAutomation().enabled);

        item.muteButton.setChecked(track.muted != 0);
        item.soloButton.setChecked(track.soloed);

        // Mixer controls start hidden when the mixer is off; updateControlVisibility shows them
        // later.
        if (!MainActivity.showMixer) {
            item.muteButton.setVisibility(GONE);
            item.soloButton.setVisibility(GONE);
            item.volumeKnob.setVisibility(GONE);
            item.panKnob.setVisibility(GONE);
            item.autoSelectButton.setVisibility(GONE);
            item.autoStateButton.setVisibility(GONE);
        }

        // The track should already be in SoundEngine.tracks, and its index there is where the row
        // goes, so rows keep engine order. With engine tracks [A, B, C] and rows for A and C, B's
        // index 1 puts its row between them; an index at or past the row count appends.
        int index = SoundEngine.getInstance().tracks.indexOf(track);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (index >= trackItems.size()) {
            trackItems.add(item);
            addView(item, lp);
        } else {
            trackItems.add(index, item);
            addView(item, index, lp);
        }
        // Repainted because the new track may be the selected one.
        highlightSelected();
    }

    public void removeSelectedTrack() {
        // Finds the row by the selected track's engine index, so this must run while that track is
        // still in SoundEngine.tracks.
        int trackIndex = SoundEngine.getInstance().tracks.indexOf(SoundEngine.selectedTrack);
        trackItems.remove(trackIndex);
        removeViewAt(trackIndex);
        highlightSelected();
    }

    /**
     * Removes the views and the items together so the two stay parallel.
     */
    public void clear() {
        removeAllViews();
        trackItems.clear();
    }

    /**
     * Highlight the selected track.
     */
    public void highlightSelected() {
        // The selected track's row gets the highlight colour and all other rows get the surface
        // background.
        for (TrackItem item : trackItems) {
            if (item.track == SoundEngine.selectedTrack)
                item.trackLayout.setBackgroundColor(
                        ResourcesCompat.getColor(getResources(), R.color.surface_highlight, null));
            else
                item.trackLayout.setBackgroundColor(
                        ResourcesCompat.getColor(getResources(), R.color.surface_background, null));
        }
    }

    /**
     * Control visibility of the mixing controls on all tracks.
     */
    public void updateControlVisibility() {
        for (TrackItem item : trackItems) {
            // Reads MainActivity.showMixer at call time, so call this after changing that flag.
            int vis = MainActivity.showMixer ? VISIBLE : GONE;
            item.muteButton.setVisibility(vis);
            item.soloButton.setVisibility(vis);
            item.volumeKnob.setVisibility(vis);
            item.panKnob.setVisibility(vis);
            item.autoSelectButton.setVisibility(vis);
            item.autoStateButton.setVisibility(vis);
        }
    }

    /**
     * Show or hide the automation row of the selected track.
     */
    public void updateAutoVisibility() {
        // Only the selected track's row changes; it is found by the track's engine index.
        Track track = SoundEngine.selectedTrack;
        int trackIndex = SoundEngine.getInstance().tracks.indexOf(track);
        if (track.showingAutomation)
            trackItems.get(trackIndex).autoLayout.setVisibility(VISIBLE);
        else
            trackItems.get(trackIndex).autoLayout.setVisibility(GONE);
    }

    /**
     * Refresh the automation target label and state of the automation track.
     */
    public void updateAutoState() {
        // Uses SoundEngine.soloTrack, the track set by an automation target button, not the
        // selected track.
        Track track = SoundEngine.soloTrack;
        int trackIndex = SoundEngine.getInstance().tracks.indexOf(track);
        trackItems.get(trackIndex).autoSelectButton.setText(UiResources.AUTOMATION_NAMES[track.automationIndex]);
        trackItems.get(trackIndex).autoStateButton.setChecked(track.getCurrentAutomation().enabled);
    }

    /**
     * Represents a single track in the list.
     */
    private class TrackItem extends LinearLayout {

        private View trackLayout;
        private ImageView trackIcon;
        private Button muteButton;
        private Button soloButton;
        private Button autoSelectButton;
        private Button autoStateButton;
        private Knob volumeKnob;
        private Knob panKnob;

        private Track track;

        private View autoLayout;

        /**
         * Inflates track_item into this row and looks up its parts; the automation row stays
         * hidden until addTrack sets it from the track.
         */
        public TrackItem(Context context) {
            super(context);
            inflate(context, R.layout.track_item, this);
            trackLayout = findViewById(R.id.trackLayout);
            autoLayout = findViewById(R.id.autoLayout);
            autoLayout.setVisibility(GONE);
            trackIcon = findViewById(R.id.trackIcon);
            muteButton = findViewById(R.id.muteButton);
            soloButton = findViewById(R.id.soloButton);
            autoSelectButton = findViewById(R.id.autoSelectButton);
            autoStateButton = findViewById(R.id.autoStateButton);
            volumeKnob = findViewById(R.id.volumeKnob);
            panKnob = findViewById(R.id.panKnob);
        }

    }

    /**
     * Callbacks for a row tap and for a tap on a row's automation target button.
     */
    public interface TrackListener {
        void onTrackSelected();
        void onAutoTrackSelected();
    }
}

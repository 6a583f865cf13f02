/*
 * Lists one row per entry of the fx string array, each with a label, a bulb icon and a selection
 * marker. A row's position is used as the effect index on SoundEngine.selectedTrack. Tapping a row
 * records it as selected, moves the marker and reports the index to the listener. Tapping a bulb
 * flips that effect's enabled state on the track and redraws every bulb. The owner must call
 * updateSelection and updateBulbs after changing selectedIndex or the selected track, because
 * neither refreshes on its own.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.engine.SoundEngine;

import java.util.ArrayList;

public class FXList extends LinearLayout {
    private ArrayList<FXItem> items = new ArrayList<FXItem>();

    /**
     * Public and writable; assigning it directly shows nothing until updateSelection is called.
     */
    public int selectedIndex;

    private FXListListener callback;

    public FXList(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        OnClickListener selectListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < items.size(); i++) {
                    if (v == items.get(i)) {
                        selectedIndex = i;
                        updateSelection();
                        // The listener is required here; a row tap before setCallback fails.
                        callback.onSelected(i);

                        break;
                    }
                }
            }
        };

        OnClickListener toggleListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < items.size(); i++) {
                    // The bulb has its own click listener, so a bulb tap toggles the effect
                    // instead of selecting the row.
                    if (v == items.get(i).bulb) {
                        boolean enabled = SoundEngine.selectedTrack.isFxEnabled(i);
                        // Reads and writes the stored state, then updateBulbs rereads all effects
                        // from the track instead of patching one icon.
                        SoundEngine.selectedTrack.setFxEnabled(i, !enabled);

                        updateBulbs();
                        break;
                    }
                }
            }
        };

        for (String name : getResources().getStringArray(R.array.fx)) {
            FXItem item = new FXItem(context);

            item.label.setText(name);
            item.setOnClickListener(selectListener);
            item.bulb.setOnClickListener(toggleListener);

            addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            items.add(item);
        }
    }

    public void updateSelection() {
        for (int i = 0; i < items.size(); i++) {
            // At most one marker is shown, and none if selectedIndex is outside the rows;
            // INVISIBLE keeps each row's space reserved.
            if (i == selectedIndex) items.get(i).selectStab.setVisibility(VISIBLE);
            else items.get(i).selectStab.setVisibility(INVISIBLE);
        }
    }

    public void updateBulbs() {
        for (int i = 0; i < items.size(); i++) {
            boolean enabled = SoundEngine.selectedTrack.isFxEnabled(i);
            // The lit bulb reflects the track's stored flag, so bulbs go stale after a track
            // switch until this runs again.
            items.get(i).bulb.setImageResource(enabled ? R.drawable.bulb_light : R.drawable.bulb_normal);
        }
    }

    public void setCallback(FXListListener callback) {
        this.callback = callback;
    }

    public interface FXListListener {
        void onSelected(int index);
    }

    private class FXItem extends LinearLayout {
        private ImageView bulb;
        private TextView label;
        private View selectStab;

        public FXItem(@NonNull Context context) {
            super(context);

            inflate(context, R.layout.fx_item, this);
            bulb = findViewById(R.id.itemIcon);
            label = findViewById(R.id.itemLabel);
            selectStab = findViewById(R.id.itemSelectStab);
        }
    }
}

/*
 * Shows the drum channels of the selected section's drum track as a vertical list of icon rows,
 * with a fixed add button as the last child. reloadChannels rebuilds the rows from
 * SoundEngine.selectedSection, and updateChannelIcon refreshes one row after its sample slot
 * changes. Tapping a row plays its channel. A long press stores the channel in
 * SoundEngine.selectedDrumChannel and notifies the listener. The add button and long presses both
 * call the listener, so setCallback must run before either can be used.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.Drum;
import com.solderia.coolbeat.engine.DrumChannel;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Button;

import java.util.ArrayList;

public class DrumChannelList extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Rows in the same order as the first children of the layout; the add button always sits after
     * them.
     */
    private ArrayList<DrumChannelItem> channelItems = new ArrayList<DrumChannelItem>();
    private DrumChannelListener callback = null;

    public DrumChannelList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        Button addChannel = new Button(context);
        addChannel.setIcon(R.drawable.add, UiResources.dpToPx(8));
        addChannel.setListener(new Button.ButtonListener() {
            @Override
            public void onClick(Button button) {
                // Dereferences the listener without a check, so a press before setCallback fails
                // here.
                callback.onAddRequested();
            }

            @Override
            public void onCheckedChange(Button button, boolean checked) {}
        });

        LayoutParams addButtonParams = new LayoutParams(UiResources.dpToPx(46), UiResources.dpToPx(30));
        addButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        addButtonParams.setMargins(0, UiResources.dpToPx(10), 0, UiResources.dpToPx(10));
        addView(addChannel, addButtonParams);
    }

    public void reloadChannels() {
        // Removes only the old rows, which occupy child slots 0 to size-1, so the add button
        // created in the constructor survives every reload.
        removeViews(0, channelItems.size());
        channelItems.clear();

        // Casts the selected section's track to Drum, so this must only be called while a drum
        // track is selected.
        for (DrumChannel channel : ((Drum) SoundEngine.selectedSection.track).channels) {
            DrumChannelItem item = new DrumChannelItem(getContext());

            item.icon.setImageResource(UiResources.getSampleIcon(channel.slot));
            item.channel = channel;

            item.setOnClickListener(this);
            item.setOnLongClickListener(this);

            // Inserting at the current row count, before the row is added to the list, places it
            // after the earlier rows and ahead of the add button; for example, the second channel
            // goes to index 1 and pushes the button to index 2.
            addView(item, channelItems.size());
            channelItems.add(item);
        }
    }

    /**
     * Matches rows by channel identity and updates the first match only; a channel with no row
     * changes nothing.
     */
    public void updateChannelIcon(DrumChannel channel) {
        for (DrumChannelItem item : channelItems) {
            if (item.channel == channel) {
                item.icon.setImageResource(UiResources.getSampleIcon(channel.slot));
                break;
            }
        }
    }

    public void setCallback(DrumChannelListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        for (DrumChannelItem item : channelItems) {
            if (v == item) {
                item.channel.playChannel();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        for (DrumChannelItem item : channelItems) {
            if (v == item) {
                // The selected channel is stored before the listener runs, so the listener can
                // read it from SoundEngine.
                SoundEngine.selectedDrumChannel = item.channel;
                callback.onChannelLongPressed();
                break;
            }
        }

        // Returns true even when no row matched, which consumes the long press so no click is also
        // delivered.
        return true;
    }

    private class DrumChannelItem extends RelativeLayout {
        private DrumChannel channel;
        private ImageView icon;

        public DrumChannelItem(Context context) {
            super(context);

            inflate(context, R.layout.drum_channel_item, this);
            icon = findViewById(R.id.drumChannelIcon);
        }
    }

    public interface DrumChannelListener {
        public void onAddRequested();
        public void onChannelLongPressed();
    }
}

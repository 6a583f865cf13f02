/*
 * Shows one reusable dialog that lists options for a given OptionType and reports the tapped row
 * through SelectionListener. showOptions rebuilds the shared items list from fixed rows,
 * string-array resources or the native listOptionItems call, then refreshes the adapter, shows the
 * dialog and sizes the window. OptionAdapter renders that same list, so the list and the adapter
 * must change together. selectedType and trackTypes are kept from the last showOptions call,
 * because onItemClick needs them to turn a row position into the value passed to the listener.
 */
package com.solderia.coolbeat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.coolbeat.R;

import java.util.ArrayList;

import common.AppConfig;
import ui.DialogAnimator;
import adapter.ItemHolder;

public class OptionDialog implements AdapterView.OnItemClickListener
{
    /**
     * Each constant's ordinal is passed to listOptionItems as the option id, so reordering the
     * constants changes which list the native side is asked for.
     */
    public enum OptionType
    {
        NewTrack,
        NewEffect,
        SelectTrack,
        SendTarget,
        ImportMidi,
        NoteQuantize,
        NoteSlice,
        ChordMode,
        AudioLocation,
        SoundFontPreset;

        public static OptionType[] getAll()
        {
            return new OptionType[] {NewTrack, NewEffect, SelectTrack, SendTarget, ImportMidi, NoteQuantize, NoteSlice, ChordMode, AudioLocation, SoundFontPreset};
        }
    }

    /**
     * One list row: a drawable resource id used as the icon background, and the text shown beside
     * it.
     */
    public static class OptionItem
    {
        public int iconRes;
        public String label;

        public OptionItem(int iconRes, String label)
        {
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    /**
     * The value is the clicked row position, except for SendTarget, where it is the trackTypes
     * entry at that row.
     */
    public interface SelectionListener
    {
        void onOptionSelected(OptionType type, int value);
    }

    /**
     * Takes the option type ordinal and the trackTypes array and returns row labels. Callers read
     * trackTypes afterwards, index by index, against the returned rows.
     */
    private static native ArrayList<String> listOptionItems(int optionType, int[] types);

    /**
     * A non-static inner class, so it reads the enclosing dialog's items list directly rather than
     * holding its own copy.
     */
    public class OptionAdapter extends BaseAdapter
    {
        public final LayoutInflater inflater;

        public OptionAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            ItemHolder holder;

            // A recycled row already carries its ItemHolder in its tag, so the child lookups run
            // only when a row is first inflated.
            if (convertView == null)
            {
                holder = new ItemHolder();
                view = inflater.inflate(R.layout.option_item, parent, false);
                holder.icon = (ImageView)view.findViewById(R.id.itemIcon);
                holder.label = (TextView)view.findViewById(R.id.itemLabel);
                holder.selectBox = (ImageView)view.findViewById(R.id.selectBox);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (ItemHolder)view.getTag();
            }

            OptionItem item = items.get(position);

            holder.icon.setBackgroundResource(item.iconRes);
            holder.label.setText(item.label);

            // The selection box is hidden on every row, including recycled rows that might have
            // shown it before.
            holder.selectBox.setVisibility(View.GONE);

            return view;
        }
    }

    public final Dialog dialog;
    public final TextView titleLabel;

    public final OptionAdapter adapter;
    public final ArrayList<OptionItem> items;

    /**
     * A fixed 300-entry array reused by every showOptions call; it is read per row for SelectTrack
     * icons and in onItemClick for SendTarget values.
     */
    public final int[] trackTypes;
    /**
     * Stays set after the dialog closes, so onItemClick reports the type of the most recent
     * showOptions call.
     */
    public OptionType selectedType;

    public final SelectionListener listener;

    public OptionDialog(Context context, SelectionListener listener)
    {
        this.listener = listener;
        items = new ArrayList<OptionItem>();
        trackTypes = new int[300];

        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.dialog_option, null);
        // Full width with height wrapped to content; updateWindowSize later replaces this with a
        // fixed height for long lists.
        dialog.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleLabel = (TextView)root.findViewById(R.id.titleLabel);

        adapter = new OptionAdapter(context);

        ListView optionList = (ListView)root.findViewById(R.id.optionList);
        optionList.setAdapter(adapter);
        // The dialog itself handles row clicks, so a click goes straight to onItemClick with the
        // row position.
        optionList.setOnItemClickListener(this);
    }

    /**
     * Rebuilds the rows for the requested type, then shows and sizes the dialog. Every OptionType
     * value has a branch below, so the title is always replaced.
     */
    public void showOptions(OptionType type)
    {
        selectedType = type;
        // Clearing first keeps rows from an earlier type from being mixed with the new ones.
        items.clear();

        if (type == OptionType.NewTrack)
        {
            titleLabel.setText(dialog.getContext().getString(R.string.new_track));
            items.add(new OptionItem(R.drawable.keyboard,  dialog.getContext().getString(R.string.midi_track)));
            items.add(new OptionItem(R.drawable.drum,      dialog.getContext().getString(R.string.drum_track)));
            items.add(new OptionItem(R.drawable.audio,     dialog.getContext().getString(R.string.audio_track)));
            items.add(new OptionItem(R.drawable.soundfont, dialog.getContext().getString(R.string.soundfont_track)));
            items.add(new OptionItem(R.drawable.synth,     dialog.getContext().getString(R.string.synth_track)));
            items.add(new OptionItem(R.drawable.master,    dialog.getContext().getString(R.string.signal_track)));
        }
        else if (type == OptionType.NewEffect)
        {
            titleLabel.setText(R.string.select_effect);

            String[] labels = dialog.getContext().getResources().getStringArray(R.array.effect_types);

            for (String label : labels)
            {
                items.add(new OptionItem(R.drawable.fx, label));
            }
        }
        else if (type == OptionType.SelectTrack)
        {
            titleLabel.setText(R.string.select_track);

            ArrayList<String> list = listOptionItems(type.ordinal(), trackTypes);
            // The "none" row takes position 0, so track i from the native list appears at position
            // i + 1, and the listener receives that shifted position.
            items.add(new OptionItem(R.drawable.layer, dialog.getContext().getString(R.string.none)));
            for (int i = 0; i < list.size(); i++)
            {
                int icon;
                // The codes 1 to 5 pick the MIDI, drum, audio, soundfont and synth icons, which
                // follow the same order as the NewTrack rows. Any other code falls back to the
                // master icon.
                if (trackTypes[i] == 1)
                    icon = R.drawable.keyboard;
                else if (trackTypes[i] == 2)
                    icon = R.drawable.drum;
                else if (trackTypes[i] == 3)
                    icon = R.drawable.audio;
                else if (trackTypes[i] == 4)
                    icon = R.drawable.soundfont;
                else if (trackTypes[i] == 5)
                    icon = R.drawable.synth;
                else
                    icon = R.drawable.master;
                items.add(new OptionItem(icon, list.get(i)));
            }
        }
        else if (type == OptionType.SendTarget)
        {
            titleLabel.setText(R.string.select_send_target);

            ArrayList<String> list = listOptionItems(type.ordinal(), trackTypes);
            for (String label : list)
            {
                items.add(new OptionItem(R.drawable.master, label));
            }
        }
        else if (type == OptionType.ImportMidi)
        {
            titleLabel.setText(R.string.select_track);

            ArrayList<String> list = listOptionItems(type.ordinal(), trackTypes);
            for (String label : list)
            {
                items.add(new OptionItem(R.drawable.keyboard, label));
            }
        }
        else if (type == OptionType.NoteQuantize || type == OptionType.NoteSlice)
        {
            // Both types show the same quantize list. The listener tells them apart only by the
            // type it receives.
            titleLabel.setText(R.string.select_option);

            String[] labels = dialog.getContext().getResources().getStringArray(R.array.quantize_types);

            for (String label : labels)
            {
                items.add(new OptionItem(R.drawable.layer, label));
            }
        }
        else if (type == OptionType.ChordMode)
        {
            titleLabel.setText(R.string.select_chord_type);

            String[] labels = dialog.getContext().getResources().getStringArray(R.array.chord_mode_names);

            for (String label : labels)
            {
                items.add(new OptionItem(R.drawable.keyboard, label));
            }
        }
        else if (type == OptionType.AudioLocation)
        {
            titleLabel.setText(R.string.select_audio_location);
            items.add(new OptionItem(R.drawable.layer, dialog.getContext().getString(R.string.sound_pack)));
            items.add(new OptionItem(R.drawable.layer, dialog.getContext().getString(R.string.asset)));
        }
        else if (type == OptionType.SoundFontPreset)
        {
            titleLabel.setText(R.string.select_soundfont_preset);

            ArrayList<String> list = listOptionItems(type.ordinal(), trackTypes);
            for (String label : list)
            {
                items.add(new OptionItem(R.drawable.soundfont, label));
            }
        }

        // The adapter must be notified before showing so the list draws the new rows and not the
        // previous type's.
        adapter.notifyDataSetChanged();

        dialog.show();

        // Runs after show and after items is filled, because the height choice depends on the
        // final row count.
        updateWindowSize();
    }

    /**
     * Chooses between a wrapped and a fixed-height window from an estimated list height of 36
     * scaled units per row. If scale left values unchanged, 9 rows give 324, which is not above
     * 350, so the list wraps; 10 rows give 360, which is above 350, so it becomes long.
     */
    public void updateWindowSize()
    {
        // a long list gets a fixed height instead of wrapping its content
        boolean longList = (float)AppConfig.scale(36) * items.size()
                > AppConfig.scale(350);

        // For short lists the -1 arguments take the place of the fixed fractions used for long
        // lists.
        DialogAnimator.animate(dialog, 0.45f, longList ? 0.86f : -1, 0.86f, longList ? 0.6f : -1,
                    AppConfig.scale(400), AppConfig.scale(400));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // For most types the listener receives the raw position, so it must know the row order
        // each branch of showOptions builds, such as the leading "none" row in SelectTrack.
        int index = position;

        // send targets report the value stored for the row, not the row itself
        if (selectedType == OptionType.SendTarget)
        {
            index = trackTypes[position];
        }

        listener.onOptionSelected(selectedType, index);
    }

    /**
     * Returns the dialog's live list, so changing it also changes what the adapter shows after the
     * next notify.
     */
    public static ArrayList<OptionItem> getItems(OptionDialog optionDialog)
    {
        return optionDialog.items;
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
}

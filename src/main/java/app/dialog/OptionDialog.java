/*
 * Shows one reusable list dialog whose rows are rebuilt on each request. showModes fills them from
 * resources or engine state according to a mode constant, showStrings from a caller's list, and
 * showMidi from the tracks of an InstrumentNames. Each show method clears the shared items list,
 * notifies OptionAdapter, stores the mode, shows the dialog and resizes its window. A row click
 * reports the stored mode and the row's stored index to OptionListener, or the InstrumentNames and
 * row position in MIDI mode. Only MODE_KEEP_OPEN leaves the dialog open after a click.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.engine.Track;
import com.solderia.coolbeat.midi.InstrumentNames;
import com.solderia.coolbeat.midi.NoteSequence;

import java.util.ArrayList;

public class OptionDialog implements AdapterView.OnItemClickListener {
    /**
     * One row: icon drawable id, label text, and the index reported on click, which can differ
     * from the row position (quantize rows start at 1, automation extras use 9 or 10).
     */
    private class OptionItem {
        int iconRes;
        String text;
        int index;
        OptionItem(int icon, String t, int i) {
            iconRes = icon;
            text = t;
            index = i;
        }
    }

    private class OptionViewHolder {
        View icon;
        TextView label;
    }

    private class OptionAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        OptionAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            OptionViewHolder holder;
            if (view == null) {
                holder = new OptionViewHolder();

                view = inflater.inflate(R.layout.option_item, parent, false);
                holder.icon = view.findViewById(R.id.itemIcon);
                holder.label = view.findViewById(R.id.itemLabel);

                view.setTag(holder);
            } else {
                holder = (OptionViewHolder) view.getTag();
            }

            OptionItem item = items.get(position);
            holder.icon.setBackgroundResource(item.iconRes);
            holder.label.setText(item.text);

            return view;
        }
    }

    /**
     * Mode values are echoed back through onModeItemSelected. MODE_KEEP_OPEN only changes click
     * handling and gives no rows in showModes.
     */
    public static final int MODE_INSTRUMENT = 0;
    public static final int MODE_DRUM_CHANNEL = 1;
    public static final int MODE_AUTOMATION_TARGET = 2;
    public static final int MODE_AUTOMATION_CURVE = 3;
    public static final int MODE_MENU = 4;
    public static final int MODE_TRACK = 5;
    public static final int MODE_QUANTIZE = 6;
    public static final int MODE_KEEP_OPEN = 7;

    /**
     * Set only by showMidi; it routes clicks to onMidiItemSelected.
     */
    private static final int MODE_MIDI = 8;

    private Dialog dialog;
    private ArrayList<OptionItem> items = new ArrayList<OptionItem>();
    private OptionAdapter adapter;
    private int mode;
    private OptionListener listener;
    private InstrumentNames midiSequence;

    public interface OptionListener {
        void onModeItemSelected(int mode, int index);
        void onMidiItemSelected(InstrumentNames names, int index);
    }

    public OptionDialog(Context context) {
        dialog = new Dialog(context, R.style.DialogStyle);
        View view = View.inflate(context, R.layout.dialog_option, null);
        
        // 320 dp in pixels; density 3.0 gives 960 px.
        int widthPx = (int) (320 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(view, new ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        adapter = new OptionAdapter(context);
        ListView listView = view.findViewById(R.id.optionList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * A mode with no branch leaves the list empty but still shows the dialog.
     */
    public void showModes(int mode) {
        items.clear();
        if (mode == MODE_INSTRUMENT) {
            // TAB_ICONS is indexed in step with TRACK_TYPE_NAMES, so it must be at least as long.
            for (int i = 0; i < UiResources.TRACK_TYPE_NAMES.length; i++) {
                items.add(new OptionItem(UiResources.TAB_ICONS[i], UiResources.TRACK_TYPE_NAMES[i], i));
            }
        } else if (mode == MODE_DRUM_CHANNEL) {
            Resources res = dialog.getContext().getResources();
            String[] options = res.getStringArray(R.array.drum_channel_option);
            // Four fixed rows, so drum_channel_option needs at least four entries or options[3]
            // throws.
            items.add(new OptionItem(R.drawable.music_note, options[0], 0));
            items.add(new OptionItem(R.drawable.audio, options[1], 1));
            items.add(new OptionItem(R.drawable.mixer, options[2], 2));
            items.add(new OptionItem(R.drawable.delete, options[3], 3));
        } else if (mode == MODE_AUTOMATION_TARGET) {
            // The first nine AUTOMATION_NAMES are always listed. Track type 0 adds index 9 and
            // type 3 adds index 10, so AUTOMATION_NAMES needs at least 11 entries.
            for (int i = 0; i < 9; i++) {
                items.add(new OptionItem(R.drawable.automation, UiResources.AUTOMATION_NAMES[i], i));
            }
            if (SoundEngine.soloTrack.type == 0) {
                items.add(new OptionItem(R.drawable.automation, UiResources.AUTOMATION_NAMES[9], 9));
            } else if (SoundEngine.soloTrack.type == 3) {
                items.add(new OptionItem(R.drawable.automation, UiResources.AUTOMATION_NAMES[10], 10));
            }
        } else if (mode == MODE_AUTOMATION_CURVE) {
            for (int i = 0; i < UiResources.MASTER_AUTOMATION_NAMES.length; i++) {
                items.add(new OptionItem(R.drawable.automation, UiResources.MASTER_AUTOMATION_NAMES[i], i));
            }
        } else if (mode == MODE_MENU) {
            for (int i = 0; i < UiResources.DISTORTION_NAMES.length; i++) {
                items.add(new OptionItem(R.drawable.menu, UiResources.DISTORTION_NAMES[i], i));
            }
        } else if (mode == MODE_TRACK) {
            int i = 0;
            // The reported index is the track's position in the engine's tracks list; TAB_ICONS
            // must have an entry for every track type.
            for (Track track : SoundEngine.getInstance().tracks) {
                items.add(new OptionItem(UiResources.TAB_ICONS[track.type], track.name, i));
                i++;
            }
        } else if (mode == MODE_QUANTIZE) {
            Resources res = dialog.getContext().getResources();
            String[] options = res.getStringArray(R.array.quantize_level);
            for (int i = 0; i < options.length; i++) {
                // One-based: the first quantize_level entry reports index 1.
                items.add(new OptionItem(R.drawable.menu, options[i], i + 1));
            }
        }

        adapter.notifyDataSetChanged();
        this.mode = mode;
        dialog.show();
        // Cancelability is set on every show because the Dialog is shared and showMidi turns it
        // off.
        dialog.setCancelable(true);
        resizeWindow();
    }

    /**
     * Uses the row position as the index and echoes the caller's mode, so passing MODE_KEEP_OPEN
     * keeps the dialog open across clicks.
     */
    public void showStrings(int mode, ArrayList<String> options) {
        items.clear();
        int i = 0;
        for (String str : options) {
            items.add(new OptionItem(R.drawable.music_note, str, i));
            i++;
        }

        adapter.notifyDataSetChanged();
        this.mode = mode;
        dialog.show();
        dialog.setCancelable(true);
        resizeWindow();
    }

    public void showMidi(InstrumentNames names) {
        items.clear();
        int i = 0;
        for (NoteSequence seq : names.tracks) {
            items.add(new OptionItem(R.drawable.music_note, seq.getInstrumentName(), i));
            i++;
        }
        adapter.notifyDataSetChanged();
        mode = MODE_MIDI;
        midiSequence = names;
        dialog.show();
        // Back press and outside touches cannot close it; only a row click or dismiss can.
        dialog.setCancelable(false);
        resizeWindow();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Reads the rows last shown, so index is a position in that list; out of range throws.
     */
    public String getLabel(int index) {
        return items.get(index).text;
    }

    /**
     * Caps height at 82% of the screen. If dpToPx(40) is 80, 30 rows need 2400 px, and on a 2000
     * px screen the height is set to 1640. Ten rows (800 px) keep WRAP_CONTENT.
     */
    private void resizeWindow() {
        int height = items.size() * UiResources.dpToPx(40);
        float heightRatio = 0.82f;
        int maxHeight = (int)(dialog.getContext().getResources().getDisplayMetrics().heightPixels * heightRatio);
        Window w = dialog.getWindow();
        if (w != null) {
            w.getDecorView().setPadding(0, 0, 0, 0);

            WindowManager.LayoutParams lp = w.getAttributes();
            if (height > maxHeight) {
                lp.height = maxHeight;
            } else {
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            w.setAttributes(lp);
        }
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dismissing before the callback means a listener that shows this same dialog again is not
        // closed straight after.
        if (mode != MODE_KEEP_OPEN) {
            dialog.dismiss();
        }
        if (mode == MODE_MIDI) {
            listener.onMidiItemSelected(midiSequence, position);
        } else {
            // Reports the stored index, not the position, so the first quantize row gives 1.
            listener.onModeItemSelected(mode, items.get(position).index);
        }
    }
}

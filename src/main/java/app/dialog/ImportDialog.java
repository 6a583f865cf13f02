/*
 * Lets the user browse storage folders and pick an audio, MIDI or SoundFont file, whose absolute
 * path goes to a FileSelectListener. open records the tab and track kind in shared UiResources
 * fields and picks a start folder. It then calls refresh, which lists currentFolder through
 * AudioFileFilter, sorts the result with FileOrderComparator and notifies FileAdapter. The filter
 * and the adapter's icons both read UiResources.selectedTrackIndex, so open must set it before any
 * listing. Dismissing the dialog stops playback on the selected track or drum channel, depending
 * on the tab.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;
import com.solderia.coolbeat.engine.Audio;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.widget.Button;

import app.files.FileUtils;
import app.project.StoragePaths;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ImportDialog implements AdapterView.OnItemClickListener {

    public interface FileSelectListener {
        void onFileSelected(String path);
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        View icon;
        TextView label;
    }

    /**
     * Backs the ListView with the outer fileList and keeps no copy, so every change to fileList
     * must be followed by notifyDataSetChanged.
     */
    private class FileAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        FileAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View itemView;

            // A null convertView means a new row is inflated and tagged; otherwise the holder
            // stored on the reused row is taken back.
            if (convertView == null) {
                holder = new ViewHolder();
                itemView = inflater.inflate(R.layout.option_item, parent, false);
                holder.icon = itemView.findViewById(R.id.itemIcon);
                holder.label = itemView.findViewById(R.id.itemLabel);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }

            File file = fileList.get(position);

            // Track index: 1 = audio, 2 = MIDI, 3 = SoundFont
            if (file.isDirectory()) {
                holder.icon.setBackgroundResource(R.drawable.folder);
            } else {
                // A file's icon comes from the track kind, not its own extension; the filter only
                // lets that kind's extensions through.
                if (UiResources.selectedTrackIndex == 1) {
                    holder.icon.setBackgroundResource(R.drawable.audio);
                } else if (UiResources.selectedTrackIndex == 2) {
                    holder.icon.setBackgroundResource(R.drawable.music_note);
                } else if (UiResources.selectedTrackIndex == 3) {
                    holder.icon.setBackgroundResource(R.drawable.soundfont);
                }
            }

            holder.label.setText(file.getName());
            return itemView;
        }
    }

    /**
     * Raw Comparator over Object that casts to File: folders sort before files, and otherwise
     * names compare case-sensitively with String.compareTo, so "Zeta" comes before "alpha".
     */
    private static class FileOrderComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareFiles((File) o1, (File) o2);
        }

        public int compareFiles(File file1, File file2) {
            if (file1.isDirectory() && file2.isFile())
                return -1;
            if (file1.isFile() && file2.isDirectory())
                return 1;
            return file1.getName().compareTo(file2.getName());
        }
    }

    private class AudioFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            // Names starting with a dot are dropped first, folders included.
            if (file.getName().startsWith(".")) return false;

            // Every folder that passes the dot check is kept, even one with no matching files, so
            // it can still be browsed.
            if (file.isDirectory()) return true;

            String extension = FileUtils.getExtension(file.getName());
            // Extensions are matched with equals against lowercase literals; a null extension or a
            // track index outside 1 to 3 falls through to false.
            if (extension != null) {
                if (UiResources.selectedTrackIndex == 1) {
                    return extension.equals("wav") || extension.equals("mp3");
                }
                else if (UiResources.selectedTrackIndex == 2) {
                    return extension.equals("mid");
                }
                else if (UiResources.selectedTrackIndex == 3) {
                    return extension.equals("sf2");
                }
            }

            return false;
        }
    }

    private Dialog dialog;
    private TextView titleLabel;
    private TextView folderLabel;
    private FileAdapter adapter;
    private File currentFolder;
    private ArrayList<File> fileList = new ArrayList<>();

    private FileSelectListener fileSelectListener = null;

    public ImportDialog(Context context)
    {
        dialog = new Dialog(context, R.style.DialogStyle);
        View root = View.inflate(context, R.layout.dialog_import, null);

        // Fixed 360 x 320 dp converted with the display density; at density 2.0, for example, the
        // box is 720 x 640 px, and longer listings scroll inside the ListView.
        int dialogWidth = (int)(360 * context.getResources().getDisplayMetrics().density);
        int dialogHeight = (int)(320 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(root, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Uses the tab recorded by open: tab 1 casts selectedTrack to Audio and stops it,
                // tab 2 stops the selected drum channel, and other tabs do nothing.
                if(UiResources.selectedTabIndex == 1)
                    ((Audio)SoundEngine.selectedTrack).stopAudio();
                else if(UiResources.selectedTabIndex == 2)
                    SoundEngine.selectedDrumChannel.stopChannel();
            }
        });

        titleLabel = root.findViewById(R.id.importTitleLabel);
        folderLabel = root.findViewById(R.id.currentFolderLabel);
        Button backButton = root.findViewById(R.id.backButton);
        backButton.setListener(new Button.ButtonListener(){
            @Override
            public void onClick(Button button) {
                // Comparing absolute paths as strings bounds navigation: at the storage root the
                // button does nothing, so the user cannot climb above it.
                if(!currentFolder.getAbsolutePath().equals(StoragePaths.storageRoot)) {
                    currentFolder = currentFolder.getParentFile();
                    refresh();
                }
            }

            @Override
            public void onCheckedChange(Button button, boolean checked) {
            }
        });

        ListView assetList = root.findViewById(R.id.assetList);
        adapter = new FileAdapter(context);
        assetList.setAdapter(adapter);
        assetList.setOnItemClickListener(this);
    }

    public void open(int tabIndex, int trackIndex)
    {
        UiResources.selectedTabIndex = tabIndex;
        UiResources.selectedTrackIndex = trackIndex;

        // SoundFont and MIDI imports start in their own folders; audio, and any other index,
        // starts at the storage root.
        if(trackIndex == 3)
        {
            currentFolder = new File(StoragePaths.soundFontDir);
            titleLabel.setText(R.string.import_soundfont_title);
        }
        else if(trackIndex == 2)
        {
            currentFolder = new File(StoragePaths.midiDir);
            titleLabel.setText(R.string.import_midi_title);
        }
        else
        {
            currentFolder = new File(StoragePaths.storageRoot);
            titleLabel.setText(R.string.import_audio_title);
        }

        refresh();
        dialog.show();
    }

    public void close()
    {
        dialog.dismiss();
    }

    private void refresh()
    {
        // The root shows a fixed label string instead of its folder name.
        if(currentFolder.getAbsolutePath().equals(StoragePaths.storageRoot))
            folderLabel.setText(R.string.root_path);
        else
            folderLabel.setText(currentFolder.getName());
        fileList.clear();
        // listFiles returns null when the folder cannot be read or is not a directory; the list is
        // then left empty.
        File[] files = currentFolder.listFiles(new AudioFileFilter());
        if(files != null) {
            // Sorted before copying, so the adapter sees folders first and then files by name.
            Arrays.sort(files, new FileOrderComparator());
            Collections.addAll(fileList, files);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File clickedFile = fileList.get(position);
        String selectedFile = clickedFile.getAbsolutePath();
        // Directories become currentFolder and are relisted; files report their absolute path and
        // leave the dialog open.
        if(clickedFile.isDirectory()) {
            currentFolder = clickedFile;
            refresh();
        } else {
            fileSelectListener.onFileSelected(selectedFile);
            adapter.notifyDataSetChanged();
        }
    }

    public void setFileSelectListener(FileSelectListener listener)
    {
        this.fileSelectListener = listener;
    }
}

/*
 * Lets the user pick a sound for the selected sampler, audio track or drum channel: a
 * SoundPackList chooses a pack and a ListView lists that pack's sounds. show saves the tab and
 * track index in UiResources, selects the current pack and labels the current sound with any load
 * error. Pack selection calls onPackSelected, which rebuilds items from the user audio folder or
 * from the pack's manifest. A row click applies tab-specific engine settings and passes the pack
 * and sound names to SoundSelectListener. setSound updates the current pack and sound and
 * refreshes the list and label, and dismissing the dialog stops or restarts playback depending on
 * the tab.
 */
package app.dialog;

import android.annotation.SuppressLint;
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
import com.solderia.coolbeat.engine.Sampler;
import com.solderia.coolbeat.engine.SoundEngine;
import com.solderia.coolbeat.view.SoundPackList;
import com.solderia.coolbeat.widget.Label;

import app.files.FileUtils;
import app.files.JsonFiles;
import app.project.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackLoadDialog implements AdapterView.OnItemClickListener, SoundPackList.PackSelectionListener {
    private Dialog dialog;
    private SoundPackList packList;
    private SoundAdapter adapter;
    /**
     * Each row is a map with "type", "name" and "icon_id", plus "category" for type 1 or "tempo"
     * for type 2. The adapter and onItemClick cast these values, so they must stay Integer and
     * String.
     */
    private ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    private Label nameLabel;
    /**
     * The current pack and sound, used to highlight the matching row; show sets both to null when
     * nothing is loaded.
     */
    private String packName = null;
    private String soundName = null;
    private SoundSelectListener listener = null;

    public interface SoundSelectListener {
        void select(String packName, String soundName);
    }

    public TrackLoadDialog(Context context) {
        dialog = new Dialog(context, R.style.DialogStyle);

        View dialogView = View.inflate(context, R.layout.dialog_load, null);
        // 400 by 320 dp in pixels, e.g. density 2 gives 800 by 640 px.
        int wPx = (int) (400 * context.getResources().getDisplayMetrics().density);
        int hPx = (int) (320 * context.getResources().getDisplayMetrics().density);
        dialog.addContentView(dialogView, new ViewGroup.LayoutParams(wPx, hPx));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Uses the tab saved by the last show: tab 1 stops the selected Audio track, tab 2
                // plays the selected drum channel, and tab 0 does nothing.
                if (UiResources.selectedTabIndex == 1) {
                    ((Audio)SoundEngine.selectedTrack).stopAudio();
                } else if (UiResources.selectedTabIndex == 2) {
                    SoundEngine.selectedDrumChannel.playChannel();
                }
            }
        });

        packList = dialogView.findViewById(R.id.soundPackList);
        packList.setCallback(this);

        ListView soundList = dialogView.findViewById(R.id.soundList);
        adapter = new SoundAdapter(context);
        soundList.setAdapter(adapter);
        soundList.setOnItemClickListener(this);

        nameLabel = dialogView.findViewById(R.id.soundNameLabel);
    }

    @SuppressLint("SetTextI18n")
    public void show(int tabIndex, int trackIndex) {
        soundName = null;
        // Packs may have been installed since the last opening, so the list is rebuilt first.
        packList.populate();
        packList.selectDefaultPack();

        // Saved globally because the dismiss listener, reloadItems, setSound and onItemClick read
        // the tab from UiResources, not from a field.
        UiResources.selectedTabIndex = tabIndex;
        UiResources.selectedTrackIndex = trackIndex;

        String pName = null;
        String sName = null;
        // The casts rely on the tab: selectedTrack must be a Sampler on tab 0 and an Audio on tab
        // 1, or a ClassCastException follows.
        if (tabIndex == 0) {
            pName = ((Sampler)SoundEngine.selectedTrack).folder;
            sName = ((Sampler)SoundEngine.selectedTrack).fileName;
        } else if (tabIndex == 1) {
            pName = ((Audio)SoundEngine.selectedTrack).folder;
            sName = ((Audio)SoundEngine.selectedTrack).fileName;
        } else {
            pName = SoundEngine.selectedDrumChannel.folder;
            sName = SoundEngine.selectedDrumChannel.fileName;
        }
        if (pName != null) {
            packName = pName;
            soundName = sName;
            packList.selectPack(pName);
            // A nonzero loadResult shows the name in red with RESULT_MESSAGES[loadResult] appended,
            // so loadResult must index into that array. 0xFFDDDDDD is opaque light grey and
            // 0xFFED1818 is opaque red.
            int loadResult = (tabIndex == 2) ? SoundEngine.selectedDrumChannel.loadResult : SoundEngine.selectedTrack.loadResult;
            if (loadResult == 0) {
                nameLabel.setTextColor(0xFFDDDDDD);
                nameLabel.setText(pName + "/" + sName);
            } else {
                nameLabel.setTextColor(0xFFED1818);
                nameLabel.setText(pName + "/" + sName + " (" + UiResources.RESULT_MESSAGES[loadResult] + ")");
            }
        } else {
            // No folder means nothing is loaded, so the stored names and the pack selection are
            // cleared.
            packName = null;
            soundName = null;
            packList.clearSelection();
            nameLabel.setTextColor(0xFFED1818);
            nameLabel.setText(R.string.track_not_loaded);
        }

        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }

    @SuppressLint("SetTextI18n")
    public void setSound(String packName, String soundName) {
        this.packName = packName;
        this.soundName = soundName;
        reloadItems();

        int loadResult = (UiResources.selectedTabIndex == 2) ? SoundEngine.selectedDrumChannel.loadResult : SoundEngine.selectedTrack.loadResult;
        if (loadResult == 0) {
            nameLabel.setTextColor(0xFFDDDDDD);
            nameLabel.setText(packName + "/" + soundName);
        } else {
            nameLabel.setTextColor(0xFFED1818);
            nameLabel.setText(packName + "/" + soundName + " (" + UiResources.RESULT_MESSAGES[loadResult] + ")");
        }
    }

    @Override
    public void onPackSelected() {
        reloadItems();
    }

    /**
     * With no pack selected the list ends up empty; the adapter is notified in every case.
     */
    private void reloadItems() {
        items.clear();
        if (packList.selectedPack != null) {
            // This fixed pack name lists files from audioDataDir instead of reading a manifest.
            if (packList.selectedPack.equals("用户素材")) {
                File file = new File(StoragePaths.audioDataDir);
                String[] fileList = file.list();
                if (fileList != null) {
                    for (String name : fileList) {
                        // Only names for which getExtension returns null are listed, each as a
                        // type 1 row with category 0.
                        if (FileUtils.getExtension(name) != null) continue;
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("type", 1);
                        map.put("category", 0);
                        map.put("name", name);
                        map.put("icon_id", R.drawable.audio);
                        items.add(map);
                    }
                }
            } else {
                String path = StoragePaths.soundPackDir;
                // The path is soundPackDir + pack + "/manifest". A null manifest or a missing
                // "asset" array gives no rows, and the exception is only printed.
                JSONObject manifest = JsonFiles.readJson(path + packList.selectedPack + "/manifest");
                JSONArray assets = null;
                if (manifest != null) {
                    try {
                        assets = manifest.getJSONArray("asset");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                if (assets != null) {
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset;
                        try {
                            asset = assets.getJSONObject(i);
                            int type = asset.getInt("type");
                            // Type 0 assets are listed only on tab 0, and types above 2 are
                            // skipped. For example, on tab 2 a type 0 asset is skipped and a type
                            // 1 asset is listed with its category icon.
                            if (type == 0 && UiResources.selectedTabIndex != 0) continue;
                            if (type > 2) continue;
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("type", type);
                            map.put("name", asset.getString("name"));
                            if (type == 0) {
                                map.put("icon_id", R.drawable.piano);
                            } else if (type == 1) {
                                int category = asset.getInt("category");
                                map.put("category", category);
                                map.put("icon_id", UiResources.getSampleIcon(category));
                            } else {
                                int bpm = asset.getInt("tempo");
                                map.put("tempo", bpm);
                                map.put("icon_id", R.drawable.audio);
                            }

                            items.add(map);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private class SoundViewHolder {
        View itemBg;
        View itemIcon;
        TextView itemLabel;
    }

    private class SoundAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        
        SoundAdapter(Context context) {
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

        /**
         * Highlights a row only if its name equals soundName and packName equals the pack now
         * selected in packList, so the same file name in another pack is not marked. Other rows
         * get their background cleared to colour 0, which also resets recycled rows.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SoundViewHolder holder;
            if (view == null) {
                holder = new SoundViewHolder();
                view = inflater.inflate(R.layout.option_item, parent, false);
                holder.itemBg = view.findViewById(R.id.itemBg);
                holder.itemIcon = view.findViewById(R.id.itemIcon);
                holder.itemLabel = view.findViewById(R.id.itemLabel);
                view.setTag(holder);
            } else {
                holder = (SoundViewHolder) view.getTag();
            }
            
            Object icon = items.get(position).get("icon_id");
            // Without icon_id a recycled row would keep its previous icon; every row built by
            // reloadItems has one.
            if (icon != null) {
                holder.itemIcon.setBackgroundResource((Integer) icon);
            }
            String name = (String) items.get(position).get("name");
            if (name != null && name.equals(TrackLoadDialog.this.soundName) && packName != null && packName.equals(TrackLoadDialog.this.packList.selectedPack)) {
                holder.itemBg.setBackgroundResource(R.drawable.select_item_bg);
            } else {
                holder.itemBg.setBackgroundColor(0);
            }
            holder.itemLabel.setText(name);

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Per-tab side effects happen before the listener is called. Tab 0 sets selectedTrackIndex
        // to 0 for type 0, else 1. Tab 1 sets sourceTempo to the tempo for type 2, else 0. Other
        // tabs take category for type 1, else 0.
        int type = (Integer) items.get(position).get("type");
        if (UiResources.selectedTabIndex == 0) {
            UiResources.selectedTrackIndex = (type == 0) ? 0 : 1;
        } else if (UiResources.selectedTabIndex == 1) {
            Audio audio = (Audio)SoundEngine.selectedTrack;
            if (type == 2) {
                audio.sourceTempo = (Integer) items.get(position).get("tempo");
            } else {
                audio.sourceTempo = 0;
            }
        } else if (type == 1) {
            SoundEngine.selectedDrumChannel.slot = (Integer)items.get(position).get("category");
        } else {
            SoundEngine.selectedDrumChannel.slot = 0;
        }
        String name = (String)items.get(position).get("name");
        // Sends packList's selected pack, not packName, so the listener gets the pack whose list
        // was clicked. setListener must have been called first.
        listener.select(packList.selectedPack, name);
    }

    public void setListener(SoundSelectListener listener) {
        this.listener = listener;
    }
}

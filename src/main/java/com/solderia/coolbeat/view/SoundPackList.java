/*
 * Shows a vertical column of sound pack covers and tracks which one is chosen. populate rebuilds
 * the column: a fixed user item first, then one item per pack found both on disk and in the pack
 * name list. The selection is held as a name in selectedPack. A click, selectPack,
 * selectDefaultPack or clearSelection each update the highlight through refreshSelection and then
 * call the PackSelectionListener, so setCallback must come before any of them.
 */
package com.solderia.coolbeat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.project.SoundPackManager;
import app.project.StoragePaths;

import com.solderia.coolbeat.R;
import com.solderia.coolbeat.UiResources;

import java.util.ArrayList;

/**
 * The list of sound packs.
 */
public class SoundPackList extends LinearLayout implements View.OnClickListener {

    /**
     * Name of the chosen pack, or null when none; it is matched against PackItem.packName.
     */
    public String selectedPack = null;
    private PackSelectionListener callback;

    /**
     * Holds the same items in the same order as the child views; index 0 is the fixed user item.
     */
    private ArrayList<PackItem> packItems = new ArrayList<>();

    public SoundPackList(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setPadding(UiResources.dpToPx(12), UiResources.dpToPx(6), 0, UiResources.dpToPx(6));
        setOrientation(VERTICAL);
    }

    public void populate() {
        // Clears both the views and packItems so that a second populate does not duplicate items.
        removeAllViews();
        packItems.clear();
        PackItem item;
        LayoutParams packItemLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The first item uses a bundled drawable and a fixed name rather than a pack folder.
        item = new PackItem(getContext());
        item.cover.setBackgroundResource(R.drawable.user_asset);
        item.packName = "用户素材";
        item.setOnClickListener(this);
        addView(item, packItemLp);
        packItems.add(item);

        ArrayList<String> packList = new ArrayList<>();
        String[] packDirs = SoundPackManager.listPackDirs();
        String[] packNames = SoundPackManager.readNameList();
        // If either list is missing, only the user item is shown.
        if (packDirs != null && packNames != null) {
            // Walks the name list backwards and keeps each name that matches a pack directory.
            // Packs therefore appear in reverse name-list order, and names without a directory are
            // dropped: names [a, b, c] with directories [c, a] give [c, a].
            for (int i = packNames.length - 1; i >= 0; i--) {
                for (String dir : packDirs) {
                    if (dir.equals(packNames[i])) {
                        packList.add(dir);
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < packList.size(); i++) {
            item = new PackItem(getContext());
            // Tries cover.png first, then a file named cover; if neither decodes, the item keeps
            // its layout's default background.
            Drawable coverImage = Drawable.createFromPath(
                    StoragePaths.soundPackDir + packList.get(i) + "/cover.png");
            if (coverImage == null)
                coverImage = Drawable.createFromPath(
                        StoragePaths.soundPackDir + packList.get(i) + "/cover");
            if (coverImage != null)
                item.cover.setBackground(coverImage);
            item.packName = packList.get(i);
            item.setOnClickListener(this);
            addView(item, packItemLp);

            packItems.add(item);
        }
    }

    /**
     * A null selectedPack matches no item, so every item is dimmed.
     */
    private void refreshSelection() {
        for (PackItem item : packItems) {
            if (item.packName.equals(selectedPack))
                item.setHighlighted(true);
            else
                item.setHighlighted(false);
        }
    }

    /**
     * Select a sound pack by name.
     * @param packName name of the sound pack.
     */
    public void selectPack(String packName) {
        // An unknown name falls through to the default pack instead of leaving the old selection
        // in place.
        for (PackItem item : packItems) {
            if (item.packName.equals(packName)) {
                selectedPack = packName;
                refreshSelection();
                callback.onPackSelected();
                return;
            }
        }
        selectDefaultPack();
    }

    /**
     * Select the default sound pack.
     */
    public void selectDefaultPack() {
        // The default is the first real pack at index 1, or the user item when no pack was listed.
        if (packItems.size() > 1) {
            selectedPack = packItems.get(1).packName;
        } else {
            selectedPack = "用户素材";
        }
        refreshSelection();
        callback.onPackSelected();
    }

    /**
     * Selects no pack; the listener is told so it can empty what it shows for the pack.
     */
    public void clearSelection() {
        selectedPack = null;
        refreshSelection();
        callback.onPackSelected();
    }

    public void setCallback(PackSelectionListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, since one listener serves every item.
        for (PackItem item : packItems) {
            if (v == item) {
                selectedPack = item.packName;
                refreshSelection();
                callback.onPackSelected();
                break;
            }
        }
    }

    /**
     * An item shown in the list, displays the sound pack's cover.
     */
    private class PackItem extends LinearLayout {

        private View cover;
        private View selectIndicator;
        private String packName;

        /**
         * Inflates pack_item into this item and keeps references to its cover and indicator views.
         */
        public PackItem(@NonNull Context context) {
            super(context);
            inflate(context,R.layout.pack_item, this);
            cover = findViewById(R.id.packCover);
            selectIndicator = findViewById(R.id.itemSelectStab);
        }

        public void setHighlighted(boolean highlighted) {
            // Unselected items show the cover at 40% opacity. INVISIBLE, unlike GONE, keeps the
            // indicator's space so items do not shift.
            if (highlighted) {
                cover.setAlpha(1);
                selectIndicator.setVisibility(VISIBLE);
            } else {
                cover.setAlpha(0.4f);
                selectIndicator.setVisibility(INVISIBLE);
            }
        }
    }

    public interface PackSelectionListener {
        void onPackSelected();
    }
}

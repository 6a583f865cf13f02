/*
 * Lists two fixed permission entries, recording and system permission management, each with a
 * title and an explanation. Tapping any row opens this app's details page in system settings. The
 * entries live in items, which PermissionAdapter reads directly, so notifyDataSetChanged is called
 * once they are added. Back simply finishes the screen.
 */
package com.solderia.coolbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ManagePermissionActivity extends Activity {

    /**
     * Backing list read by the inner adapter; any change to it needs notifyDataSetChanged on the
     * adapter to show.
     */
    public List<PermissionItem> items;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        setContentView(R.layout.activity_manage_permission);

        ImageView backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this::onBackClicked);
        // The adapter is attached while items is still empty and is filled below.
        BaseAdapter adapter = new PermissionAdapter(this);
        ListView listView = findViewById(R.id.itemList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::openAppSettings);

        // 读取权限项
        PermissionItem item = new PermissionItem();
        item.titleRes = R.string.record_perm;
        item.infoRes = R.string.record_perm_usage;
        items.add(item);
        item = new PermissionItem();
        item.titleRes = R.string.system_perm_manage;
        item.infoRes = R.string.system_perm_manage_info;
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    public final void onBackClicked(View button) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // 打开APP的详情设置
    public final void openAppSettings(AdapterView parent, View view, int position, long id) {
        // The tapped position is ignored: every row opens the same settings page for this package.
        // NEW_TASK starts the settings screen in its own task.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Holds the two labels of an inflated row in the row's tag, so recycled rows skip
     * findViewById.
     */
    public static class PermissionViewHolder {
        public TextView nameView;
        public TextView infoView;
    }

    public static class PermissionItem {
        public int titleRes;
        public int infoRes;
    }

    public class PermissionAdapter extends BaseAdapter {

        public final LayoutInflater inflater;

        public PermissionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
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
            // The position doubles as the id, since entries have no other key.
            return i;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            PermissionViewHolder holder;
            // A null view means there is no recycled row, so one is inflated against the parent
            // without attaching it; otherwise the holder kept in its tag is reused.
            if (view == null) {
                holder = new PermissionViewHolder();

                view = inflater.inflate(R.layout.permission_item, viewGroup, false);
                holder.nameView = view.findViewById(R.id.nameLabel);
                holder.infoView = view.findViewById(R.id.infoLabel);
                view.setTag(holder);
            } else {
                holder = (PermissionViewHolder) view.getTag();
            }

            final PermissionItem item = items.get(i);
            holder.nameView.setText(item.titleRes);
            holder.infoView.setText(item.infoRes);
            return view;
        }
    }
}

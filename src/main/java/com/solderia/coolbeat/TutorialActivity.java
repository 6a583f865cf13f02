/*
 * Lists tutorials. A fixed first entry is the video tutorial, followed by text tutorials fetched
 * as a JSON array on a worker thread. The worker parses each object's name and webName into a
 * separate list and posts it to the UI thread, which appends it to items and notifies the adapter.
 * Tapping row 0 opens an external page with ACTION_VIEW; any other row opens WebViewActivity in
 * tutorial mode with that item's webName and name.
 */
package com.solderia.coolbeat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.network.CoolBeatClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教程界面
 */
public class TutorialActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Index 0 is always the video entry, and both the adapter's icon choice and onItemClick depend
     * on that position.
     */
    private ArrayList<TutorialItem> items = new ArrayList<TutorialItem>();
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new ProgressDialog(this);
        // Non-cancelable, so the list cannot be used until the fetch finishes.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        setContentView(R.layout.activity_tutorial);

        // 返回按钮响应代码
        ImageView backIcon = findViewById(R.id.backIcon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes explicitly to LoadingActivity, since the hardware back key is ignored.
                Intent intent = new Intent(TutorialActivity.this, LoadingActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // 载入图文教程列表
        ListView tutorialList = findViewById(R.id.tutorialList);
        final TutorialAdapter adapter = new TutorialAdapter(this);
        tutorialList.setAdapter(adapter);
        tutorialList.setOnItemClickListener(this);
        final TextView noItemLabel = findViewById(R.id.noItemLabel);

        // The list is rebuilt on every create, so exactly one video entry exists and it stays
        // first.
        items.clear();
        TutorialItem item = new TutorialItem();
        item.name = getResources().getString(R.string.video_tutorial); // 第一项是视频教程
        items.add(item);
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                JSONArray jsonArray = CoolBeatClient.fetchTutorialList(); // 联网加载图文教程列表
                // The adapter's list changes on the UI thread only, together with its notice.
                final ArrayList<TutorialItem> loaded = new ArrayList<TutorialItem>();
                // A null array adds nothing. An entry missing name or webName is skipped with a
                // logged error, and the rest still load.
                if (jsonArray != null) for (int i = 0; i < jsonArray.length(); i ++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        TutorialItem item = new TutorialItem();
                        item.name = jsonObject.getString("name");
                        item.webName = jsonObject.getString("webName");
                        loaded.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                loadingDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        // A size above 1 means at least one text tutorial arrived, because the
                        // video entry is always present. Otherwise the empty label stays visible.
                        if (items.size() > 1) {
                            noItemLabel.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // 拦截后退键事件
    }

    /**
     * 教程列表适配器类
     */
    private class TutorialAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        TutorialAdapter(Context context) {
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TutorialViewHolder holder;
            if (view == null) {
                holder = new TutorialViewHolder();
                view = inflater.inflate(R.layout.option_item, viewGroup, false);
                holder.iconView = view.findViewById(R.id.itemIcon);
                holder.labelView = view.findViewById(R.id.itemLabel);
                view.setTag(holder);
            } else {
                holder = (TutorialViewHolder) view.getTag();
            }

            // The icon depends only on the position, so a recycled row is reset on every bind.
            if (i == 0) holder.iconView.setBackgroundResource(R.drawable.tutorial); // 第一项为视频教程图标
            else holder.iconView.setBackgroundResource(R.drawable.menu); // 图文教程用菜单图标

            holder.labelView.setText(items.get(i).name);
            return view;
        }
    }

    private class TutorialViewHolder {
        View iconView;
        TextView labelView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Row 0 is the video entry and has no webName. Every other row carries the fields filled
        // from JSON.
        if (i == 0) { // 首先跳转到视频教程列表
            Uri uri = Uri.parse("https://weibo.com/1234567890"); // 视频教程上传到了微博
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else { // 其它选项使用WebView来加载图文教程网页
            Intent intent = new Intent(this, WebViewActivity.class);
            // These extra keys must match what WebViewActivity reads: showType, tutorWebName and
            // tutorName.
            intent.putExtra("showType", WebViewActivity.SHOW_TUTORIAL);
            intent.putExtra("tutorWebName", items.get(i).webName);
            intent.putExtra("tutorName", items.get(i).name);
            startActivity(intent);
        }
    }

    /**
     * webName is set only for entries loaded from JSON. It stays null for the video entry, which
     * never reads it.
     */
    private class TutorialItem {
        String name;
        String webName;
    }
}

/*
 * Runs a chat-style exchange with a remote service: server replies appear on the left and the
 * user's messages on the right of one ListView. onCreate reads serviceType and fromMainActivity
 * from the intent and at once requests a first reply with an empty input. Each non-empty text from
 * the input dialog is added to the list, kept as lastInput and sent by loadServiceItems on a
 * worker thread. A reply can change serviceType for the next request, and the shared items list
 * backs the adapter.
 */
package com.solderia.coolbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.network.CoolBeatClient;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ui.InputDialog;

public class ServiceActivity extends Activity implements View.OnClickListener, InputDialog.Listener {
    /**
     * Sent with each request and then replaced by the reply's serviceType, so the server decides
     * which type the next request uses.
     */
    public int serviceType;
    public boolean fromMainActivity;
    /**
     * The text sent with the next request; it is empty for the opening request made from onCreate.
     */
    public String lastInput;
    public InputDialog inputHelper;
    public List<ServiceItem> items;
    public ServiceAdapter itemAdapter;

    public ImageView backButton;
    public TextView inputLabel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new ArrayList<>();

        Intent intent = getIntent();
        serviceType = intent.getIntExtra("serviceType", 0);
        fromMainActivity = intent.getBooleanExtra("fromMainActivity", false);
        lastInput = "";

        inputHelper = new InputDialog(this, this);

        setContentView(R.layout.activity_service);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        inputLabel = findViewById(R.id.inputLabel);
        inputLabel.setOnClickListener(this);

        itemAdapter = new ServiceAdapter(this);
        ListView itemList = findViewById(R.id.itemList);
        itemList.setAdapter(itemAdapter);

        loadServiceItems();
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity only when that screen opened this one; otherwise finish simply
        // returns to the previous screen.
        if (fromMainActivity)
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton)
            onBackPressed();
        else if (v == inputLabel)
            inputHelper.showInput(InputDialog.InputType.InputContent,
                    getString(R.string.input_content), "");
    }

    @Override
    public void onInputResult(InputDialog.InputType inputType, String inputText) {
        // Empty submissions leave the dialog open and send nothing.
        if (!inputText.isEmpty()) {
            inputHelper.hideInput();
            // The user's message is added on the right before the request starts, so it appears
            // ahead of the reply.
            addItem(inputText, true);
            itemAdapter.notifyDataSetChanged();
            lastInput = inputText;
            loadServiceItems();
        }
    }

    public final void addItem(String text, boolean isRightSide) {
        ServiceItem item = new ServiceItem();

        item.text = text;
        item.isRightSide = isRightSide;
        items.add(item);
    }

    public final void loadServiceItems()
    {
        new Thread() {
            public final void refreshList()
            {
                itemAdapter.notifyDataSetChanged();
            }

            @Override
            public void run() {
                // A blocking call made off the UI thread; a null reply adds nothing and shows no
                // error.
                CoolBeatClient.ServiceReply result = CoolBeatClient.requestService(serviceType, lastInput);

                if (result != null) {
                    serviceType = result.serviceType;
                    // The list's items change on the UI thread only, together with the notice.
                    runOnUiThread(() -> {
                        addItem(result.content, false);
                        refreshList();
                    });
                }
            }
        }.start();
    }

    public static class ViewHolder {
        public TextView leftLabel;
        public TextView rightLabel;
    }

    public static class ServiceItem {
        public String text;
        public boolean isRightSide;
    }

    /**
     * An inner class rather than a static one, so it reads the activity's items directly; list
     * positions are used as item ids.
     */
    public class ServiceAdapter extends BaseAdapter {
        public final LayoutInflater inflater;

        public ServiceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View itemLayout;

            // Rows are recycled with the holder stored as the view tag, so a reused row skips
            // findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                itemLayout = inflater.inflate(R.layout.service_list_item,
                        parent, false);
                holder.leftLabel = itemLayout.findViewById(R.id.serviceLeftLabel);
                holder.rightLabel = itemLayout.findViewById(R.id.serviceRightLabel);
                itemLayout.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                itemLayout = convertView;
            }

            ServiceItem item = items.get(position);

            // Both labels are set every time, because a recycled row may last have shown a message
            // from the other side.
            holder.leftLabel.setVisibility(item.isRightSide ? View.GONE : View.VISIBLE);
            holder.rightLabel.setVisibility(item.isRightSide ? View.VISIBLE : View.GONE);

            if (item.isRightSide)
                holder.rightLabel.setText(item.text);
            else
                holder.leftLabel.setText(item.text);

            return itemLayout;
        }
    }
}

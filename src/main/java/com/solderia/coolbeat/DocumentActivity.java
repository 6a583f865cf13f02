/*
 * Lists saved projects or exported audio in two tabs, lets the user browse folders, open, play or
 * delete entries, and moves a project pack to and from a server. Tab changes and item clicks set
 * inAudioMode and currentDir, then refreshList rebuilds the shared items list, which
 * FileListAdapter renders and the click and delete handlers index by position. ProjectFileFilter
 * reads inAudioMode, so the mode must be set before a listing is built. Upload and download both
 * use the single pack file at StoragePaths.tempProjectPackPath: upload packs project files into it
 * and sends it, while download streams it in and then unpacks it into the project folder.
 */
package com.solderia.coolbeat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.dialog.SamplePlayerDialog;

import app.files.FileUtils;
import files.FilePacker;
import app.files.PrefsManager;
import app.files.ToastHelper;

import app.network.CoolBeatClient;

import app.project.StoragePaths;

import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Label;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

/**
 * Handles plain view clicks (download and new project) and the custom Button callback (upload)
 * through the two onClick overloads.
 */
public class DocumentActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Button.ButtonListener {
    private ProgressDialog           loadingDialog;
    private ProgressDialog           downloadDialog;
    private ToastHelper              toaster;
    private ImageView                downloadButton;
    private Button                   uploadButton;
    private ImageView                newProjectButton;
    private Label                    emptyLabel;
    private FileListAdapter          adapter;
    /**
     * True while the second tab is selected; it switches the file filter, the second-line text,
     * the icons and what a click on a file does.
     */
    private boolean                  inAudioMode;
    private File                     projectDir;
    private File                     audioDir;
    /**
     * Folder being listed; starts at projectDir, is reset to a tab's root on each tab change, and
     * moves down into folders or up through the back row.
     */
    private File                     currentDir;
    private SamplePlayerDialog       audioPlayer;
    /**
     * Index into items recorded on long press and read when the delete is confirmed, so it refers
     * to the list as it was at the long press.
     */
    private int                      selectedPosition;
    /**
     * Rows shown by the list; rebuilt in place because the adapter reads this same list rather
     * than a copy, so notifyDataSetChanged is enough to show changes.
     */
    private ArrayList<FileItem>      items = new ArrayList<>();
    /**
     * One decimal place, so a 2048-byte file shows as 2.0 K.
     */
    private DecimalFormat            sizeFormat = new DecimalFormat("0.0");

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, before any StoragePaths field is read further down.
        StoragePaths.initDirectories(this);
        audioPlayer = new SamplePlayerDialog(this);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        downloadDialog = new ProgressDialog(this);
        // Starts as an indeterminate horizontal bar; onProgressUpdate switches it to a 0 to 100
        // bar once a percentage arrives.
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setIndeterminate(true);
        downloadDialog.setCancelable(false);
        toaster = new ToastHelper(this);
        setContentView(R.layout.activity_document);
        downloadButton = findViewById(R.id.cloudDownloadButton);
        downloadButton.setOnClickListener(this);
        uploadButton = findViewById(R.id.cloudUploadButton);
        uploadButton.setListener(this);
        newProjectButton = findViewById(R.id.newProjectButton);
        newProjectButton.setOnClickListener(this);
        TabLayout tab = findViewById(R.id.documentTab);
        tab.addTab(tab.newTab().setText(R.string.project));
        tab.addTab(tab.newTab().setText(R.string.audio));
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the audio tab and any other position the project tab; switching
                // always returns to that tab's root folder.
                inAudioMode = tab.getPosition() == 1;
                currentDir = inAudioMode ? audioDir : projectDir;
                refreshList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        emptyLabel = findViewById(R.id.noItemLabel);
        adapter = new FileListAdapter(this);
        ListView listView = findViewById(R.id.documentList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The long-press handler opens this context menu itself after noting which row was
        // pressed.
        registerForContextMenu(listView);
        projectDir = new File(StoragePaths.projectDir);
        audioDir = new File(StoragePaths.exportAudioDir);
        // The project tab is shown first, matching the default false of inAudioMode.
        currentDir = projectDir;
        refreshList();
    }

    /**
     * Rebuilds items for currentDir: an optional back row, then the filtered entries sorted newest
     * first with a mode-dependent second line; finally updates the adapter and shows the empty
     * label only when there are no rows at all, back row included.
     */
    private void refreshList() {
        items.clear();
        if (inAudioMode) {
            // A back row is added only below the tab's root, so the user cannot climb above it.
            if (!currentDir.getAbsolutePath().equals(audioDir.getAbsolutePath())) {
                // 返回项目列
                FileItem f = new FileItem();
                f.isBack = true;
                items.add(f);
            }
            // 根据当前目录取回该目录下的内容
            File[] files = currentDir.listFiles(new ProjectFileFilter());
            // Newest first, by last-modified time.
            Arrays.sort(files, new ModifiedTimeComparator());
            for (File file : files) {
                String sizeText;
                // Audio-mode folders get a fixed label instead of a size.
                if (file.isDirectory())
                    sizeText = "分轨文件";
                else {
                    // The unit is picked by magnitude: 512 bytes gives s = 0.5 and shows 512 B;
                    // 2048 bytes gives s = 2.0 and shows 2.0 K; 3,145,728 bytes gives s = 3072,
                    // not below 1024, so 3072 / 1024 shows 3.0 M.
                    double s = (double) file.length() / 1024;
                    if (s < 1)
                        sizeText = String.valueOf(file.length()) + " B";
                    else if (s < 1024)
                        sizeText = sizeFormat.format(s) + " K";
                    else
                        sizeText = sizeFormat.format(s / 1024) + " M";
                }
                FileItem f = new FileItem();
                f.file = file;
                f.sizeText = sizeText;
                items.add(f);
            }
        } else {
            // 生成返回项目列
            if (!currentDir.getAbsolutePath().equals(projectDir.getAbsolutePath())) {
                FileItem f = new FileItem();
                f.isBack = true;
                items.add(f);
            }
            // 根据当前目录取回该目录下的内容
            File[] files = currentDir.listFiles(new ProjectFileFilter());
            Arrays.sort(files, new ModifiedTimeComparator());
            for (File file : files) {
                // Project rows show the last-modified time as year-month-day
                // hours:minutes:seconds, using the default time zone of Calendar and the
                // formatter.
                Calendar cal = Calendar.getInstance();
                long time = file.lastModified();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                cal.setTimeInMillis(time);
                FileItem f = new FileItem();
                f.file = file;
                f.sizeText = "最近编辑：" + formatter.format(cal.getTime());
                items.add(f);
            }
        }
        adapter.notifyDataSetChanged();
        emptyLabel.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Packs the project files and uploads them for the given account id on a background thread,
     * with the non-cancelable loading dialog shown meanwhile.
     */
    private void upload(final int id) {
        showLoading(R.string.uploading);
        new Thread() {
            @Override
            public void run() {
                File projectDir = new File(StoragePaths.projectDir);
                // listFiles is not recursive, so only files directly in the project folder are
                // packed.
                File[] files = projectDir.listFiles();
                if (files != null) {
                    FilePacker packer = new FilePacker(StoragePaths.tempProjectPackPath);
                    for (File file : files) {
                        // Files are chosen by a name ending in mlp; folders are skipped.
                        if (file.isFile() && file.getName().endsWith("mlp")) {
                            packer.addFile(file);
                        }
                    }
                    packer.build();
                    // The upload is skipped when building produced no pack file.
                    if (new File(StoragePaths.tempProjectPackPath).exists()) {
                        CoolBeatClient.uploadProject(id);
                    }
                }
                hideLoading();
            }
        }.start();
    }

    /**
     * The task shows the progress dialog itself in onPreExecute and unpacks the result in
     * onPostExecute.
     */
    private void download(int id) {
        final DownloadTask task = new DownloadTask(this);
        task.execute(id);
        // Cancelling the progress dialog cancels the task, whose read loop checks for cancellation
        // between chunks.
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
    }

    private void showLoading(int message) {
        loadingDialog.setMessage(getString(message));
        loadingDialog.show();
    }

    private void hideLoading() {
        loadingDialog.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match indexes in items because the adapter reads that list directly.
        FileItem item = items.get(position);
        if (item.isBack) {
            // 是返回列，直接返回上一层
            currentDir = currentDir.getParentFile();
            refreshList();
        } else if (item.file.isDirectory()) {
            // 列表里的文件夹，打开该文件夹下的内容
            currentDir = item.file;
            refreshList();
        } else if (inAudioMode) {
            // 试听音频
            audioPlayer.play(item.file.getAbsolutePath());
        } else {
            // 进入编辑界面
            Intent intent = new Intent(this, LoadingActivity.class);
            // Only the file name is passed on; this screen is then finished, so it leaves the back
            // stack.
            intent.putExtra("projectName", item.file.getName());
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // 记下选中项索引位置，并弹出菜单
        selectedPosition = position;
        openContextMenu(parent);
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(R.string.delete);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The single menu entry was added without an id, so it is matched by its localized title.
        if (item.getTitle().toString().equals(getString(R.string.delete))) {
            // 删除选中的文件
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FileItem item = items.get(selectedPosition);
                            // A folder goes with all it holds. The list is refreshed only when
                            // deletion succeeded.
                            if (!item.isBack && FileUtils.deleteRecursively(item.file.getPath()))
                                refreshList();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == downloadButton) {
            // Download needs the ctft preference set and a stored id above zero; otherwise a toast
            // says which is missing, and the download starts only after the user confirms.
            if (PrefsManager.getInstance().getBoolean("ctft", false)) {
                final int id = PrefsManager.getInstance().getInt("id", -1);
                if (id > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.download_project)
                            .setMessage(R.string.download_project_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    download(id);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create().show();
                } else
                    toaster.showMessageResource(R.string.request_login);
            } else
                toaster.showMessageResource(R.string.pro_feature);
        } else if (v == newProjectButton) {
            // A new project is requested with the newProject flag instead of a name, and this
            // screen is finished.
            Intent intent = new Intent(this, LoadingActivity.class);
            intent.putExtra("newProject", true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(Button button) {
        if (button == uploadButton) {
            // Same gate as download: the ctft preference and an id above zero, then a confirmation
            // before upload runs.
            if (PrefsManager.getInstance().getBoolean("ctft", false)) {
                final int id = PrefsManager.getInstance().getInt("id", -1);
                if (id > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.upload_project)
                            .setMessage(R.string.upload_project_msg)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    upload(id);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create().show();
                } else
                    toaster.showMessageResource(R.string.request_login);
            } else
                toaster.showMessageResource(R.string.pro_feature);
        }
    }

    /**
     * The toggle state of the custom Button is not used on this screen.
     */
    @Override
    public void onCheckedChange(Button button, boolean checked) {

    }

    /**
     * Streams the pack for a project id into the temp pack path, returning 1 on success and null
     * on a non-200 response, any exception or cancellation; onPostExecute unpacks only a non-null
     * result.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<Integer, Integer, Integer> {
        private PowerManager.WakeLock wakeLock;
        /**
         * Used only to reach the power service for the wake lock.
         */
        private Context context;

        DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Integer... projectId) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // The download URL is built by CoolBeatClient from the id passed to execute.
                URL url = new URL(CoolBeatClient.projectUrl(projectId[0]));
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // 检查 HTTP 响应代码，拒绝非 OK_HTTP
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                // 文件大小用于计算进度
                int fileLength = connection.getContentLength();
                // 下载文件
                input = connection.getInputStream();
                output = new FileOutputStream(StoragePaths.tempProjectPackPath);
                // Reads in 4 KB chunks.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow int; for example 2048 of
                    // 8192 bytes gives 2048 * 100 / 8192 = 25 percent.
                    total += count;
                    // 可用时发布进度
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return null;
            } finally {
                // Both streams and the connection are closed on every exit, including the early
                // returns inside the try.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (connection != null)
                    connection.disconnect();
            }
            return 1;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // A partial wake lock keeps the CPU running during the download; the 10-minute timeout
            // caps how long it can be held.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            downloadDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first update turns the indeterminate bar into a 0 to 100 bar.
            downloadDialog.setIndeterminate(false);
            downloadDialog.setMax(100);
            downloadDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The lock acquired in onPreExecute is released here, before the result is checked.
            wakeLock.release();
            downloadDialog.dismiss();
            if (result != null) {
                // 下载完成，进行解压
                showLoading(R.string.processing);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Unpacks into the project folder off the UI thread; a failure is only
                            // logged and the list is refreshed anyway.
                            FilePacker.unpack(StoragePaths.tempProjectPackPath, StoragePaths.projectDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // refreshList touches the adapter and views, so it is posted to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                        hideLoading();
                    }
                }.start();
            }
        }
    }

    /**
     * One list row: either a back row, with isBack set and no file, or a file with its second-line
     * text.
     */
    private class FileItem {
        boolean isBack;
        File file;
        String sizeText;
    }

    /**
     * Renders the activity's items list directly, recycling row views through ViewHolder tags.
     */
    private class FileListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        FileListAdapter(Context context) {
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
            // Rows have no stable id, so the position doubles as the id.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are looked up once per inflated row and cached in a ViewHolder; recycled
            // rows reuse it from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.document_list_item, parent, false);
                holder.icon = convertView.findViewById(R.id.itemIcon);
                holder.label = convertView.findViewById(R.id.itemLabel);
                holder.subLabel = convertView.findViewById(R.id.itemSubLabel);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            FileItem item = items.get(position);
            if (item.isBack) {
                // 返回上一层项目列
                holder.label.setText(R.string.back);
                // The back row shows the current folder's name as its subtitle.
                holder.subLabel.setText("当前目录：" + currentDir.getName());
                holder.icon.setImageResource(R.drawable.folder);
            } else {
                // 文件项目列
                holder.label.setText(item.file.getName());
                holder.subLabel.setText(item.sizeText);
                // Folders use the folder icon in either mode; files use a note icon in audio mode
                // and a document icon otherwise.
                if (item.file.isDirectory())
                    holder.icon.setImageResource(R.drawable.folder);
                else
                    holder.icon.setImageResource(inAudioMode ? R.drawable.music_note : R.drawable.document);
            }
            return convertView;
        }
    }

    private class ViewHolder {
        ImageView icon;
        Label label;
        Label subLabel;
    }

    /**
     * Rejects hidden names and temp.mlp in both modes; folders then pass only in audio mode, and
     * files need a wav or mp3 extension in audio mode or mlp in project mode, with no extension
     * rejected.
     */
    private class ProjectFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (pathname.getName().startsWith(".") || pathname.getName().equals("temp.mlp"))
                return false;
            // 文件夹仅在音频模式下列出
            if (pathname.isDirectory())
                return inAudioMode;
            String extension = FileUtils.getExtension(pathname.getName());
            if (extension == null)
                return false;
            if (inAudioMode)
                return extension.equals("wav") || extension.equals("mp3");
            return extension.equals("mlp");
        }
    }

    /**
     * Raw Comparator, so compare casts both arguments to File.
     */
    private static class ModifiedTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByModified((File) o1, (File) o2);
        }

        public int compareByModified(File f1, File f2) {
            // Newest first: f1 at 2000 ms and f2 at 1000 ms give diff 1000, so -1 puts f1 first;
            // only the sign is returned, so the long difference is never cast to int.
            long diff = f1.lastModified() - f2.lastModified();
            if (diff > 0) {
                return -1;
            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}

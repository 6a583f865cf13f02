/*
 * Runs the online sound pack store. On create it reads the stored user id, fetches the coin
 * balance on a worker thread, and starts a pull-to-refresh that loads the first page of packs.
 * loadPacks runs off the UI thread and marks each pack as installed, updatable or owned by
 * comparing it with the local pack folders, their manifests and the purchase name list. It then
 * hands the page to the UI thread, which appends it to packs and moves pageCursor. Tapping a row's
 * price button goes through onPackClick, which may buy the pack and then starts a DownloadTask; a
 * finished download is installed and the list reloaded.
 */
package com.solderia.coolbeat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import app.dialog.SamplePlayerDialog;

import app.files.JsonFiles;
import app.files.PrefsManager;
import app.files.ToastHelper;

import app.network.CoolBeatClient;
import app.network.PackInfo;

import app.project.SoundPackManager;
import app.project.StoragePaths;

import com.bumptech.glide.Glide;
import com.solderia.coolbeat.widget.Button;
import com.solderia.coolbeat.widget.Label;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线音色包商店界面
 */
public class StoreActivity extends AppCompatActivity implements Button.ButtonListener {
	private Label balanceLabel;
	private Label promptLabel;
	private Button loginButton;
	private Button rechargeButton;
	private PtrClassicFrameLayout refreshLayout;
	private PackAdapter packAdapter;

	/**
	 * Backing list for PackAdapter. It is changed only inside Runnables posted to the UI thread,
	 * each followed by notifyDataSetChanged through refreshView.
	 */
	private ArrayList<PackInfo> packs = new ArrayList<PackInfo>();

	/**
	 * -1 asks for the first page. After a page loads it becomes the last pack's id minus one, e.g.
	 * a page ending at id 41 leaves 40.
	 */
	private int pageCursor = -1; // 分页查询游标，加载下一页内容时使用
	private ProgressDialog loadingDialog;
	/**
	 * Horizontal bar that starts indeterminate and switches to a 0–100 scale once the server
	 * reports a content length.
	 */
	private ProgressDialog downloadDialog;
	private ToastHelper toaster;
	/**
	 * Read from the prefs key "id" with default -1. A value of 0 or less counts as logged out: it
	 * hides the recharge button and blocks installing packs that are not yet installed.
	 */
	private int userId;
	/**
	 * Written from worker threads. A negative value from fetchCoinBalance is shown as a fetch
	 * failure instead of a coin count.
	 */
	private int balance;
	/**
	 * Plays a pack's preview audio from the URL built by CoolBeatClient.
	 */
	private SamplePlayerDialog previewHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both dialogs are non-cancelable, so they stay up until the code dismisses them after a
		// load or download.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(false);
		downloadDialog = new ProgressDialog(this);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setIndeterminate(true);
		downloadDialog.setCancelable(false);
		toaster = new ToastHelper(this);
		previewHelper = new SamplePlayerDialog(this);

		setContentView(R.layout.activity_store);

		ImageView backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back goes explicitly to LoadingActivity and finishes this screen, because the
				// hardware back key is ignored in onBackPressed.
				Intent intent = new Intent(StoreActivity.this, LoadingActivity.class);
				startActivity(intent);
				finish();
			}
		});
		balanceLabel = findViewById(R.id.balanceLabel);
		loginButton = findViewById(R.id.loginButton);
		loginButton.setListener(this);
		rechargeButton = findViewById(R.id.rechargeButton);
		rechargeButton.setListener(this);
		promptLabel = findViewById(R.id.promptLabel);
		refreshLayout = findViewById(R.id.storePTR);
		// A minimum time of zero lets refreshComplete hide the indicator as soon as loading ends.
		refreshLayout.setLoadingMinTime(0);
		// Pulling down reloads from the first page and pulling up appends the next one. Both call
		// loadPacks on a new thread because it does network and file I/O.
		refreshLayout.setPtrHandler(new PtrDefaultHandler2() {
			@Override
			public void onLoadMoreBegin(PtrFrameLayout frame) {
				new Thread() {
					@Override
					public void run() {
						loadPacks(false);
					}
				}.start();
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				new Thread() {
					@Override
					public void run() {
						loadPacks(true);
					}
				}.start();
			}
		});
		ListView storeList = findViewById(R.id.storeList);
		packAdapter = new PackAdapter(this);
		storeList.setAdapter(packAdapter);

		// 获取金币余额
		userId = PrefsManager.getInstance().getInt("id", -1);
		// A positive stored id means logged in. The recharge button replaces login, and the
		// balance is fetched behind the modal loading dialog.
		if (userId > 0) {
			loginButton.setVisibility(View.GONE);
			rechargeButton.setVisibility(View.VISIBLE);
			showLoading(R.string.loading);
			new Thread() {
				public void run() {
					balance = CoolBeatClient.fetchCoinBalance(userId);
					hideLoading();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (balance >= 0) {
								balanceLabel.setText(balance + " 金币");
							} else {
								balanceLabel.setText(R.string.obtain_failed);
							}
						}
					});
				}
			}.start();
		} else {
			balanceLabel.setText("-");
			loginButton.setVisibility(View.VISIBLE);
			rechargeButton.setVisibility(View.GONE);
		}

		// Triggers onRefreshBegin, so the first page loads without a manual pull.
		refreshLayout.autoRefresh();
	}

	/**
	 * 下载所有可显示的音色包信息，然后刷新显示
	 * 
	 * @param refreshing 使用true来重新加载并且刷新。使用false来加载下一页内容
	 */
	private void loadPacks(final boolean refreshing) {
		// Must run before readNameList below, because the ownership check reads the name list this
		// call restores.
		CoolBeatClient.downloadPurchases(userId); // 先恢复已购信息
		// Resetting the cursor makes querySoundPacks return the first page. The old list itself is
		// cleared later, on the UI thread.
		if (refreshing) {
			pageCursor = -1;
		}

		// A null result skips the marking but still reaches the UI step, so the refresh indicator
		// is always stopped.
		final PackInfo[] packList = CoolBeatClient.querySoundPacks(pageCursor, userId); // 首先加载整个页面的信息
		if (packList != null) {
			String[] installedPackDirs = SoundPackManager.listPackDirs();
			String[] purchasedPack = SoundPackManager.readNameList();

			// 检测安装：是否和已安装的重复? 是否可以升级?
			if (installedPackDirs != null) for (PackInfo pack : packList) {
				for (String packDir : installedPackDirs) {
					if (packDir.equals(pack.fileName)) {
						pack.isInstalled = true;

						try { // 检测是否有升级
							JSONObject manifest = JsonFiles.readJsonFile(StoragePaths.soundPackDir + packDir + "/manifest");
							if (manifest != null) {
								int oldVersion = manifest.getInt("version");
								if (pack.version > oldVersion) pack.hasUpdate = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// One matching folder is enough for this pack.
						break;
					}
				}
			}

			// 检测购买：是否已经是购买状态，能否恢复安装？
			if (purchasedPack != null) for (PackInfo pack : packList) {
				for (String purchase : purchasedPack) {
					if (purchase.equals(pack.fileName)) {
						pack.isOwned = true;
						break;
					}
				}
			}
		}
		
		// 重置刷新状态. The adapter's list changes on the UI thread only, together with its notice.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On a refresh the list is cleared even when the query failed, which leaves the
				// no-content prompt showing.
				if (refreshing) {
					packs.clear();
				}
				if (packList != null) {
					Collections.addAll(packs, packList);
					// The cursor moves only when the list is non-empty, so an empty result keeps
					// the previous cursor for the next pull-up.
					if (packs.size() > 0) {
						PackInfo lastPack = packs.get(packs.size() - 1);
						pageCursor = lastPack.id - 1;
					}
				}
				// Ends whichever indicator, pull-down or pull-up, started this load.
				refreshLayout.refreshComplete();
				refreshView();
			}
		});
	}

	/**
	 * 刷新界面，只能在UI线程调用
	 */
	private void refreshView() {
		if (packs.size() > 0) promptLabel.setText("");
		else promptLabel.setText(R.string.no_content);
		packAdapter.notifyDataSetChanged();
	}

	/**
	 * 响应音色包点击事件。
	 * 如果未购买，则提示购买，购买成功或本身已购买，则尝试下载音色包
	 */
	private void onPackClick(final PackInfo pack) {
		// Cases: not installed and logged out shows a login toast. Paid and not owned asks for
		// confirmation and then buys. Free or owned records the pack and downloads it. Installed
		// with an update downloads again. Installed and current does nothing.
		if (!pack.isInstalled) {
			if (userId <= 0) {
				toaster.show(R.string.request_login); // 尚未登录
				return;
			}
			if (pack.price > 0 && !pack.isOwned) {
				new AlertDialog.Builder(StoreActivity.this).setTitle(R.string.purchase_pack)
						.setMessage("是否花费" + pack.price + "个金币购买 " + pack.title + " 音色包？")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								new Thread() {
									public void run() {
										// On success the fileName goes into the local name list
										// and the list is uploaded before the balance is fetched
										// again, all on this worker. Only the download start and
										// the UI updates are posted back.
										if (CoolBeatClient.purchaseSoundPack(userId, pack.price)) {
											SoundPackManager.addToNameList(pack.fileName);
											CoolBeatClient.uploadPurchasedList(userId);
											balance = CoolBeatClient.fetchCoinBalance(userId); // 更新余额
											runOnUiThread(new Runnable() {
												public void run() {
													startDownload(pack);
													balanceLabel.setText(balance + " 金币");
													toaster.show(R.string.purchase_success);
												}
											});
										} else {
											runOnUiThread(new Runnable() {
												public void run() {
													toaster.show(R.string.purchase_failed);
												}
											});
										}
									}
								}.start();
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
			} else {
				// Free or already owned packs are recorded locally at once. The upload runs in the
				// background while the download starts.
				SoundPackManager.addToNameList(pack.fileName); // 已购买，免费，直接开始下载
				new Thread() {
					public void run() {
						CoolBeatClient.uploadPurchasedList(userId);
					}
				}.start();
				startDownload(pack);
			}
		} else if (pack.hasUpdate) { // 音色包已安装，然后发现了更新
			startDownload(pack);
		}
	}

	/**
	 * 音色包详细信息适配器
	 */
	private class PackAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		PackAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return packs.size();
		}

		@Override
		public Object getItem(int position) {
			return packs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StoreViewHolder holder;
			// Each row view is inflated once and then reused. The holder kept in the view's tag
			// saves repeating the findViewById lookups.
			if (convertView == null) {
				holder = new StoreViewHolder();
				convertView = inflater.inflate(R.layout.store_item, parent, false);
				holder.coverImage = convertView.findViewById(R.id.packCoverImage);
				holder.nameLabel = convertView.findViewById(R.id.packNameLabel);
				holder.genreLabel = convertView.findViewById(R.id.packGenreLabel);
				holder.previewButton = convertView.findViewById(R.id.previewButton);
				holder.priceButton = convertView.findViewById(R.id.priceButton);
				holder.descriptionLabel = convertView.findViewById(R.id.descriptionLabel);
				convertView.setTag(holder);
			} else {
				holder = (StoreViewHolder) convertView.getTag();
			}

			final PackInfo pack = packs.get(position);
			Glide.with(StoreActivity.this).load(CoolBeatClient.soundPackImageUrl(pack)).into(holder.coverImage);
			holder.nameLabel.setText(pack.title);
			holder.genreLabel.setText(pack.genre);
			holder.descriptionLabel.setText(pack.description);
			// The position is stored in the button's tag and read back on click, so a recycled row
			// acts on the pack it currently shows.
			holder.previewButton.setTag(position);
			holder.previewButton.setListener(new Button.ButtonListener() {
				@Override
				public void onClick(Button button) {
					int i = (int) button.getTag();
					previewHelper.play(CoolBeatClient.soundPackAudioUrl(packs.get(i)));
				}

				@Override
				public void onCheckedChange(Button button, boolean checked) {
				}
			});
			// The label follows the same cases as onPackClick: 更新 or 已安装 when installed; otherwise
			// the coin price if the pack is paid and not owned, else 安装.
			if (pack.isInstalled) {
				if (pack.hasUpdate) holder.priceButton.setText("更新");
				else holder.priceButton.setText("已安装");
			} else {
				if (pack.price > 0 && !pack.isOwned) holder.priceButton.setText(pack.price + "金币");
				else holder.priceButton.setText("安装");
			}
			holder.priceButton.setTag(position);
			holder.priceButton.setListener(new Button.ButtonListener() {
				@Override
				public void onClick(Button button) {
					int i = (int) button.getTag();
					onPackClick(packs.get(i));
				}

				@Override
				public void onCheckedChange(Button button, boolean checked) {
				}
			});
			return convertView;
		}
	}

	private class StoreViewHolder {
		ImageView coverImage;
		Label nameLabel;
		Label genreLabel;
		Label descriptionLabel;
		Button previewButton;
		Button priceButton;
	}

	/**
	 * 显示加载提示信息，用于显示异步加载进度
	 */
	public void showLoading(int messageId) {
		loadingDialog.setMessage(getString(messageId));
		loadingDialog.show();
	}

	public void hideLoading() {
		loadingDialog.dismiss();
	}

	@Override
	public void onClick(Button button) {
		// Both buttons leave the store and finish it. Only the login path adds the fromStore
		// extra.
		if (button == loginButton) {
			// 跳转到恢复界面
			Intent intent = new Intent(this, RestoreActivity.class);
			intent.putExtra("fromStore", true);
			startActivity(intent);
			finish();
		} else if (button == rechargeButton) {
			// 跳转到充值界面
			startActivity(new Intent(this, RechargeActivity.class));
			finish();
		}
	}

	@Override
	public void onCheckedChange(Button button, boolean checked) {
	}

	@Override
	public void onBackPressed() {
		// 不响应后退键
	}

	/**
	 * Appends name to baseDir, canonicalizes both, and requires the result to lie under the base
	 * folder followed by a separator. For example, base /c/cache/ with name ../x resolves to /c/x,
	 * which lacks the prefix /c/cache/ and throws. Because the two strings are joined with no
	 * separator, baseDir must end in one, or even a plain name fails the check.
	 */
	private static File resolveInDir(String baseDir, String name) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		File target = new File(baseDir + name).getCanonicalFile();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (name == null || !target.getPath().startsWith(prefix)) {
			throw new IOException("Invalid pack file name: " + name);
		}
		return target;
	}

	/**
	 * Each call creates a new task and replaces the dialog's cancel listener, so a cancel reaches
	 * only the latest task.
	 */
	private void startDownload(PackInfo pack) {
		final DownloadTask task = new DownloadTask(StoreActivity.this);
		task.execute(pack);
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	/**
	 * 异步任务，下载音色包安装包，此类有lint检测警告
	 */
	@SuppressLint("StaticFieldLeak")
	private class DownloadTask extends AsyncTask<PackInfo, Integer, PackInfo> {
		/**
		 * Used only to get the power service in onPreExecute.
		 */
		private Context context;
		private PowerManager.WakeLock wakeLock;

		DownloadTask(Context context) {
			this.context = context;
		}

		@Override
		protected PackInfo doInBackground(PackInfo... packInfo) {
			// Returns the pack on success. A non-200 reply or any exception returns null, which
			// onPostExecute turns into the download-failed toast.
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(CoolBeatClient.soundPackFileUrl(packInfo[0]));
				connection = (HttpURLConnection) url.openConnection();
				connection.connect(); // 打开连接

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}

				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				// Writes into the cache folder under the pack's fileName. A name that escapes the
				// folder makes resolveInDir throw, which ends the task with null.
				output = new FileOutputStream(resolveInDir(StoragePaths.cacheDir, packInfo[0].fileName));

				byte[] data = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Checked once per chunk, so task.cancel stops the copy at the next read.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;
					// Progress is published only when the server sent a length; a length of -1 for
					// unknown keeps the bar indeterminate. The long total keeps total*100 from
					// overflowing, e.g. 2048 of 8192 bytes gives 25.
					if (fileLength > 0) publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				return null;
			} finally {
				// Closes the streams and the connection on every path, including an early return.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (connection != null) connection.disconnect();
			}
			return packInfo[0];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE); // 申请电源锁
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			// The timeout releases the lock by itself if the task never reaches onPostExecute.
			wakeLock.acquire(10 * 60 * 1000L); //获取10分钟的CPU运行权限
			downloadDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// 如果文件大小大于零，则显示下载进度
			downloadDialog.setIndeterminate(false);
			// The first update switches the bar from indeterminate to a 0–100 scale.
			downloadDialog.setMax(100);
			downloadDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(final PackInfo pack) {
			super.onPostExecute(pack);
			// The lock and the dialog are released before installing starts.
			wakeLock.release(); // 释放电源锁
			downloadDialog.dismiss();

			// Installs off the UI thread under the installing message. loadPacks(true) then
			// reloads the flags, so the row shows 已安装.
			if (pack != null) { // 尝试安装音色包
				showLoading(R.string.installing_pack);
				new Thread() {
					public void run() {
						SoundPackManager.installPack(pack.fileName, false, null);
						loadPacks(true); // 更新安装状态，刷新
						hideLoading();
					}
				}.start();
			} else {
				toaster.show(R.string.download_failed);
			}
		}
	}
}

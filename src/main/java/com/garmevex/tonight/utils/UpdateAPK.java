/*
 * Downloads an APK into a folder on external storage, shows its progress, then hands the file to
 * the installer. check tests the network and starts a worker thread that clears the folder and
 * streams the file, posting UPDATA to handler. The first UPDATA starts showHighLight, whose thread
 * posts HIGH_LIGHT every 10 ms to slide img along the filled part of the bar. The static isClose
 * stops both loops, and isUpdate marks a download under way. The layout must hold the progress,
 * progressNum and img views, with img inside an AbsoluteLayout.
 */
package com.garmevex.tonight.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmevex.tonight.R;
import com.garmevex.tonight.activities.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateAPK {
	public static boolean isClose = false;
	public static boolean isUpdate = false;
	// 应用程序Activity的名字，需要初始化
	public Activity activity = null;
	public int versionCode = 0;
	public String versionName = "";
	private final static String TAG = "AutoUpdate";// 调试使用
	private final static int HIGH_LIGHT = 0;
	private final static int UPDATA = 1;
	private final static int APK_ERROR = 2;
	private long totalLength;
	private long length;
	private String fileName = "";
	// APK下载地址
	public String strURL;
	private ProgressBar pb;
	private TextView num;
	private ImageView img;
	private DisplayMetrics dm;
	// 存放在缓存中的目录
	private String cacheFilePath;
	private boolean isRun = false;
	/**
	 * Last connection type seen by checkNetworkInfo: -1 none, 0 mobile, 1 wifi.
	 */
	private int preNetType = -1;

	/**
	 * The no-argument Handler binds to the creating thread's looper, so this object must be built
	 * on the UI thread for the view updates below.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATA) {
				// 更新下载进度
				pb.setProgress((int) (length * 100 / totalLength));
				String prTxt = "";
				if (totalLength / 1024.0f > 1000) {
					if (length / 1024.0f > 1000) {
						prTxt = (String.format("%1$04.2f", (length / (1024.0f * 1024.0f)))) + "MB/" + (String.format("%1$04.2f", (totalLength / (1024.0f * 1024.0f)))) + "MB";
					} else {
						prTxt = (String.format("%1$04.2f", (length / 1024.0f))) + "KB/" + (String.format("%1$04.2f", (totalLength / (1024.0f * 1024.0f)))) + "MB";
					}
				} else {
					prTxt = (String.format("%1$04.2f", (length / 1024.0f))) + "KB/" + (String.format("%1$04.2f", (totalLength / (1024.0f)))) + "KB";
				}
				num.setText((length * 100 / totalLength) + "%  \n" + prTxt);
				if (!isRun) {
					showHighLight();
					isRun = true;
				}
			} else if (msg.what == HIGH_LIGHT) {
				setDisplay();
				if (!isNetworkAvailable(activity)) {
					showNote();
				}
			} else if (msg.what == APK_ERROR) {
				activity.showDialog(SplashScreenActivity.DIALOG_APK_ERROR);
			}
		}
	};

	/*
	 * 初始化函数
	 * 
	 * @param activity 当前界面 @param strUrl APK下载地址
	 */
	public UpdateAPK(Activity activity, String strUrl) {
		this.activity = activity;
		pb = (ProgressBar) activity.findViewById(R.id.progress);
		num = (TextView) activity.findViewById(R.id.progressNum);
		img = (ImageView) activity.findViewById(R.id.img);
		dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.strURL = strUrl;
		cacheFilePath = Environment.getExternalStorageDirectory() + "/tonight/apk/";

		// 初始画亮
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) img.getLayoutParams();
		// Starts the highlight half a screen width to the left, out of view.
		lp.x = -dm.widthPixels / 2;
		img.setLayoutParams(lp);

	}

	/**
	 * 检查更新入口
	 */
	public void check() {
		if (!isNetworkAvailable(activity)) {
			showNote();
		} else {
			isUpdate = true;
			downloadTheFile(strURL);
		}
	}

	/**
	 * 检查网络是否可用
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		// Any exception gives false.
		boolean bRet = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			bRet = (info != null && info.isConnected());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * 下载进程
	 * 
	 * @param strPath
	 *            下载某个路径的文件
	 */
	private void downloadTheFile(final String strPath) {
		// Saves under the last path segment of strURL, so ".../tonight.apk" becomes tonight.apk.
		fileName = strURL.substring((strURL.lastIndexOf("/") + 1), strURL.length());
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						deleteAllFile(cacheFilePath);
						doDownloadTheFile(strPath);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						// Worker failures reach the UI thread through handler as APK_ERROR, which
						// opens the error dialog.
						handler.sendEmptyMessage(APK_ERROR);
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
			showNote();
		}
	}

	/*
	 * 下载APK文件
	 * 
	 * @param strPath
	 */
	private void doDownloadTheFile(String strPath) throws Exception {
		if (URLUtil.isNetworkUrl(strPath)) {
			isClose = false;
			URL myURL = new URL(strPath);// 生成一个远程地址
			URLConnection conn = myURL.openConnection();// 打开远程的连接
			conn.connect();
			InputStream is = conn.getInputStream();// 打开流
			// 获得文件的大小
			totalLength = conn.getContentLength();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			File path = new File(cacheFilePath);
			if (!path.exists()) {
				path.mkdirs();
			}
			File myTempFile = new File(cacheFilePath + fileName);// 生成本地文件
			FileOutputStream fos = new FileOutputStream(myTempFile); // 打开本地文件流
			byte buf[] = new byte[1024];
			try {
				do {
					// 写入文件
					int numread = is.read(buf);
					// A read of 0 or -1 ends the copy.
					if (numread <= 0) {
						break;
					} else {
						// 取消了更新
						if (isClose) {
							is.close();// 关闭远程的连接
							return;
						}
						fos.write(buf, 0, numread);
					}
					// Progress is the file's size on disk after each block of up to 1024 bytes,
					// with one UPDATA per block.
					length = myTempFile.length();
					handler.sendMessage(handler.obtainMessage(UPDATA));
				} while (true);
			} finally {
				fos.close();
				is.close();
			}

			openFile(myTempFile);
			try {
				is.close();
			} catch (Exception ex) {
				Log.e(TAG, "getDataSource() error: " + ex.getMessage(), ex);
			}
		} else {
			// 更新失败
			handler.sendEmptyMessage(APK_ERROR);
		}
	}

	/**
	 * 打开文件
	 * 
	 * @param f
	 *            下载好的APK
	 */
	private void openFile(File f) {
		// 返回以前的界面
		activity.startActivity(new Intent(activity, SplashScreenActivity.class));

		// The installer view runs in a new task. isUpdate is cleared and this activity finishes
		// after both activities are started.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f), getMIMEType(f));
		activity.startActivity(intent);
		// 停下来
		isUpdate = false;
		activity.finish();
	}

	/**
	 * 文件的MimeType，固定为APK类型
	 */
	private String getMIMEType(File f) {
		return "application/vnd.android.package-archive";
	}

	/**
	 * 删除指定目录下的所有文件
	 * 
	 * @param filePath
	 *            目录路径
	 */
	public static void deleteAllFile(final String filePath) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File allFiles = new File(filePath);
					if (allFiles.exists()) {
						File[] items = allFiles.listFiles();
						// Only plain files are removed; subfolders stay.
						for (int i = 0; i < allFiles.listFiles().length; i++) {
							if (items[i].isFile()) {
								items[i].delete();
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
		// run here, not on a thread of its own, so the clearing is over before a download writes
		t.run();
	}

	public long getSDSize() {
		deleteAllFile(cacheFilePath);
		// Clears the download folder, then returns free external bytes as availableBlocks times
		// blockSize, or -1 when storage is not mounted. For example, 1000 blocks of 4096 bytes
		// give 4096000.
		long size = -1;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			size = availableBlocks * blockSize;
		}
		return size;
	}

	private void setDisplay() {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) img.getLayoutParams();
		// Moves the highlight one pixel per message and sends it back to minus its width once it
		// passes the filled width less its own. With a 400 px bar at 50% and a 40 px image, that
		// point is 160.
		lp.x += 1;
		if (lp.x < -img.getWidth())
			lp.x = -img.getWidth();
		else if (lp.x > (pb.getWidth() * pb.getProgress() / 100) - img.getWidth()) {
			lp.x = -img.getWidth();
		}
		img.setLayoutParams(lp);
	}

	/**
	 * 画亮
	 */
	public void showHighLight() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Posts until the bar reaches its maximum or isClose is set. Each message runs
				// setDisplay and re-shows the network dialog if the connection is gone.
				while (pb.getProgress() < pb.getMax() && !isClose) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(HIGH_LIGHT);
				}
			}
		});
		t.start();
	}

	private void showNote() {
		// Clears isUpdate before showing the network-problem dialog.
		isUpdate = false;
		activity.showDialog(SplashScreenActivity.DIALOG_NETWORK_PROBLEM_UPDATE);
	}

	/**
	 * Returns true only when a connection exists and its type differs from the last one seen. Wifi
	 * wins when both are up, and no network leaves preNetType alone. So wifi, none, wifi gives
	 * false, while wifi then mobile gives true.
	 */
	private boolean checkNetworkInfo() {
		boolean isChanged = false;
		int netType = -1;// 无网络
		ConnectivityManager conMan = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 检查网络连接，注意需要在手机中设置允许访问网络
		// mobile 3G以及WAP网络
		NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
		// wifi网络
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

		if (wifi == NetworkInfo.State.CONNECTED) {
			netType = 1; // wifi
		} else if (mobile == NetworkInfo.State.CONNECTED) {
			netType = 0;// gprs
		}

		if (netType != -1) {
			if (preNetType != -1 && preNetType != netType) {
				isChanged = true;
			}
			preNetType = netType;
		}
		return isChanged;
	}

}

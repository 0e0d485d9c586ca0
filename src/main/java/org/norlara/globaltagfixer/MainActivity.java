/*
 * Lists audio files from the device media store whose tags decode as ANSI data, shows their title,
 * artist and album, and rewrites the checked ones so their text is decoded with the encoding
 * picked in the spinner. FillTask scans the media store in the background and fills
 * mMediaInfoList. refresh decodes that list again whenever the spinner changes. WriteTask writes
 * each checked file to a temporary copy, optionally test-plays it and backs up the original, then
 * moves the copy into place and drops converted entries from the list. mMediaInfoList and
 * mCheckedStates are kept index-aligned with the adapter rows, while in-app billing unlocks a
 * premium mode that removes the upgrade entry, opens backup restore and holds back interstitial
 * ads.
 */
package org.norlara.globaltagfixer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.cmc.music.util.UAOConverter;

import tw.sais.common.HasAds;
import tw.sais.common.SLog;
import tw.sais.common.SaisAdsManager;

/**
 * Implements HasAds so the shared ads code can call loadAds, showMoreApps and onIAPChecked, and
 * AdListener so the interstitial's load events come back to this activity.
 */
public class MainActivity extends SherlockListActivity implements HasAds, AdListener {
	/**
	 * Set by FillTask.onPostExecute and null until the first scan finishes, which refresh checks
	 * before doing anything; index i here is row i of the adapter and flag i of mCheckedStates.
	 */
	private ArrayList<MediaInfo> mMediaInfoList;
	private Spinner _encoding;
	private ToggleButton _safeMode;
	/**
	 * Becomes true only once the purchase-check broadcast arrives; onReceiveAd shows an
	 * interstitial only after that, so no ad appears before premium status is known.
	 */
	private boolean mIPAChecked = false;
	private static final String ADMOB_INTERSTITIALS_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
	
	private InterstitialAd interstitial;
	
	/**
	 * One flag per entry of mMediaInfoList, in the same order; getView reads it to restore
	 * recycled rows, and WriteTask converts only positions whose flag is true.
	 */
	private ArrayList<Boolean> mCheckedStates = new ArrayList<Boolean>();

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		this.setContentView(R.layout.main);
		// Listens for the broadcast that announces the purchase check finished; onDestroy
		// unregisters the same receiver, so the two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("tw.sais.tagfixer.checkiap");
		registerReceiver(mIAPCheckReceiver, filter);
		// init must run before FillTask, because the task reads the selected encoding from the
		// spinner that init fills.
		init();
		new FillTask().execute();

		UAOConverter.createInstance(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the activity comes to the foreground, passing the current premium status
		// to the ads manager.
		loadAds();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mIAPCheckReceiver);
		super.onDestroy();
	}

	/**
	 * Binds rows from the MatrixCursor built by getCursor; the from and to arrays passed in are
	 * empty, so bindView sets every text by hand and getView adds the checkbox state.
	 */
	class MediaInfoAdapter extends SimpleCursorAdapter {
		/**
		 * Caches the row's text views on the view tag, so bindView can skip findViewById when a
		 * row is reused.
		 */
		class ViewHolder {
			TextView line1L;
			TextView line2L;
			TextView line3L;
			TextView line1R;
			TextView line2R;
			TextView inlist;
		}

		/**
		 * Column names of the cursor built by getCursor; CursorAdapter requires the _id column.
		 */
		public static final String _ID = "_id";
		public static final String LINE1L = "line1L";
		public static final String LINE2L = "line2L";

		public static final String PATH = "Path";

		public static final String LINE1R = "line1R";
		public static final String LINE2R = "line2R";

		public static final String LINE3L = "line3L";
		public static final int MODE_NORMAL = 0;
		public static final int MODE_EDIT = 1;
		public static final int MODE_PICKER = 2;

		public MediaInfoAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
			super(context, layout, cursor, from, to);
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			// Returns the title column whenever the adapter turns a row into text.
			return cursor.getString(cursor.getColumnIndex(MediaInfoAdapter.LINE1L));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The superclass inflates the row layout; the holder is attached once here and reused
			// by every later bindView on this view.
			View v = super.newView(context, cursor, parent);
			ViewHolder vh = new ViewHolder();
			vh.line1L = (TextView) v.findViewById(R.id.line1L);
			vh.line1R = (TextView) v.findViewById(R.id.line1R);
			vh.line2L = (TextView) v.findViewById(R.id.line2L);
			vh.line2R = (TextView) v.findViewById(R.id.line2R);
			vh.line3L = (TextView) v.findViewById(R.id.line3L);
			v.setTag(vh);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();
			vh.line1L.setText(cursor.getString(cursor.getColumnIndex(LINE1L)));
			vh.line1R.setText(cursor.getString(cursor.getColumnIndex(LINE1R)));

			vh.line2R.setText(cursor.getString(cursor.getColumnIndex(LINE2R)));
			vh.line2L.setText(cursor.getString(cursor.getColumnIndex(LINE2L)));

			vh.line3L.setText(cursor.getString(cursor.getColumnIndex(LINE3L)));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			CheckBox _box = (CheckBox) v.findViewById(R.id.check);
			// Rows are recycled, so the checkbox is reset from mCheckedStates on every call;
			// without this, a reused row would show the check of the row it last displayed.
			// Position indexes mMediaInfoList because getCursor adds rows in list order.
			_box.setChecked(mCheckedStates.get(position));
			return v;
		}
	}

	private void init() {
		_encoding = (Spinner) findViewById(R.id.encoding);
		ArrayList<String> encodings = new ArrayList<String>();

		// Collects every charset name the runtime offers except Unicode ones, since the target
		// files hold non-Unicode text.
		for (Map.Entry<String, Charset> e : Charset.availableCharsets().entrySet()) {
			String enc = e.getKey();
			if (!enc.contains("UTF"))
				encodings.add(enc);
		}
		// These names are removed and then inserted at the front; each add(0) pushes the earlier
		// ones down, giving Shift_JIS, Big5, UAO, GBK, TIS-620, windows-1251, EUC-KR, then the
		// rest. remove does nothing for a name the runtime lacks, but the insert still adds it.
		encodings.remove("Shift_JIS");
		encodings.remove("Big5");
		encodings.remove("GBK");
		encodings.remove("TIS-620");
		encodings.remove("windows-1251");
		encodings.remove("EUC-KR");
		encodings.add(0, "EUC-KR");
		encodings.add(0, "windows-1251");
		encodings.add(0, "TIS-620");
		encodings.add(0, "GBK");
		encodings.add(0, "UAO");
		encodings.add(0, "Big5");
		encodings.add(0, "Shift_JIS");
		SpinnerAdapter adapter = new ArrayAdapter<String>(this, R.layout.listitem_simplerow, encodings);
		_encoding.setAdapter(adapter);
		// Fires on every selection change, including the programmatic ones below; before the first
		// scan ends, refresh does nothing because mMediaInfoList is still null.
		_encoding.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Preselects an encoding from the device locale, otherwise position 0, Shift_JIS, stays
		// selected. Locale.equals compares country as well, so zh_TW matches Big5 while zh_HK
		// passes the language checks and keeps the default. indexOf cannot give -1 here because
		// init inserted each name.
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			_encoding.setSelection(encodings.indexOf("Big5"));
		}
		else if (locale.equals(Locale.JAPANESE)) {
			_encoding.setSelection(encodings.indexOf("Shift_JIS"));
		}
		else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
			_encoding.setSelection(encodings.indexOf("GBK"));
		}
		else if (locale.getLanguage().equals("th")) {
			_encoding.setSelection(encodings.indexOf("TIS-620"));
		}
		else if (locale.getLanguage().equals("ko")) {
			_encoding.setSelection(encodings.indexOf("EUC-KR"));
		}
		else if (locale.getLanguage().equals("ru")) {
			_encoding.setSelection(encodings.indexOf("windows-1251"));
		}

		_safeMode = (ToggleButton) findViewById(R.id.safe_mode);
		_safeMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The space info only matters while safe mode keeps backups, so it is visible only
				// while the toggle is on; the choice is also saved to the default preferences.
				findViewById(R.id.space_info).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean("safe_mode", isChecked).commit();
			}
		});
		// Safe mode defaults to on; when the saved value differs from the current state, this
		// fires the listener above, which sets visibility and writes the value back.
		_safeMode.setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
			"safe_mode", true));
		((CheckBox) findViewById(R.id.allcheck)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Updates every backing flag first, then only the rows attached to the ListView;
				// rows off screen get the new state from getView when shown.
				for (int i = 0; i < mCheckedStates.size(); i++) {
					mCheckedStates.set(i, isChecked);
				}
				int c = getListView().getChildCount();
				for (int i = 0; i < c; i++) {
					((CheckBox) getListView().getChildAt(i).findViewById(R.id.check)).setChecked(isChecked);
				}
			}
		});
	}

	/**
	 * This re-reads every listed file with the currently selected encoding. Entries whose tags no
	 * longer read as ANSI, or that can't be read, keep their old texts. The adapter is rebuilt and
	 * every entry is checked again.
	 */
	private void refresh() {
		if (mMediaInfoList != null) {
			MyID3 my = new MyID3();
			// A new decoder with the newly chosen encoding, so every title is decoded again with
			// it.
			my.setDefaultANSIEncoding(getSelectedEncoding());

			for (MediaInfo info : mMediaInfoList) {
				try {
					String path = info.path;
					File file = new File(path);
					MusicMetadataSet meta = my.read(file);
					if (meta != null) {
						IMusicMetadata data = meta.getSimplified();
						if (data.isANSIData()) {
							info.path = path;
							info.line1L = data.getSongTitle();
							boolean hasV1 = meta.id3v1Raw != null;
							boolean hasV2 = meta.id3v2Raw != null;
							// Tag label, for example "v1 & v2" when both ID3v1 and ID3v2 blocks
							// exist, or "v2" when only ID3v2 does.
							info.line1R = hasV1 && hasV2 ? "v1 & v2" : hasV1 ? "v1" : hasV2 ? "v2" : "no tag";
							info.line2L = data.getArtist() + " / " + data.getAlbum();
							info.line3L = path;
						}
					}
				}
				catch (IOException e) {
					SLog.w("", e);
				}
				catch (ID3ReadException e) {
					SLog.w("", e);
				}
			}
			Cursor cursor = getCursor(mMediaInfoList);
			MediaInfoAdapter ada = new MediaInfoAdapter(this, R.layout.listitem_regular, cursor, new String[0],
				new int[0]);
			setListAdapter(ada);
			// The flags are rebuilt to the new list's length before any getView can run, since
			// getView indexes them by position.
			mCheckedStates.clear();
			for (int i = 0; i < mMediaInfoList.size(); i++) {
				mCheckedStates.add(true);
			}
			((CheckBox) findViewById(R.id.allcheck)).setChecked(true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Flips the backing flag and the visible checkbox together, so they never differ for the
		// clicked row.
		boolean currentlyChecked = mCheckedStates.get(position);
		mCheckedStates.set(position, !currentlyChecked);
		((CheckBox) v.findViewById(R.id.check)).setChecked(!currentlyChecked);
	}

	private boolean isSafeMode() {
		// Reports false until init has assigned the toggle.
		return _safeMode == null ? false : _safeMode.isChecked();
	}

	private int getCheckedCount() {
		int ret = 0;
		// Number of true flags; used in the confirmation message and as WriteTask's progress
		// maximum.
		for (boolean b : mCheckedStates) {
			if (b)
				ret++;
		}
		return ret;
	}

	private String getSelectedEncoding() {
		// Returns the label of the selected entry, exactly one of the strings init inserted.
		return (String) _encoding.getAdapter().getItem(_encoding.getSelectedItemPosition());
	}

	/**
	 * Has the signature of a layout onClick handler. The first dialog states how many files will
	 * be converted and with which encoding; yes opens a second dialog.
	 */
	public void exec(View v) {
		new AlertDialog.Builder(this).setTitle(R.string.convert)
			.setMessage(getString(R.string.confirm_message, getCheckedCount(), getSelectedEncoding()))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showConfirmDialog();
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
	}
	
	/**
	 * Names the backup folder in safe mode, or warns that originals will be deleted; only the yes
	 * button here starts WriteTask.
	 */
	private void showConfirmDialog(){
		new AlertDialog.Builder(this)
			.setTitle(isSafeMode() ? R.string.safe_mode_on : R.string.warning)
			.setMessage(isSafeMode() ? getString(R.string.safe_mode_hint, ApplicationInstance.BACKUP_ROOT) : getString(R.string.warning_message))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {								
					new WriteTask().execute();
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
				}).show();		
	}

	/**
	 * Walks every audio path in the media store, skips backups and files the scan database
	 * rejects, and keeps those whose tags decode as ANSI. mTotalSize adds up the sizes of the kept
	 * files for the space info.
	 */
	class FillTask extends AsyncTask<Void, Integer, ArrayList<MediaInfo>> {

		private Cursor mCursor;
		private long mTotalSize;
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			loadInterstitalAd();

			// Only the DATA column, the file path, is needed; doInBackground reads it by index 0.
			mCursor = MainActivity.this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {
					MediaStore.Audio.AudioColumns.DATA,
				}, null, null, null);
			// A null cursor means the media store returned nothing usable; the task is cancelled
			// and the activity closed.
			if (mCursor == null) {
				Toast.makeText(MainActivity.this, "SD card error. Exit.", Toast.LENGTH_LONG).show();
				cancel(true);
				finish();
			}
			else {
				mProgressDialog = new ProgressDialog(MainActivity.this);
				mProgressDialog.setTitle(R.string.filling_title);
				mProgressDialog.setMessage(getResources().getString(R.string.filling));
				mProgressDialog.setCancelable(true);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setProgress(0);
				// Max is the full row count and every row publishes 1, skipped rows included, so
				// the bar ends exactly at max.
				mProgressDialog.setMax(mCursor.getCount());
				// This later call overrides the earlier setCancelable(true), so the user cannot
				// dismiss the dialog during the scan.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.incrementProgressBy(values[0]);
		}

		@Override
		protected ArrayList<MediaInfo> doInBackground(Void... params) {
			ArrayList<MediaInfo> infoList = new ArrayList<MediaInfo>();
			MyID3 my = new MyID3();
			my.setDefaultANSIEncoding(getSelectedEncoding());
			// Files that db.isChanged rejects are skipped without reading, so a repeat scan reads
			// only files it has not already set aside.
			ScannedDatabaseHelper db = new ScannedDatabaseHelper(getApplicationContext());
			mTotalSize = 0L;
			while (mCursor.moveToNext()) {
				publishProgress(1);
				String path = mCursor.getString(0);
				File file = new File(path);
				// Backup copies are in the media store too; skipping them keeps them out of the
				// list and out of conversion.
				if (path.startsWith(ApplicationInstance.BACKUP_ROOT)) {
					continue;
				}
				try {
					if (!db.isChanged(file)) {
						continue;
					}

					MusicMetadataSet meta = my.read(file);
					if (meta == null) {
						// NotTargetException marks a file that was read but needs no conversion,
						// with no tag set or non-ANSI text; setScanned records it so later scans
						// skip it. Read and IO errors are only logged, so those files are tried
						// again next time.
						throw new NotTargetException();
					}

					IMusicMetadata data = meta.getSimplified();
					if (!data.isANSIData()) {
						throw new NotTargetException();
					}

					MediaInfo info = new MediaInfo();
					info.path = path;
					info.line1L = data.getSongTitle();
					boolean hasV1 = meta.id3v1Raw != null;
					boolean hasV2 = meta.id3v2Raw != null;
					info.line1R = hasV1 && hasV2 ? "v1 & v2" : hasV1 ? "v1" : hasV2 ? "v2" : "no tag";
					info.line2L = data.getArtist() + " / " + data.getAlbum();
					info.line3L = path;
					infoList.add(info);
					// Only listed files count, so the total is the combined size of the files on
					// offer, shown beside free space.
					mTotalSize += file.length();
				}
				catch (ID3ReadException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (NotTargetException e) {
					db.setScanned(file);
				}
			}
			mCursor.close();
			db.close();
			return infoList;
		}

		@Override
		protected void onPostExecute(ArrayList<MediaInfo> result) {
			super.onPostExecute(result);

			// Sets the shared list first; refresh and WriteTask both read it.
			mMediaInfoList = result;

			Cursor cursor = getCursor(result);
			MediaInfoAdapter ada = new MediaInfoAdapter(MainActivity.this, R.layout.listitem_regular, cursor,
				new String[0], new int[0]);
			setListAdapter(ada);

			mCheckedStates.clear();
			for (int i = 0; i < mMediaInfoList.size(); i++) {
				mCheckedStates.add(true);
			}

			// Free space is blocks times block size, computed in double so the int product cannot
			// overflow; for example 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond int
			// range.
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
			String spaceInfo = getString(R.string.files_total, humanReadableByteCount(mTotalSize, false)) + "\n"
				+ getString(R.string.free_space, humanReadableByteCount((long) sdAvailSize, false));
			((TextView) findViewById(R.id.space_info)).setText(spaceInfo);
			// Any exception from dismiss is ignored, so the interstitial is still stopped below.
			try {
				mProgressDialog.dismiss();
			}
			catch (Exception e) {}
			
			hideInterstitalAd();
		}
	}

	/**
	 * Converts the checked entries one by one, reporting one progress step each, and rescans
	 * changed files through a media scanner connection held for the task's lifetime.
	 */
	class WriteTask extends AsyncTask<Void, Integer, Void> {

		private ProgressDialog mProgressDialog;
		/**
		 * Connected in onPreExecute and disconnected in onPostExecute; since connecting is
		 * asynchronous, scans are sent only while isConnected is true.
		 */
		private MediaScannerConnection mScanner = new MediaScannerConnection(getApplicationContext(), null);

		@Override
		protected void onPreExecute() {
			loadInterstitalAd();

			mProgressDialog = new ProgressDialog(MainActivity.this);
			mProgressDialog.setTitle(R.string.writing_title);
			mProgressDialog.setMessage(getResources().getString(R.string.writing));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgress(0);
			// One progress step is published per checked entry that completes the loop body.
			mProgressDialog.setMax(getCheckedCount());
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			mScanner.connect();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.incrementProgressBy(values[0]);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Safe mode and the encoding are read once, so changing them during the run has no
			// effect on it.
			boolean safeMode = isSafeMode();
			HashSet<MediaInfo> converted = new HashSet<MediaInfo>();
			String encoding = (String) _encoding.getAdapter().getItem(_encoding.getSelectedItemPosition());

			MyID3 my = new MyID3();
			my.setDefaultANSIEncoding(encoding);
			my.setSkipId3v1();
			MediaPlayer player = null;
			if (safeMode) {
				// One MediaPlayer is reused to test-play each converted copy in safe mode;
				// otherwise it stays null, which is why its release below is guarded by safeMode.
				player = new MediaPlayer();
			}
			for (int i = 0; i < mMediaInfoList.size(); i++) {
				if (!mCheckedStates.get(i))
					continue;
				try {
					String path = mMediaInfoList.get(i).path;

					// The converted file goes to a sibling temp path; for example /sdcard/a.mp3 is
					// written to /sdcard/a.mp3_myid3_convert_temp.mp3. A temp left from an earlier
					// attempt is removed first.
					File src = new File(path), dst = new File(path + "_myid3_convert_temp.mp3");
					if (dst.exists()) {
						dst.delete();
					}

					MusicMetadataSet meta = my.read(src);
					// Writes src's audio with meta.merged as its tags into dst; the encoding set
					// on the decoder decides how the old tag bytes are read.
					my.write(src, dst, meta, meta.merged);

					if (dst.exists()) {
						if (safeMode) {
							try {
								player.setDataSource(dst.getPath());
								player.prepare();
								// A copy that prepares but reports zero duration counts as
								// unplayable and goes to the same branch as an IO failure.
								if (player.getDuration() == 0) {
									throw new IOException();
								}
								player.reset();
							}
							catch (IOException e) {
								log("Failed to play, skipping " + src.getName());
								player.reset();
								continue;
							}
							catch (IllegalStateException e) {
								log("Illegal state " + src.getName());
								player.release();
								player = new MediaPlayer();
								continue;
							}

							// The backup mirrors the file's absolute path under the backup root;
							// for example /sdcard/Music/a.mp3 is stored at BACKUP_ROOT followed by
							// /sdcard/Music/a.mp3.
							File backup = new File(ApplicationInstance.BACKUP_ROOT + src.getPath());

							File backupDir = backup.getParentFile();
							if (!backupDir.exists() && !backupDir.mkdirs()) {
								log("Failed to backup, skipping " + src.getName());
								continue;
							}

							if (backup.exists()) {
								backup.delete();
							}

							// renameTo fails across file systems, in which case the original is
							// copied byte by byte and then deleted.
							if (!src.renameTo(backup)) {
								log("Failed to rename, trying copy and delete...");
								BufferedInputStream in = new BufferedInputStream(new FileInputStream(src));
								BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(backup));
								try {
									byte[] buf = new byte[512];
									int count = in.read(buf);
									while (count > 0) {
										out.write(buf, 0, count);
										count = in.read(buf);
									}
								}
								finally {
									out.close();
									in.close();
								}
								// If the delete fails, src still exists, so the check below leaves
								// the temp copy unrenamed and the original where it was.
								if (!src.delete()) {
									SLog.w("Can't delete source file!");
								}
								else {
									log("OK.");
								}
							}
						}
						else {
							// Without safe mode the original is deleted outright, with no play
							// test and no backup.
							src.delete();
						}

						// The temp copy replaces the original only once the original is gone,
						// moved to backup or deleted.
						if (!src.exists()) {
							dst.renameTo(src);
						}

						// Rescans the path so the media store reads the new tags.
						if (mScanner.isConnected()) {
							mScanner.scanFile(path, "audio/mpeg");
						}
					}
					// Reached whenever no exception was thrown above, whether or not dst was
					// created.
					converted.add(mMediaInfoList.get(i));
				}
				catch (ID3ReadException e) {
					SLog.w("", e);
				}
				catch (IOException e) {
					SLog.w("", e);
				}
				catch (ID3WriteException e) {
					SLog.w("", e);
				}
				publishProgress(1);
			}
			if (safeMode) {
				player.release();
			}
			// The set holds the same objects taken from the list, so removeAll drops exactly the
			// entries converted in this run.
			mMediaInfoList.removeAll(converted);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mScanner.disconnect();
			mProgressDialog.dismiss();
			Toast.makeText(MainActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
			hideInterstitalAd();
			// Rebuilds the adapter and the check flags from the shorter list, keeping the two
			// aligned.
			refresh();
		}
	}

	/**
	 * Thrown only inside FillTask, to send files that need no conversion to the branch that
	 * records them as scanned.
	 */
	static class NotTargetException extends Exception {
		private static final long serialVersionUID = 7489701197355104971L;
	}

	/**
	 * Row _id values run from 0 in list order, so cursor position, _id and list index match; a
	 * null list gives an empty cursor that still has the columns. Each getRow array must hold one
	 * value per column in this order, as MatrixCursor.addRow requires.
	 */
	private static MatrixCursor getCursor(List<MediaInfo> mediaList) {
		String[] cols = new String[] { MediaInfoAdapter._ID, MediaInfoAdapter.PATH, MediaInfoAdapter.LINE1L,
				MediaInfoAdapter.LINE1R, MediaInfoAdapter.LINE2R, MediaInfoAdapter.LINE2L, MediaInfoAdapter.LINE3L, };

		MatrixCursor ret = new MatrixCursor(cols);
		int _id = 0;

		if (mediaList != null) {
			for (int i = 0, count = mediaList.size(); i < count; i++) {
				MediaInfo mi = mediaList.get(i);
				ret.addRow(mi.getRow(_id));
				_id++;
			}
		}

		return ret;
	}

	/**
	 * Values below one unit print in bytes; otherwise exp is the whole part of the log in base
	 * unit and picks the prefix. Example in binary units: 1,572,864 gives exp 2 and "1.5 MiB";
	 * with si, 1,500 gives exp 1 and "1.5 kB". The format uses the default locale, so the decimal
	 * mark may be a comma.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		// Premium users have nothing to buy, so the upgrade entry is removed;
		// supportInvalidateOptionsMenu reruns this after a purchase or a billing check.
		if (ApplicationInstance.isPremium()){
			menu.removeItem(R.id.menu_upgrade);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Non-premium users get no return here and fall through to the upgrade case, so
			// choosing restore starts the purchase.
			case R.id.menu_restore_backup:
				if (ApplicationInstance.isPremium()) {
					startActivityForResult(new Intent(this, BackupManageActivity.class), RQCODE_REFRESH);
					return true;
				}

			case R.id.menu_upgrade:
				try {
					buyByIAP();
				}
				catch (IllegalStateException e) {
					((ApplicationInstance) getApplication()).getIabHelper().startSetup(
						new IabHelper.OnIabSetupFinishedListener() {
							@Override
							public void onIabSetupFinished(IabResult result) {
								if (!result.isSuccess()) {
									SLog.w("Problem setting up In-app Billing: " + result);
								}
								else {
									buyByIAP();
								}
							}
						});
				}
				return true;

			case R.id.menu_delete_backup:
				new AlertDialog.Builder(this).setMessage(R.string.delete_backup_hint)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the whole backup tree; deleteRecursive empties each
							// directory before deleting it, since File.delete fails on a non-empty
							// directory.
							File backup = new File(ApplicationInstance.BACKUP_ROOT);
							if (backup.exists()) {
								deleteRecursive(backup);
							}
							Toast.makeText(MainActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
						}

						private void deleteRecursive(File fileOrDirectory) {
							if (fileOrDirectory.isDirectory()) {
								for (File child : fileOrDirectory.listFiles()) {
									deleteRecursive(child);
								}
							}
							fileOrDirectory.delete();
						}
					}).setNegativeButton(android.R.string.no, null).show();
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Request codes routed in onActivityResult: RQCODE_IAP goes to the billing helper,
	 * RQCODE_REFRESH rescans when the backup manager returns.
	 */
	private static final int RQCODE_IAP = 1;
	private static final int RQCODE_REFRESH = 0;

	public void buyByIAP() {
		try {
			((ApplicationInstance) getApplication()).getIabHelper().launchPurchaseFlow(MainActivity.this,
				"noads", RQCODE_IAP, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (result.isFailure()) {
							SLog.w("Error purchasing: " + result);
							return;
						}
						else if ("noads".equals(info.getSku())) {
							SLog.i("Purchased: " + result);
							((ApplicationInstance) getApplication()).authPremium();
						}
					}
				}, Settings.Secure.ANDROID_ID == null ? "" : Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
			SLog.w("", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RQCODE_IAP:
				((ApplicationInstance) getApplication()).getIabHelper().handleActivityResult(requestCode, resultCode,
					data);
				// Rebuilds the menu so a finished purchase removes the upgrade entry.
				supportInvalidateOptionsMenu();
				break;

			case RQCODE_REFRESH:
				// Backups may have been restored, so the list is scanned again.
				new FillTask().execute();
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void loadInterstitalAd() {

			// Each call makes a new interstitial and request; the listener makes onReceiveAd run
			// when it loads.
			if (!ApplicationInstance.isPremium()) {
				// Create the interstitial.
				interstitial = new InterstitialAd(this, ADMOB_INTERSTITIALS_ID);
		
				// Create ad request.
				AdRequest adRequest = new AdRequest();
		
				// Begin loading your interstitial.
				interstitial.loadAd(adRequest);
				
				interstitial.setAdListener(this);
			}
	}
	
	private void hideInterstitalAd() {
		if (interstitial != null) {
			// Called as each task ends, stopping a load that has not finished yet.
			interstitial.stopLoading();
		}
	}

	private void log(String message) {
		SLog.d(message);
	}

	@Override
	public void onReceiveAd(Ad ad) {
		// An ad that loads before the purchase check arrives is never shown, since onIAPChecked
		// does not show it later.
		if (ad == interstitial && mIPAChecked && !ApplicationInstance.isPremium()) {
			interstitial.show();
		}

	}

	@Override
	public void showMoreApps(View v) {
		SaisAdsManager.showMoreApps(this, "GlobalTagFixer");
	}
	
	@Override
	public void loadAds() {
		SaisAdsManager.exec(this, ApplicationInstance.isPremium());
	}

	@Override
	public void onIAPChecked() {
		// Records the check, reloads ads with the now known status, rebuilds the menu and stops a
		// pending interstitial for premium users.
		mIPAChecked = true;
		SaisAdsManager.exec(this, ApplicationInstance.isPremium());
		supportInvalidateOptionsMenu();			
		if (ApplicationInstance.isPremium() && interstitial != null){
			  interstitial.stopLoading();
		}		
	}

	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}

	@Override
	public void onPresentScreen(Ad arg0) {
	}
	
    /**
     * Registered in onCreate; onReceive runs on the main thread and passes straight to
     * onIAPChecked.
     */
    private BroadcastReceiver mIAPCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIAPChecked();
		}
    	
    };
}

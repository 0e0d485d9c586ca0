/*
 * Plays the device's part around MainActivity in Robolectric tests. It provides media-store audio
 * rows listing every .mp3 under sRoot, MediaPlayer durations read from those files, statfs figures
 * copied from the host disk, and an executor that runs async tasks inline. start() installs all of
 * these, then builds the activity and drains the main looper. The static sRoot is shared by the
 * provider and the duration lookup, so one root is served at a time.
 */
package org.norlara.globaltagfixer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, which a device would do: the media store's audio rows for the .mp3 files under a
 * folder, the player's playing lengths read from the files, and the card's free space.
 */
public class Host {
	static File sRoot;

	/**
	 * Answers every audio query the same way, whatever the projection, selection or sort.
	 */
	public static class MediaRows extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Audio.AudioColumns.DATA });
			// Lists the folder afresh on each query, so files written after start() appear.
			for (File f : mp3s(sRoot, new ArrayList<File>())) {
				c.addRow(new Object[] { f.getPath() });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Children are sorted so paths come in a fixed order; e.g. Music/plain.mp3 comes before
	 * Music/song.mp3, which fixes the list positions the tests use.
	 */
	static List<File> mp3s(File dir, List<File> out) {
		File[] children = dir.listFiles();
		// listFiles gives null for a missing or unreadable folder, which then adds nothing.
		if (children == null) {
			return out;
		}
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				mp3s(children[i], out);
			}
			else if (children[i].getName().endsWith(".mp3")) {
				out.add(children[i]);
			}
		}
		return out;
	}

	/** Serves the files under root, then starts MainActivity and lets its scan finish. */
	static MainActivity start(File root) {
		sRoot = root;
		Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// The player is given a file path, so its DataSource is matched against each
				// served file; any other source gets a zero duration.
				for (File f : mp3s(sRoot, new ArrayList<File>())) {
					if (DataSource.toDataSource(f.getPath()).equals(source)) {
						return new ShadowMediaPlayer.MediaInfo(playingLength(f), 0);
					}
				}
				return new ShadowMediaPlayer.MediaInfo(0, 0);
			}
		});
		// As on a device, a call in the wrong state throws IllegalStateException.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
		File card = Environment.getExternalStorageDirectory();
		// registerStats takes ints, so block counts above Integer.MAX_VALUE are capped. The free
		// and available counts are both the host disk's usable space.
		int blocks = (int) Math.min(Integer.MAX_VALUE, card.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
		int free = (int) Math.min(Integer.MAX_VALUE, card.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(card, blocks, free, free);
		// Tasks run as soon as they are started; their results reach the main thread in idle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// setup() takes the activity through create, start and resume; idle() then runs what they
		// posted, including the billing helper's callbacks.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	static int playingLength(File f) {
		try {
			// A file mp3agic cannot read reports 0 ms.
			return (int) new Mp3File(f).getLengthInMilliseconds();
		}
		catch (Exception e) {
			return 0;
		}
	}

	static void idle() {
		// Runs every message queued on the main looper, which otherwise stays paused.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

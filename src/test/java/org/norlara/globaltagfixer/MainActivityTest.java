/*
 * Drives MainActivity end to end under Robolectric in the zh-rTW locale. setUp writes two small
 * MP3s with ID3v1 tags, one in Big5 and one in plain ASCII. Each test adds its own files, starts
 * the activity through Host, then clicks widgets and menu items and checks list rows, dialogs,
 * toasts and files on disk. The helpers drain the main looper after each action, so assertions see
 * async work already finished. Only the Big5 file is ever a conversion target of the two.
 */
package org.norlara.globaltagfixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rTW")
public class MainActivityTest {
	private File mCard;
	private File mSong;
	private File mPlain;

	/** An MP3 of 20 frames, with an ID3v2.3 title of these bytes (encoding byte 0) and an ID3v1 tag, where given. */
	static File mp3(File file, byte[] v2Title, String v1Charset, String... v1Fields) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (v2Title != null) {
			// The tag size 11 + n counts the 10-byte frame header, the encoding byte and the n
			// title bytes; the frame size n + 1 counts the last two. Each sits in one byte of a
			// syncsafe size, so n can be at most 116. E.g. 標題 in Big5 is 4 bytes, giving 15 and 5.
			out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (11 + v2Title.length), 'T', 'I', 'T', '2', 0, 0,
					0, (byte) (v2Title.length + 1), 0, 0, 0 });
			out.write(v2Title);
		}
		// Twenty identical 417-byte frames with only the first three bytes set, so the audio is
		// always 8340 bytes.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		for (int i = 0; i < 20; i++) {
			out.write(frame);
		}
		if (v1Charset != null) {
			byte[] tag = new byte[128];
			System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
			// Title, artist and album start at offsets 3, 33 and 63 in zero-filled 30-byte slots;
			// each encoded field must fit in 30 bytes, e.g. 測試 in Big5 takes 4.
			for (int i = 0; i < v1Fields.length; i++) {
				byte[] field = v1Fields[i].getBytes(v1Charset);
				System.arraycopy(field, 0, tag, 3 + 30 * i, field.length);
			}
			out.write(tag);
		}
		file.getParentFile().mkdirs();
		FileOutputStream f = new FileOutputStream(file);
		f.write(out.toByteArray());
		f.close();
		return file;
	}

	@Before
	public void setUp() throws IOException {
		mCard = Environment.getExternalStorageDirectory();
		mSong = mp3(new File(mCard, "Music/song.mp3"), null, "Big5", "測試", "歌手", "專輯");
		mPlain = mp3(new File(mCard, "Music/plain.mp3"), null, "US-ASCII", "Plain", "Band", "Record");
	}

	/**
	 * Joins line1L, line1R, line2L and line3L with " | ", e.g. "測試 | v1 | 歌手 / 專輯 |
	 * …/Music/song.mp3". The view comes from the adapter, so rows the ListView has not laid out
	 * can be read too.
	 */
	static String row(MainActivity a, int position) {
		ListView list = a.getListView();
		View v = list.getAdapter().getView(position, null, list);
		int[] ids = { R.id.line1L, R.id.line1R, R.id.line2L, R.id.line3L };
		String ret = "";
		for (int id : ids) {
			ret += ((TextView) v.findViewById(id)).getText() + (id == R.id.line3L ? "" : " | ");
		}
		return ret;
	}

	private static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any text containing the string, ignoring case, so only exact
		// matches are clicked below.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(text)) {
				v.performClick();
			}
		}
		Host.idle();
	}

	private static void yes() {
		// Acts on the newest dialog only, so dialogs must be confirmed in the order they appear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void convert(MainActivity a) {
		// Convert asks for two confirmations; each yes() drains the looper so the second dialog
		// exists before it is confirmed.
		click(a, "Convert");
		yes();
		yes();
	}

	private static RoboMenu menu(MainActivity a) {
		// A fresh menu on each call, so its items follow the current premium state.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private static void select(MainActivity a, int id) {
		menu(a);
		shadowOf(a).clickMenuItem(id);
		Host.idle();
	}

	private static ApplicationInstance app() {
		return (ApplicationInstance) RuntimeEnvironment.getApplication();
	}

	private static boolean loggedPurchaseError() {
		// Finds a line starting "Error purchasing" under tag sais, which the tests expect once
		// this project's IabHelper fails a purchase.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sais")) {
			if (item.msg.startsWith("Error purchasing")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void scanListsLegacyTaggedFilesAndTheirSize() throws Exception {
		// A v2-only file; its row shows null / null because its tag has no artist or album.
		File v2 = mp3(new File(mCard, "Music/v2.mp3"), "標題".getBytes("Big5"), null);
		MainActivity a = Host.start(mCard);
		// plain.mp3 is all ASCII and is not listed; song.mp3 sorts before v2.mp3, so it is row 0.
		assertEquals(2, a.getListView().getAdapter().getCount());
		assertEquals("測試 | v1 | 歌手 / 專輯 | " + mSong.getPath(), row(a, 0));
		assertEquals("標題 | v2 | null / null | " + v2.getPath(), row(a, 1));
		String space = ((TextView) a.findViewById(R.id.space_info)).getText().toString();
		// The total covers only the two listed files, not plain.mp3.
		assertTrue(space, space.startsWith("Listed files: " + MainActivity.humanReadableByteCount(
			mSong.length() + v2.length(), false) + "\nFree space: "));
	}

	@Test
	public void encodingsListLegacyPagesFirstAndAChangeRereadsTheTags() throws Exception {
		MainActivity a = Host.start(mCard);
		Spinner encoding = (Spinner) a.findViewById(R.id.encoding);
		// This fixed order of legacy code pages heads the list, and the loop also checks that no
		// UTF encoding is offered.
		String[] top = { "Shift_JIS", "Big5", "UAO", "GBK", "TIS-620", "windows-1251", "EUC-KR" };
		ArrayList<String> all = new ArrayList<String>();
		for (int i = 0; i < encoding.getCount(); i++) {
			all.add((String) encoding.getItemAtPosition(i));
			assertFalse(all.get(i).contains("UTF"));
		}
		assertEquals(Arrays.asList(top), all.subList(0, 7));
		assertEquals(all.size(), new java.util.HashSet<String>(all).size());
		assertEquals("Big5", encoding.getSelectedItem());

		// Position 3 is GBK, so row 0 is decoded again from the same Big5 bytes, and the expected
		// text is those bytes read as GBK.
		encoding.setSelection(3);
		assertTrue(row(a, 0).startsWith(new String("測試".getBytes("Big5"), "GBK") + " | v1 | "));
	}

	@Test
	public void aTapFlipsOneTickAndAllTicksEvery() throws Exception {
		// Music/second.mp3 sorts before Music/song.mp3, so it is row 0; the tap leaves 1 of 2
		// files ticked.
		mp3(new File(mCard, "Music/second.mp3"), null, "Big5", "第二", "歌手", "專輯");
		MainActivity a = Host.start(mCard);
		ListView list = a.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
		click(a, "Convert");
		assertEquals("Convert the tags of 1 files from Big5 to Unicode?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		CheckBox all = (CheckBox) a.findViewById(R.id.allcheck);
		// Unticking first makes setChecked(true) a real change; a CompoundButton calls its
		// listener only when the state changes.
		all.setChecked(false);
		all.setChecked(true);
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check)).isChecked());
		click(a, "Convert");
		assertEquals("Convert the tags of 2 files from Big5 to Unicode?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void convertRewritesTickedFilesAsUnicode() throws Exception {
		File gone = mp3(new File(mCard, "Music/tune.mp3"), null, "Big5", "曲");
		MainActivity a = Host.start(mCard);
		((ToggleButton) a.findViewById(R.id.safe_mode)).setChecked(false);
		ListView list = a.getListView();
		// Row 1 is tune.mp3; unticked, it is left out of the conversion and is then deleted.
		list.performItemClick(list.getChildAt(1), 1, 1);
		gone.delete();
		convert(a);
		// The unticked file stays listed, though it can no longer be read.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		// Safe mode is off, so nothing is copied and the backup folder is not created.
		assertFalse(new File(ApplicationInstance.BACKUP_ROOT).exists());
		MusicMetadataSet meta = new MyID3().read(mSong);
		// The ID3v1 tag is gone and the texts sit in Unicode ID3v2 frames, so nothing reads as
		// ANSI.
		assertNull(meta.id3v1Raw);
		assertEquals("測試", meta.id3v2Raw.getSongTitle());
		assertEquals("歌手", meta.id3v2Raw.getArtist());
		assertFalse(meta.getSimplified().isANSIData());
	}

	@Test
	public void safeModeIsSavedAndBacksUpEachOriginal() throws Exception {
		MainActivity a = Host.start(mCard);
		ToggleButton safeMode = (ToggleButton) a.findViewById(R.id.safe_mode);
		assertTrue(safeMode.isChecked());
		assertEquals(View.VISIBLE, a.findViewById(R.id.space_info).getVisibility());
		byte[] original = Files.readAllBytes(mSong.toPath());
		convert(a);
		// The backup is a byte-for-byte copy at BACKUP_ROOT plus the file's absolute path.
		assertArrayEquals(original, Files.readAllBytes(new File(ApplicationInstance.BACKUP_ROOT + mSong.getPath()).toPath()));
		assertFalse(new MyID3().read(mSong).getSimplified().isANSIData());

		safeMode.setChecked(false);
		// The toggle is stored under safe_mode at once, and turning it off hides the space
		// summary.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("safe_mode", true));
		assertEquals(View.GONE, a.findViewById(R.id.space_info).getVisibility());
	}

	@Test
	public void aFileThatDoesNotPlayIsLeftAsItWas() throws Exception {
		// Registers a zero duration for the path of song.mp3's temporary converted copy, the case
		// in which the test expects song.mp3 to stay as it was.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mSong.getPath() + "_myid3_convert_temp.mp3"),
			new ShadowMediaPlayer.MediaInfo(0, 0));
		// tune.mp3 sorts after song.mp3, so it shows the conversion goes on past the failed file.
		File next = mp3(new File(mCard, "Music/tune.mp3"), null, "Big5", "曲");
		MainActivity a = Host.start(mCard);
		byte[] original = Files.readAllBytes(mSong.toPath());
		convert(a);
		assertArrayEquals(original, Files.readAllBytes(mSong.toPath()));
		assertFalse(new File(ApplicationInstance.BACKUP_ROOT + mSong.getPath()).exists());
		// The next file still plays and is converted.
		assertTrue(new File(ApplicationInstance.BACKUP_ROOT + next.getPath()).exists());
		assertEquals(1, a.getListView().getAdapter().getCount());
	}

	@Test
	public void deleteBackupsRemovesTheBackupFolder() throws Exception {
		// BACKUP_ROOT is already set because Robolectric creates the application, running its
		// onCreate, before each test.
		mp3(new File(ApplicationInstance.BACKUP_ROOT + mSong.getPath()), null, "Big5", "舊");
		MainActivity a = Host.start(mCard);
		select(a, R.id.menu_delete_backup);
		yes();
		assertFalse(new File(ApplicationInstance.BACKUP_ROOT).exists());
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restorePutsABackupBackAndTheListIsScannedAgain() throws Exception {
		MainActivity a = Host.start(mCard);
		convert(a);
		// Restore needs premium, and no purchase can succeed against this project's IabHelper, so
		// premium is granted directly.
		app().authPremium();
		select(a, R.id.menu_restore_backup);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(BackupManageActivity.class.getName(), started.getComponent().getClassName());

		BackupManageActivity backups = Robolectric.buildActivity(BackupManageActivity.class, started).setup().get();
		ListView list = backups.getListView();
		assertEquals(mSong.getPath(), list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		yes();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		// The Big5 ID3v1 tag is back, so the tags read as ANSI again.
		assertTrue(new MyID3().read(mSong).getSimplified().isANSIData());

		// Ending the restore screen with RESULT_OK makes MainActivity scan again, and song.mp3 is
		// listed anew.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		Host.idle();
		assertEquals("測試 | v1 | 歌手 / 專輯 | " + mSong.getPath(), row(a, 0));
	}

	@Test
	public void restoreWithoutPremiumLeadsToThePurchase() {
		MainActivity a = Host.start(mCard);
		select(a, R.id.menu_restore_backup);
		// Without premium no backup screen starts; a purchase is tried instead and fails.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(loggedPurchaseError());
	}

	@Test
	public void upgradeEndsUnpaidAndKeepsItsItem() {
		MainActivity a = Host.start(mCard);
		select(a, R.id.menu_upgrade);
		assertTrue(loggedPurchaseError());
		assertFalse(ApplicationInstance.isPremium());
		// The upgrade item stays because the failed purchase left isPremium false.
		assertTrue(menu(a).findItem(R.id.menu_upgrade) != null);
	}

	@Test
	public void moreAppsOpensTheStoreListing() {
		MainActivity a = Host.start(mCard);
		click(a, "More apps");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market", intent.getData().getScheme());
	}

	@Test
	public void thePurchaseCheckIsBroadcastAndAPremiumMenuHasNoUpgrade() {
		MainActivity a = Host.start(mCard);
		// The first broadcast is the checkiap one that ApplicationInstance sends after the billing
		// setup and inventory callbacks.
		assertEquals("tw.sais.tagfixer.checkiap", shadowOf(app()).getBroadcastIntents().get(0).getAction());
		app().authPremium();
		assertNull(menu(a).findItem(R.id.menu_upgrade));
	}

	@Test
	public void scanSkipsBackupsAndUnchangedFilesAndRecordsNoTargets() throws Exception {
		// This backup lies under the card, so the media rows include it and the scan has to pass
		// over it.
		mp3(new File(ApplicationInstance.BACKUP_ROOT + "/old/song.mp3"), null, "Big5", "舊");
		File broken = new File(mCard, "Music/broken.mp3");
		Files.write(broken.toPath(), "not an mp3".getBytes());
		ScannedDatabaseHelper db = new ScannedDatabaseHelper(app());
		// Recording song.mp3 with its current time makes it count as unchanged.
		db.setScanned(mSong);
		MainActivity a = Host.start(mCard);
		// Nothing is listed: song.mp3 is unchanged, plain.mp3 is no target, the broken file is
		// unreadable and the backup is skipped.
		assertEquals(0, a.getListView().getAdapter().getCount());
		assertFalse(db.isChanged(mPlain));
		// The unreadable file is not recorded, so isChanged stays true and it is tried again on
		// each scan.
		assertTrue(db.isChanged(broken));

		// Moving the time back 10 s makes isChanged true, so the scan that an activity result
		// starts lists song.mp3 again.
		mSong.setLastModified(mSong.lastModified() - 10000);
		shadowOf(a).callOnActivityResult(0, Activity.RESULT_OK, null);
		Host.idle();
		assertEquals(1, a.getListView().getAdapter().getCount());
	}
}

/*
 * Shows every file under the backup folder by its original path and, on a confirmed tap, moves
 * that file back where it came from. onCreate walks BACKUP_ROOT recursively to fill the list. The
 * click handler rebuilds the backup path as BACKUP_ROOT plus the listed path, so both depend on
 * the backup tree mirroring the originals' absolute paths.
 */
package org.norlara.globaltagfixer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.util.ArrayList;

import tw.sais.common.SLog;

/**
 * Lists the backups by their original paths. A tap moves that backup back over its original.
 */
public class BackupManageActivity extends SherlockListActivity {
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		ArrayList<String> paths = new ArrayList<String>();
		addBackups(new File(ApplicationInstance.BACKUP_ROOT), paths);
		mAdapter = new ArrayAdapter<String>(this, R.layout.listitem_simplerow, paths);
		setListAdapter(mAdapter);
	}

	/** A backup's original path is its own path less BACKUP_ROOT. */
	private static void addBackups(File fileOrDirectory, ArrayList<String> paths) {
		// A missing backup folder is neither a directory nor a file, so the list then starts
		// empty.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				addBackups(child, paths);
			}
		}
		else if (fileOrDirectory.isFile()) {
			// E.g. with BACKUP_ROOT /sdcard/TagFixerBackup, the file
			// /sdcard/TagFixerBackup/sdcard/Music/a.mp3 is listed as /sdcard/Music/a.mp3.
			paths.add(fileOrDirectory.getPath().substring(ApplicationInstance.BACKUP_ROOT.length()));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		final String path = mAdapter.getItem(position);
		new AlertDialog.Builder(this).setTitle(R.string.restore_backup).setMessage(path)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File original = new File(path);
					// renameTo creates no folders, so the original's parent is made first in case
					// it was removed.
					original.getParentFile().mkdirs();
					// The current file is removed so the rename does not rest on how the platform
					// treats an existing target.
					original.delete();
					if (!new File(ApplicationInstance.BACKUP_ROOT + path).renameTo(original)) {
						SLog.w("Can't restore " + path);
						return;
					}
					// Only a successful move drops the row; on failure it stays listed.
					mAdapter.remove(path);
					Toast.makeText(BackupManageActivity.this, R.string.done, Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton(android.R.string.no, null).show();
	}
}

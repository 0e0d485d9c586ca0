/*
 * Starts MainActivity over the music folder named by a system property, or the working directory
 * by default. It can select a code page by its exact name in the encoding spinner, then prints the
 * chosen encoding, each listed row in MainActivityTest's format, and the space summary. A codepage
 * the spinner lacks leaves the default selected, without any error.
 */
package org.norlara.globaltagfixer;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -q test -Dtest=Start -Dmusic=FOLDER [-Dcodepage=Big5]. Robolectric hosts the app;
 * Host serves the folder's MP3s as a device would. The list that the scan leaves is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MainActivity a = Host.start(new File(System.getProperty("music", ".")).getAbsoluteFile());
		Spinner encoding = (Spinner) a.findViewById(R.id.encoding);
		String chosen = System.getProperty("codepage");
		if (chosen != null) {
			// As a user would pick it; the selection re-reads the tags.
			for (int i = 0; i < encoding.getCount(); i++) {
				// The match is exact, so e.g. big5 selects nothing.
				if (chosen.equals(encoding.getItemAtPosition(i))) {
					encoding.setSelection(i);
				}
			}
		}
		System.out.println("Encoding: " + encoding.getSelectedItem());
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println(MainActivityTest.row(a, i));
		}
		System.out.println(((TextView) a.findViewById(R.id.space_info)).getText());
	}
}

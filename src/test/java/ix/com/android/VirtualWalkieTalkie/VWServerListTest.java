/*
 * Tests the server list screen by driving it the way a user does: an options screen launches it
 * for a result, servers are added through the options menu and its dialog, and a tapped row is
 * passed back to the options screen. The helper opens the activity with the launching intent, so
 * the default port extra reaches both the dialog and the stored rows. Reopening the list checks
 * that added servers outlast one activity instance.
 */
package ix.com.android.VirtualWalkieTalkie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VWServerListTest {

	/**
	 * Each call builds a new activity through create, start and resume, so state seen afterwards
	 * must have been persisted.
	 */
	private static VWServerList open(Intent intent) {
		return Robolectric.buildActivity(VWServerList.class, intent).setup().get();
	}

	private static ListAdapter rows(VWServerList list) {
		return ((ListView) list.findViewById(R.id.ListView91)).getAdapter();
	}

	// through the menu item and its dialog, as a user adds one
	private static void addServer(VWServerList list, int defaultPort, String host, String port) {
		// A fresh menu filled by the activity itself; the test expects the add entry to be its
		// first item.
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		MenuItem add = menu.getItem(0);
		assertEquals("Add server", add.getTitle());
		list.onOptionsItemSelected(add);
		// The add dialog is found as the most recent alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText portText = (EditText) dialog.findViewById(R.id.EditText02);
		// The port field comes prefilled with the default port taken from the intent.
		assertEquals(String.valueOf(defaultPort), portText.getText().toString());
		((EditText) dialog.findViewById(R.id.EditText01)).setText(host);
		portText.setText(port);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper, so the list is updated before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void serverPickedFromTheListLandsInTheOptions() {
		VWOptionsDialog options = Robolectric.buildActivity(VWOptionsDialog.class, new Intent()).setup().get();
		options.findViewById(R.id.Button05).performClick();
		Intent started = shadowOf(options).getNextStartedActivityForResult().intent;
		assertEquals(VWServerList.class.getName(), started.getComponent().getClassName());
		// Falls back to -1 if the extra is missing, which would make the later port assertions
		// fail.
		int defaultPort = started.getIntExtra("mDefaultPort", -1);

		VWServerList list = open(started);
		addServer(list, defaultPort, "alpha.example", "7000");
		addServer(list, defaultPort, "beta.example", "no port");
		// A second instance must show both servers, so they were stored, not just kept in the
		// first activity.
		list = open(started);
		assertEquals(2, rows(list).getCount());
		assertEquals("alpha.example:7000", rows(list).getItem(0));
		// "no port" is not a number, so the row takes the default port instead.
		assertEquals("beta.example:" + defaultPort, rows(list).getItem(1));

		((ListView) list.findViewById(R.id.ListView91)).performItemClick(null, 1, 1);
		// Hands the list's result back to the options screen as if the list had finished.
		shadowOf(options).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("beta.example", ((EditText) options.findViewById(R.id.EditText01)).getText().toString());
		assertEquals(String.valueOf(defaultPort), ((EditText) options.findViewById(R.id.EditText02)).getText().toString());
	}

	@Test
	public void emptyHostIsNotAdded() {
		VWServerList list = open(new Intent().putExtra("mDefaultPort", 8575));
		// A host of only a space is treated as empty and adds no row.
		addServer(list, 8575, " ", "7000");
		assertEquals(0, rows(list).getCount());
	}
}

package com.milanor.tc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynerex.zbarAs.BarcodeScanner;
import com.milanor.ledcolorpicker.ColorPickerActivity;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** The concert screens and the seat and stick binds, against the backend replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ConcertFlowTest {
	/**
	 * The fixture directory that holds the zone and QRDB ini files.
	 */
	static final File FILES = new File("stubs/fileserver/tc/appfiles");
	/**
	 * ID is the concert the list row opens. STICK is the stick code scanned at the end of the
	 * keyed-seat test.
	 */
	static final String ID = "mj1161223", STICK = "http://a.vendor.example/?0101160019AA";
	private BackendServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server is built with port 0, and the port it actually uses is read back with getPort
		// and handed to the app on the next two lines.
		server = new BackendServer(0, new File("stubs/server"), new File(FILES, "QRDB_tc_mj116_1223.ini"));
		System.setProperty("tc.server.host", "127.0.0.1");
		System.setProperty("tc.server.port", "" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		// The fixtures are copied under appfiles- names into the app's files directory, where the
		// screens look for them.
		Files.copy(new File(FILES, "zone_tc_mj_116_1223.ini").toPath(), new File(app.getFilesDir(), "appfiles-zone_tc_mj_116_1223_ini").toPath());
		Files.copy(new File(FILES, "QRDB_tc_mj116_1223.ini").toPath(), new File(app.getFilesDir(), "appfiles-QRDB_tc_mj116_1223_ini").toPath());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The scan step must start BarcodeScanner, which the tests then recognise by class name.
		LoginActivity.intent_scan = new Intent(app, BarcodeScanner.class);
		// These statics are written by earlier screens and read by later ones, so each test starts
		// from null and false.
		DataPool.MSG_5_ZCODE = null;
		DataPool.GET_ZC_DATA = DataPool.STATE_BLE_VERIFY = false;
		ConnectActivity_M3_16.mBtLeConn = null;
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, pass or fail, so each test's server is stopped.
		server.stop();
	}

	private Intent next() {
		// Removes the intent from the application's queue, so each call returns the next started
		// activity or null.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String name(Intent i) {
		return i == null ? null : i.getComponent().getClassName();
	}

	private static String dialogText() {
		// Reads the message text of the most recently created dialog.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt)).getText().toString();
	}

	private static void click(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** Runs the main looper and lets the socket task answer until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Allows at most 100 rounds, each of 100 ms of looper time plus a 20 ms real sleep so the
		// socket task's thread can answer. The test fails once the rounds run out.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private Intent awaitStart() throws InterruptedException {
		Intent[] i = new Intent[1];
		// The lambda stores the intent it takes, because next() removes it from the queue and
		// calling it again would lose it.
		await(() -> (i[0] = next()) != null);
		return i[0];
	}

	private ConnectActivity_M3_16 scanned(String code) {
		// Stands in for a camera scan by starting the connect screen with the code in the Qrcode
		// extra.
		return Robolectric.buildActivity(ConnectActivity_M3_16.class, new Intent(app, ConnectActivity_M3_16.class).putExtra("Qrcode", code)).setup().get();
	}

	private static byte[] hex(String s) {
		// Reads two hex digits per byte; for example, "02FF" gives the bytes 2 and -1. A trailing
		// odd character is ignored.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	private <T extends Activity> T open(Class<T> c, Intent i) {
		// Fails unless the intent targets c, then builds that activity from the same intent.
		assertEquals(c.getName(), name(i));
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void concertListPicksTheConcert() {
		ConcertList l = Robolectric.buildActivity(ConcertList.class).setup().get();
		TextView row = (TextView) ((LinearLayout) l.findViewById(R.id.linear_in_tchome_r)).getChildAt(0);
		assertEquals("\n頑童\n \n12/23 台中圓滿劇場\n", row.getText().toString());
		// The click is expected to reset this index to 0 and to publish the concert id both in the
		// extra and in ConcertList.concertid.
		DataPool.STATE_ConcertInfo_concert_idx = 5;
		row.performClick();
		Intent i = next();
		assertEquals(ConcertInfo.class.getName(), name(i));
		assertEquals(ID, i.getStringExtra("concertid"));
		assertEquals(ID, ConcertList.concertid);
		assertEquals(0, DataPool.STATE_ConcertInfo_concert_idx);
		l.onBackPressed();
		assertEquals(SingerList.class.getName(), name(next()));
	}

	@Test
	public void ticketGivesZoneCodeThenStickScan() throws Exception {
		((LinearLayout) Robolectric.buildActivity(ConcertList.class).setup().get().findViewById(R.id.linear_in_tchome_r)).getChildAt(0).performClick();
		ConcertInfo info = open(ConcertInfo.class, next());
		info.findViewById(R.id.concert_info_2option_r).performClick();
		// The right option sets the camera state to 3, the ticket-scan state, before starting the
		// scanner.
		assertEquals(3, DataPool.STATE_CAMERA_FOR_QR);
		assertEquals(BarcodeScanner.class.getName(), name(next()));

		// A code found in the QRDB fixture opens a dialog that spells out its seat. For A04071737
		// that is zone A1, row 5, seat 10, built from the localised strings.
		ConnectActivity_M3_16 c = scanned("A04071737");
		String di = app.getString(R.string.tc_ticket_pt_di);
		assertTrue(dialogText().startsWith("A1區, " + di + "5" + app.getString(R.string.tc_ticket_pt_pai) + ", " + di + "10" + app.getString(R.string.tc_ticket_pt_hau) + "\n"));
		click(R.id.dialog_button_ok);
		// OK sends the backend request. The state turning 1 marks the move to the stick scan; the
		// returned zone-code bytes land in MSG_5_ZCODE, GET_ZC_DATA is set, and the screen
		// finishes after starting the scanner again.
		await(() -> DataPool.STATE_CAMERA_FOR_QR == 1);
		assertArrayEquals(hex("0205100205100205100205100205100205FF"), DataPool.MSG_5_ZCODE);
		assertTrue(DataPool.GET_ZC_DATA);
		assertEquals(BarcodeScanner.class.getName(), name(next()));
		assertTrue(c.isFinishing());

		// Puts the state back to 3 to try more ticket codes. An unknown code shows the not-found
		// dialog, and cancelling a known code returns to ConcertInfo with the concert id.
		DataPool.STATE_CAMERA_FOR_QR = 3;
		scanned("A99999999");
		assertEquals(app.getString(R.string.tc_ticket_qrcode_not_found), dialogText());
		scanned("A04071740");
		click(R.id.dialog_button_cancel);
		Intent back = next();
		assertEquals(ConcertInfo.class.getName(), name(back));
		assertEquals(ID, back.getStringExtra("concertid"));
	}

	@Test
	public void keyedSeatAndStickLeadToUserGuide() throws Exception {
		ConcertInfo info = Robolectric.buildActivity(ConcertInfo.class, new Intent(app, ConcertInfo.class).putExtra("concertid", ID)).setup().get();
		info.findViewById(R.id.concert_info_2option_l).performClick();
		Intent keyin = next();
		// False marks the seat as keyed in rather than taken from a ticket scan.
		assertFalse(LoginActivity.IS_TICKET_NUM_FROM_QR);
		// a seat picked in zone 1's list is not taken into zone 6, whose own list shows A1
		ConcertKeyin zone6 = open(ConcertKeyin.class, keyin);
		((Spinner) zone6.findViewById(R.id.spinner_zone)).setSelection(1);
		// Idling after each selection lets the spinner listeners refill the dependent lists before
		// the next selection.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) zone6.findViewById(R.id.spinner_num)).setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) zone6.findViewById(R.id.spinner_zone)).setSelection(6);
		shadowOf(Looper.getMainLooper()).idle();
		zone6.findViewById(R.id.btn_seat_ok).performClick();
		click(R.id.dialog_button_ok);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The seat comes from zone 6's own list, not from index 20 of zone 1's list.
		assertEquals("004023135", DataPool.STATE_ConnectActivity_M3_16_seatnumFromKeyin);
		assertEquals(BarcodeScanner.class.getName(), name(next()));

		// zone, row, seat -> nine digits; zone 0 has no rows, zones 6 and 7 take their own seat lists
		int[][] picks = { { 0, 3, 3 }, { 6, 4, 0 }, { 7, 4, 0 }, { 2, 0, 0 }, { 1, 4, 9 } };
		// Each pick is indexes for zone, row and seat. The seat index goes to both spinner_num and
		// spinner_num_x, since zones 6 and 7 use the second one.
		String[] seat9 = { "001001001", "004023135", "005038185", "003001001", "002005010" };
		for (int k = 0; k < picks.length; k++) {
			ConcertKeyin ck = open(ConcertKeyin.class, keyin);
			((Spinner) ck.findViewById(R.id.spinner_zone)).setSelection(picks[k][0]);
			shadowOf(Looper.getMainLooper()).idle();
			((Spinner) ck.findViewById(R.id.spinner_line)).setSelection(picks[k][1]);
			((Spinner) ck.findViewById(R.id.spinner_num)).setSelection(picks[k][2]);
			((Spinner) ck.findViewById(R.id.spinner_num_x)).setSelection(picks[k][2]);
			shadowOf(Looper.getMainLooper()).idle();
			ck.findViewById(R.id.btn_seat_ok).performClick();
			// The real sleep gives that thread time to finish before the dialog is answered.
			Thread.sleep(500); // the list check runs on its own thread
			click(R.id.dialog_button_ok);
			if (k == 3) { // not in the QRDB: confirm once more
				assertTrue(dialogText().startsWith(app.getString(R.string.tc_concert_seat_confirm)));
				click(R.id.dialog_button_ok);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(seat9[k], DataPool.STATE_ConnectActivity_M3_16_seatnumFromKeyin);
			assertEquals(1, DataPool.STATE_CAMERA_FOR_QR);
			assertEquals(BarcodeScanner.class.getName(), name(next()));
		}

		// With a seat keyed in and the state at 1, the stick scan leads to UserGuideInfo. The zone
		// codes come from the backend, and mBtLeConn takes the name and address the backend
		// returned for this stick.
		scanned(STICK);
		assertEquals(UserGuideInfo.class.getName(), name(awaitStart()));
		assertArrayEquals(hex("0205100205100205100205100205100205FF"), DataPool.MSG_5_ZCODE);
		assertEquals("set_zc", ConnectActivity_M3_16.mBtLeConn.getName());
		assertEquals("88:4A:EA:35:FC:1C", ConnectActivity_M3_16.mBtLeConn.getAddress());
	}

	@Test
	public void stickAddVerifiesOrReportsUnknown() throws Exception {
		// State 0 is the add-a-stick path. A known stick goes to ColorPickerActivity with the
		// verify flag, MAC and name set, and no zone code is fetched.
		DataPool.STATE_CAMERA_FOR_QR = 0;
		scanned("http://a.vendor.example/?0101160020AB");
		assertEquals(ColorPickerActivity.class.getName(), name(awaitStart()));
		assertTrue(DataPool.STATE_BLE_VERIFY);
		assertEquals("88:4A:EA:35:FC:41", DataPool.BLE_VERIFY_MAC);
		assertEquals("Cynerex_884AEA35FC41", DataPool.BLE_VERIFY_NAME);
		assertNull(DataPool.MSG_5_ZCODE);

		// A code the backend does not know returns to ConcertInfo with the stick error text in the
		// msg extra.
		scanned("0000000000ZZ");
		Intent i = awaitStart();
		assertEquals(ConcertInfo.class.getName(), name(i));
		assertEquals(app.getString(R.string.tc_concert_stick_qr_error), i.getStringExtra("msg"));
	}

	@Test
	public void concertInfoTitleComingSoonAndCompletion() {
		ConcertInfo info = Robolectric.buildActivity(ConcertInfo.class, new Intent(app, ConcertInfo.class).putExtra("concertid", ID)).setup().get();
		assertEquals("\n頑童\n \n12/23 台中圓滿劇場\n", ((TextView) info.findViewById(R.id.tc_head_text)).getText().toString());
		info.onBackPressed();
		assertEquals(SingerList.class.getName(), name(next()));

		// A concert id with no data makes both options show a "coming soon." toast and start
		// nothing.
		ConcertInfo none = Robolectric.buildActivity(ConcertInfo.class, new Intent(app, ConcertInfo.class).putExtra("concertid", "none")).setup().get();
		none.findViewById(R.id.concert_info_2option_l).performClick();
		none.findViewById(R.id.concert_info_2option_r).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("coming soon.", ShadowToast.getTextOfLatestToast());
		assertNull(next());

		// With Show_Complete set, the completion dialog appears at setup, and pause then resume
		// keeps the same dialog instead of opening a second one.
		ConcertInfo.Show_Complete = true;
		org.robolectric.android.controller.ActivityController<ConcertInfo> done = Robolectric.buildActivity(ConcertInfo.class).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.cpicker_bind_ok), dialogText());
		done.pause().resume();
		assertSame(d, ShadowDialog.getLatestDialog());
	}

	@Test
	public void userGuideEndsInSeatBindOrGoesBack() {
		UserGuideInfo g = Robolectric.buildActivity(UserGuideInfo.class).setup().get();
		TextView step = g.findViewById(R.id.login_3_keyintxt_step);
		assertEquals(app.getString(R.string.tc_string_step_1), step.getText().toString());
		// Each OK moves the step text from 1 to 2 to 3. The third step starts ColorPickerActivity
		// with GET_ZC_DATA set and IS_BIND_INFO_ONLY_IN_COLORWHEEL at 1.
		g.findViewById(R.id.btn_seat_ok).performClick();
		assertEquals(app.getString(R.string.tc_string_step_2), step.getText().toString());
		assertNull(next());
		g.findViewById(R.id.btn_seat_ok).performClick();
		assertEquals(app.getString(R.string.tc_string_step_3), step.getText().toString());
		assertEquals(ColorPickerActivity.class.getName(), name(next()));
		assertTrue(DataPool.GET_ZC_DATA);
		assertEquals(1, LoginActivity.IS_BIND_INFO_ONLY_IN_COLORWHEEL);

		LoginActivity.DEF_PAGE = 0;
		// Back from the guide clears GET_ZC_DATA, sets DEF_PAGE to 1 and returns to LoginActivity.
		Robolectric.buildActivity(UserGuideInfo.class).setup().get().onBackPressed();
		assertFalse(DataPool.GET_ZC_DATA);
		assertEquals(1, LoginActivity.DEF_PAGE);
		assertEquals(LoginActivity.class.getName(), name(next()));
	}
}

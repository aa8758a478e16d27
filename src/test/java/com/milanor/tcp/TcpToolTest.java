/*
 * Tests tcpTool's wire format against a local backend server, a raw socket peer and hand-built
 * replies. A frame is a 4-byte length counting everything after itself, a 2-byte message id, the
 * four bytes REGA, and a body. frame, reply, le and cat build these arrays. Results land both in
 * the tool's pool and in static DataPool fields such as MSG_5_ZCODE, so each check reads the value
 * left by the flush or decode just before it. The server address comes from the tc.server.host and
 * tc.server.port properties.
 */
package com.milanor.tcp;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.BackendServer;

/** tcpTool's frames, its replies and its queue. */
@RunWith(RobolectricTestRunner.class)
public class TcpToolTest {
	/** A frame as tcpTool reads one: little-endian length and id, "REGA", the body. */
	static byte[] frame(int id, int length, String head, byte[] body) {
		// The length is passed apart from the body so that frames with a wrong length can be
		// built. The 10 extra bytes are 4 for the length, 2 for the id and 4 for a four-character
		// head.
		return ByteBuffer.allocate(10 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putShort((short) id)
				.put(head.getBytes()).put(body).array();
	}

	static byte[] reply(int id, byte[] body) {
		// Gives the correct length: 6 plus the body. A 6-byte body gives 12, which is the 16-byte
		// total minus the length field.
		return frame(id, 6 + body.length, "REGA", body);
	}

	static byte[] le(int... v) {
		// Writes each int as four little-endian bytes, so le(2) is 02 00 00 00.
		ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int x : v)
			b.putInt(x);
		return b.array();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void serverAnswersMessages0_10_11() throws Exception {
		// The backend answers from files under stubs/server and from the QRDB ini, on a free port.
		BackendServer s = new BackendServer(0, new File("stubs/server"), new File("stubs/fileserver/tc/appfiles/QRDB_tc_mj116_1223.ini"));
		System.setProperty("tc.server.host", "127.0.0.1");
		System.setProperty("tc.server.port", "" + s.getPort());
		try {
			tcpTool t = new tcpTool(false, null);
			t.setMsgId(DataPool.MSGID_CHECK_STICK_ID);
			t.pool.MSG_0_SN = "0101160021AC";
			// For a known serial, message 0 returns true and stores six MAC bytes in the pool.
			assertTrue(t.flushData());
			assertArrayEquals(new byte[] { (byte) 0x88, 0x4A, (byte) 0xEA, 0x35, (byte) 0xFD, 0x07 }, t.pool.MSG_THIS_STICKMAC);
			t.setMsgId(DataPool.MSGID_CHECK_STICK_ID);
			t.pool.MSG_0_SN = "0000000000ZZ"; // unknown: an all-zero MAC, which does not decode
			assertFalse(t.flushData());

			// A QR query stores an 18-byte code starting 0x03, and a seat query stores one
			// starting 0x05. An unknown seat leaves an empty code.
			t.setMsgId(DataPool.MSGID_QR_GET_ZC);
			t.pool.MSG_A_QRCODE = "A04071739";
			t.flushData();
			assertEquals(0x03, DataPool.MSG_5_ZCODE[0]);
			assertEquals(18, DataPool.MSG_5_ZCODE.length);

			t.setMsgId(DataPool.MSGID_SEAT_GET_ZC);
			t.pool.MSG_B_CONCERT_ID = 1;
			t.pool.MSG_B_SEAT = "005038185";
			t.flushData();
			assertEquals(0x05, DataPool.MSG_5_ZCODE[0]);
			assertEquals((byte) 0xB9, DataPool.MSG_5_ZCODE[2]);

			t.setMsgId(DataPool.MSGID_SEAT_GET_ZC);
			t.pool.MSG_B_SEAT = "009009009";
			t.flushData();
			assertEquals(0, DataPool.MSG_5_ZCODE.length);
		} finally {
			s.stop();
		}
	}

	@Test
	public void queuedMessagesGoOutInOrderOnOneConnection() throws Exception {
		// Listens on loopback on a free port. The peer reads exactly three frames, length first
		// and then that many bytes, and answers each with a type-7 reply of a 2-character string.
		// Its final read returns -1 once the client closes.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		System.setProperty("tc.server.host", "127.0.0.1");
		System.setProperty("tc.server.port", "" + ss.getLocalPort());
		List<byte[]> got = new ArrayList<>();
		Thread peer = new Thread(() -> {
			try (Socket c = ss.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				for (int n = 0; n < 3; n++) {
					byte[] len = new byte[4];
					in.readFully(len);
					byte[] rest = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
					in.readFully(rest);
					got.add(cat(len, rest));
					c.getOutputStream().write(reply(7, cat(le(2), "0A".getBytes())));
				}
				got.add(new byte[] { (byte) in.read() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		peer.start();
		tcpTool t = new tcpTool(false, null);
		t.addMsgIdToList(DataPool.MSGID_SEAT_GET_ZC);
		t.addMsgIdToList(DataPool.MSGID_QR_GET_ZC);
		t.addMsgIdToList(DataPool.MSGID_CHECK_STICK_ID);
		t.pool.MSG_B_CONCERT_ID = 7;
		t.pool.MSG_B_SEAT = "002005010";
		t.pool.MSG_A_QRCODE = "A04071737";
		t.pool.MSG_0_SN = "0101160019AA";
		// Queued ids go out on one connection in the order added: 11, 10, then 0. The seat body is
		// the concert id followed by the seat string zero-padded to 128 bytes. The other bodies
		// are just their padded string.
		assertTrue(t.getTaskAndInit());
		// If the peer hangs, the join times out and the size check below fails.
		peer.join(5000);
		ss.close();

		assertEquals(4, got.size());
		assertArrayEquals(frame(11, 138, "REGA", cat(le(7), Arrays.copyOf("002005010".getBytes(), 128))), got.get(0));
		assertArrayEquals(frame(10, 134, "REGA", Arrays.copyOf("A04071737".getBytes(), 128)), got.get(1));
		assertArrayEquals(frame(0, 134, "REGA", Arrays.copyOf("0101160019AA".getBytes(), 128)), got.get(2));
		assertEquals(-1, got.get(3)[0]); // then the client closed
	}

	@Test
	public void repliesDecodeIntoThePoolOrAreRejected() {
		tcpTool t = new tcpTool(false, null);
		// The six body bytes are stored reversed. The big-endian tool reads length 12 and id 1
		// written in ByteBuffer's default order, and again its last stored byte is the first body
		// byte, 9.
		assertTrue(t.decode(reply(1, new byte[] { 6, 5, 4, 3, 2, 1 })));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, t.pool.MSG_THIS_STICKMAC);
		tcpTool be = new tcpTool(true, null); // a big-endian peer: length and id high byte first
		assertTrue(be.decode(ByteBuffer.allocate(16).putInt(12).putShort((short) 1).put("REGA".getBytes()).put(new byte[] { 9, 5, 4, 3, 2, 1 }).array()));
		assertEquals(9, be.pool.MSG_THIS_STICKMAC[5]);
		assertFalse(t.decode(reply(1, new byte[6])));
		// Type 3 stores a 4-byte int in the static MSG_THIS_DATAIDX. Types 5 and 9 set MSG_4_RE
		// and MSG_6_RE.
		assertTrue(t.decode(reply(3, le(0x01020304))));
		assertEquals(0x01020304, DataPool.MSG_THIS_DATAIDX);
		assertTrue(t.decode(reply(5, le(1))));
		assertEquals(1, t.pool.MSG_4_RE);
		assertTrue(t.decode(reply(9, le(1))));
		assertEquals(1, t.pool.MSG_6_RE);
		// Type 7 is a string length and then hex text. With length 5, "0A1BF" gives the two bytes
		// 0x0A and 0x1B, and the odd last digit is dropped.
		assertTrue(t.decode(reply(7, cat(le(5), "0A1BF".getBytes()))));
		assertArrayEquals(new byte[] { 0x0A, 0x1B }, DataPool.MSG_5_ZCODE);

		byte[] ok = reply(7, cat(le(2), "0C".getBytes()));
		assertFalse(t.decode(Arrays.copyOf(ok, ok.length + 1))); // longer than its length says
		assertFalse(t.decode(frame(7, 12, "REGB", cat(le(2), "0C".getBytes()))));
		assertFalse(t.decode(reply(7, cat(le(3), "0C".getBytes())))); // string past the end
		assertFalse(t.decode(reply(7, cat(le(-1), "0C".getBytes()))));
		assertFalse(t.decode(reply(7, new byte[2]))); // no string length
		assertFalse(t.decode(Arrays.copyOf(ok, 8)));
		assertArrayEquals(new byte[] { 0x0A, 0x1B }, DataPool.MSG_5_ZCODE);
	}
}

/*
 * Builds, sends and parses binary packages for a TCP exchange with a server, keeping outgoing
 * fields and decoded replies in a DataPool. A caller picks a message with setMsgId, fills the
 * matching pool fields and calls flushData. flushData lays out the length, id, tag and fixed-width
 * fields in bufferout, writes them, reads one reply and passes it to decode. decode checks the tag
 * and the declared length, stores the reply fields in the pool and reports the outcome to the
 * ConnectActivity_M3_16 given to the constructor. Ids queued with addMsgIdToList are sent after
 * the current exchange, reusing the open socket where possible, and the socket is closed once the
 * queue is empty.
 */
package com.milanor.tcp;

import android.util.Log;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class tcpTool {
    /**
     * Four-byte tag at offset 6 of every package; flushData copies it into each outgoing package
     * and IsHeader rejects any reply that lacks it.
     */
    private final byte[]   header = {'R','E','G','A'};
    //protocol format: <length><MsgID><header><DATA>
    private final int      StartLen = 0;          // Starting Index
    /**
     * Offsets follow the layout: length at 0..3, message id at 4..5, tag at 6..9, data from 10.
     */
    private final int      StartMsgId = StartLen + 4;
    private final int      StartHeader = StartMsgId + 2;
    private final int      StartData = StartHeader + 4;
    /**
     * Field widths by which destidx advances, whatever the real content length: 128 for strings, 6
     * for MACs, 4 for ints.
     */
    private final int      LenString = 128;
    private final int      LenMac = 6;
    private final int      LenInt = 4;

    private final int MsgIDList[] = {0,1,2,3,4,5,6,7,8,9,10};
    /**
     * Looked up by message id through getDatalen.
     */
    private final int PkgLenList[] = {144,138,400,14,20,272,410,138,138,138,138};
    /**
     * When true, little2big and big2little leave ints unchanged; otherwise they reverse the four
     * bytes, so ints are sent and read low byte first.
     */
    private boolean Is_INPUT_BIGENDIAN;
    // return
    // mainly for ConnectActivity
    public DataPool pool;

    /**
     * destidx is the write cursor into pool.bufferout during flushData. packageLength and
     * packageMsgId are set by IsHeader and read by decode straight after, so decode relies on
     * IsHeader running first.
     */
    private int    destidx,flushMsgId,bytesRead,packageLength,packageMsgId;
    /**
     * Scratch buffers reused for each conversion; ByteBuffer writes big-endian by default, so byte
     * order is settled before the put, through big2little or a manual swap.
     */
    private ByteBuffer bufInt = ByteBuffer.allocate(4);
    private ByteBuffer bufShort = ByteBuffer.allocate(2);
    private byte bytesInt[]= new byte[4];
    private byte bytesShort[]= new byte[2];


    // socket
    private ConnectActivity_M3_16 guest_16;
    private Runnable mutiThread;
    /**
     * The server host and port come from system properties, with built-in fallbacks.
     */
    private String     ip  = System.getProperty("tc.server.host", "203.0.113.10");
    private int         port = Integer.getInteger("tc.server.port", 8889);
    /**
     * Kept across calls so that queued messages can share one connection; flushData opens a new
     * one when it is null or closed.
     */
    private Socket socket = null;
    /**
     * Last status text set by decode, for the caller to show.
     */
    public String toollog;

    /**
     * Message ids waiting to be sent, oldest first; the finally block of flushData takes them one
     * at a time.
     */
    private ArrayList<Integer> msgTask = new ArrayList<>();

    // ctor
    public tcpTool(boolean IsSourceDataBIGENDIAN, ConnectActivity_M3_16 guest) {
        destidx = 0;
        Is_INPUT_BIGENDIAN = IsSourceDataBIGENDIAN;
        pool = new DataPool();
        // May be null, in which case myCallback skips the notification.
        guest_16 = guest;

        // The runnable resolves a fixed host name and logs the resulting address.
        mutiThread = new Runnable() {
            @Override
            public void run() {
                InetAddress IP = null;
                try {
                    IP = InetAddress.getByName("service.example");
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    IP = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    IP = null;
                }

                Log.d("url to ip", "" + IP.getHostAddress());
            }
        };

    }

    /**
     * Call this before filling the pool fields for msgid, because clean resets them. The zeroed
     * bufferout also supplies the zero padding that writeBufById leaves after short fields.
     */
    public void setMsgId(int msgid) {
        flushMsgId = msgid;
        pool.clean(msgid);
        Arrays.fill(pool.bufferout, (byte)0);
    }

    public boolean flushData() throws UnsupportedEncodingException {
        boolean bRet = false;
        // Data always starts after the 10-byte prefix, which is filled in afterwards, once destidx
        // holds the total size.
        destidx = StartData;
        writeBufById(flushMsgId);
        bufInt.clear();
        // The length counts the id, tag and data but not the length field itself: a CHECK_STICK_ID
        // package ends at destidx 138, so 134 is written.
        bufInt.putInt(big2little(destidx-StartMsgId));
        bytesInt = bufInt.array();
        System.arraycopy(bytesInt,0,pool.bufferout,StartLen,StartMsgId);

        //little->big
        bufShort.clear();
        bufShort.putShort((short)flushMsgId);
        bytesShort = bufShort.array();
        // Swapped by hand, so the id always goes out low byte first whatever Is_INPUT_BIGENDIAN
        // says: id 2 is sent as 02 00.
        byte temp = bytesShort[0];
        bytesShort[0] = bytesShort[1];
        bytesShort[1] = temp;
        System.arraycopy(bytesShort,0,pool.bufferout,StartMsgId,StartHeader-StartMsgId);

        System.arraycopy(header,0,pool.bufferout,StartHeader,StartData-StartHeader);

        //*********** TCP ***********************//
        try {
            // socket open once until finishing tcp communication
            if ( (socket == null) || socket.isClosed() == true) {
                socket = new Socket(ip,port);
            }
            OutputStream outputStream = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            for(int i=0; i< destidx;i++){
            }
            outputStream.write(pool.bufferout, 0, destidx);
            outputStream.flush();
            // A single read of up to 1024 bytes; the whole reply must arrive in it, because decode
            // rejects a package whose size differs from its declared length.
            if ( (bytesRead = is.read(pool.bufferin)) != -1) {
                // decode() checks the exact package size,
                // so only the bytes read are passed on.
                ByteBuffer returnInfo = ByteBuffer.allocate(bytesRead);
                returnInfo.put(pool.bufferin,0,bytesRead);
                Log.i("bytesRead", ""+bytesRead);
                if (decode(returnInfo.array()) == false) {
                    Log.e("parsePackage","parsePackage fail !");
                    bRet = false;
                }
                else {
                    Log.e("parsePackage","parsePackage OK !");
                    bRet = true;
                }
            } else {
                // the server closed the connection: the next queued message opens a new one
                socket.close();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A broken socket is closed, so the next queued message opens a new one.
            try {
                if (socket != null) socket.close();
            } catch (IOException ce) {
                ce.printStackTrace();
            }
        } finally {
                // This runs after I/O errors too, so queued messages are still sent. The socket
                // stays open while the queue has entries (unless an I/O error closed it) and is
                // closed by the call that empties it. The nested send's result is dropped, and
                // this call returns its own.
                if (msgTask.isEmpty() == false)
                    getTaskAndInit();
                else {
                    if (socket != null) {
                        try {
                            Log.i("socket", "socket closed !" );
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


        //*********** TCP ***********************//
      }

        // whether this call's own exchange succeeded, with or without queued tasks
        return bRet;
    }

    /**
     * Precondition: the queue must not be empty, or get(0) throws IndexOutOfBoundsException;
     * flushData checks this before calling. Pool fields are not cleaned here, so a queued message
     * sends whatever its fields hold at that moment. Each queued send runs inside the finally of
     * the previous flushData, so the call depth grows with the queue length.
     */
    public boolean getTaskAndInit() {
        boolean bRet = false;
        // push the next queued message

        flushMsgId = msgTask.get(0);
        msgTask.remove(0);
        Arrays.fill(pool.bufferout, (byte)0);
        try {
            bRet = flushData();
        } catch (UnsupportedEncodingException e) {
            Log.e("getTaskAndInit",""+e.toString());
        }
        return bRet;
    }

    /**
     * Copies srcLen bytes but advances destidx by dstLen, so a short string is followed by zero
     * bytes up to the field width. Callers pass destidx as the offset, so the fields land back to
     * back.
     */
    private void addBufData(byte[] bufPool, int offset, byte[] bufData, int srcLen, int dstLen) {
        System.arraycopy(bufData,0,bufPool,offset,srcLen);
        this.destidx += dstLen;
    }

    public void addMsgIdToList(int msgid) {
        msgTask.add(msgid);
    }

    /**
     * Returns false for a bad tag or length, for ids it does not handle, and for a malformed
     * zone-code reply. Handled ids call myCallback; unhandled ones do not.
     */
    public boolean decode(byte[] bytesData) {
        boolean bRet = false;
        if (this.IsHeader(bytesData) == true) {
            //MSG get
            Log.i("packageMsgId", "decode packageMsgId= "+packageMsgId);
            if (packageMsgId  == DataPool.MSGID_CHECK_STICK_ID_RE ) {
                for (int ii=0; ii<LenMac; ii++) {
                    // MAC bytes arrive in reverse order after the header
                    pool.MSG_THIS_STICKMAC[ii] = bytesData[StartData+(LenMac-1)-ii];
                    if (pool.MSG_THIS_STICKMAC[ii] != 0)
                        bRet = true;
                }
                //Update to log window
                toollog = "get mac success!";
                this.myCallback(bRet,DataPool.MSGID_CHECK_STICK_ID_RE);
            }
            else if (packageMsgId  == DataPool.MSGID_RETURN_DATAIDX) {
                // byteArrayToInt reads big-endian, and the swap then turns it into a little-endian
                // read: bytes 05 00 00 00 give 0x05000000, then 5. The field is static, so it is
                // shared by every tcpTool and feeds later UPDATE_STICK_ID and UPDATE_USER_INFO
                // sends.
                DataPool.MSG_THIS_DATAIDX = byteArrayToInt(bytesData,StartData);
                
                // unify to BIG ENDIAN
                DataPool.MSG_THIS_DATAIDX = little2big(DataPool.MSG_THIS_DATAIDX);
                Log.i("MSGID_RETUEN_DATAIDX", "MSG_THIS_DATAIDX= "+DataPool.MSG_THIS_DATAIDX);
                bRet = true;
                toollog = "DATAIDX from server is "+DataPool.MSG_THIS_DATAIDX;
                this.myCallback(bRet, DataPool.MSGID_RETURN_DATAIDX);
            }
            else if (packageMsgId  == DataPool.MSGID_UPDATE_STICK_ID_RE) {
                pool.MSG_4_RE = byteArrayToInt(bytesData, StartData);
                // unify to BIG ENDIAN
                pool.MSG_4_RE = little2big(pool.MSG_4_RE);
                Log.i("MSGID_UPDATE_STICK_ID_RE", "pool.MSG_4_RE = " + pool.MSG_4_RE);
                // Only 1 counts as success in toollog; decode still returns true, and the callback
                // gets true for any value.
                if (pool.MSG_4_RE == 1) {
                    toollog = "update stick id success !" ;
                }
                else {
                    toollog = "update stick id fail !" ;
                }
                bRet = true;
                this.myCallback(bRet, DataPool.MSGID_UPDATE_STICK_ID_RE);
            }
            else if (packageMsgId  == DataPool.MSGID_UPDATE_CONCERT_INFO_RE) {
                // The four-byte string length must fit before it is read.
                if (bytesData.length < StartData + LenInt) {
                    Log.e("MSGID_UPDATE_CONCERT_INFO_RE", "package too short");
                    return false;
                }
                int strlen = byteArrayToInt(bytesData, StartData);
                // unify to BIG ENDIAN
                strlen = little2big(strlen);
                // Rejects a negative length or one that runs past the received bytes.
                if (strlen < 0 || strlen > bytesData.length - (StartData + LenInt)) {
                    Log.e("MSGID_UPDATE_CONCERT_INFO_RE", "invalid string length " + strlen);
                    return false;
                }
                // Decoded with the platform default charset.
                String getstring = new String(bytesData,StartData+LenInt,strlen);
                // Two hex characters make one byte, so "0A1F" gives {0x0A, 0x1F}; with an odd
                // length the loop bound drops the last character. Integer.parseInt throws
                // NumberFormatException on a pair that is not hex.
                DataPool.MSG_5_ZCODE = new byte[strlen/2];
                for (int ii = 0; ii + 1 < getstring.length(); ii+=2)
                {
                    // two hex digits per byte
                    DataPool.MSG_5_ZCODE[ii/2] = (byte) Integer.parseInt(getstring.substring(ii,ii+2),16);
                }
                toollog = "get zone code data, length = "+packageLength+", zc= "+getstring;
                Log.e("MSGID_UPDATE_CONCERT_INFO_RE", toollog);
                bRet = true;
                this.myCallback(bRet, DataPool.MSGID_UPDATE_CONCERT_INFO_RE);
            }
            else if (packageMsgId  == DataPool.MSGID_UPDATE_USER_INFO_RE) {
                pool.MSG_6_RE = byteArrayToInt(bytesData, StartData);
                // unify to BIG ENDIAN
                pool.MSG_6_RE = little2big(pool.MSG_6_RE);
                Log.i("MSGID_UPDATE_USER_INFO_RE", "pool.MSG_6_RE = " + pool.MSG_6_RE);
                // The callback gets true only for 1, but decode returns true for any value, since
                // the reply itself was well formed.
                if (pool.MSG_6_RE == 1) {
                    toollog = "update user info success !" ;
                    this.myCallback(true, DataPool.MSGID_UPDATE_USER_INFO_RE);
                }
                else {
                    toollog = "update user info fail !" ;
                    this.myCallback(false, DataPool.MSGID_UPDATE_USER_INFO_RE);
                }
                bRet = true;
            }
        }

        return bRet;
    }



    /**
     * Appends the data fields of msgid at destidx in wire order. Ids without a branch add nothing,
     * leaving a 10-byte package with length 6. For example, WIFI_MAC_LOGIN comes to 10+6+3*128 =
     * 400 bytes and UPDATE_USER_INFO to 410.
     */
    private void writeBufById(int msgid) throws UnsupportedEncodingException {
        if (msgid == DataPool.MSGID_CHECK_STICK_ID) {
            // getBytes() uses the platform default charset; only the nickname is encoded
            // explicitly as UTF-8.
            addBufData(pool.bufferout, destidx, pool.MSG_0_SN.getBytes(),
                    pool.MSG_0_SN.getBytes().length, LenString);
        }
            else if (msgid == DataPool.MSGID_WIFI_MAC_LOGIN) {
                addBufData(pool.bufferout, destidx, pool.MSG_MY_WIFIMAC, pool.MSG_MY_WIFIMAC.length, LenMac);
                addBufData(pool.bufferout, destidx, pool.MSG_2_PLATFORM.getBytes(),
                        pool.MSG_2_PLATFORM.getBytes().length, LenString);
                addBufData(pool.bufferout, destidx, pool.MSG_2_BRAND.getBytes(),
                        pool.MSG_2_BRAND.getBytes().length, LenString);
                addBufData(pool.bufferout, destidx, pool.MSG_2_FWVER.getBytes(),
                        pool.MSG_2_FWVER.getBytes().length, LenString);
                }
            else if (msgid == DataPool.MSGID_UPDATE_STICK_ID) {
                bufInt.clear();
                // big2little lets the big-endian ByteBuffer emit the int low byte first unless the
                // peer is big-endian. DATAIDX comes from an earlier RETURN_DATAIDX reply and stays
                // -1 until one arrives.
                bufInt.putInt(big2little(DataPool.MSG_THIS_DATAIDX));
                bytesInt = bufInt.array();
                addBufData(pool.bufferout, destidx, bytesInt, bytesInt.length, LenInt);
                addBufData(pool.bufferout, destidx, pool.MSG_THIS_STICKMAC, pool.MSG_THIS_STICKMAC.length, LenMac);
                }
            else if (msgid == DataPool.MSGID_UPDATE_CONCERT_INFO) {
                addBufData(pool.bufferout,destidx,pool.MSG_THIS_STICKMAC, pool.MSG_THIS_STICKMAC.length, LenMac);
                addBufData(pool.bufferout, destidx, pool.MSG_5_CONCERT.getBytes(),
                        pool.MSG_5_CONCERT.getBytes().length, LenString);
                addBufData(pool.bufferout, destidx, pool.MSG_5_SEAT.getBytes(),
                        pool.MSG_5_SEAT.getBytes().length, LenString);
            }
            else if (msgid == DataPool.MSGID_UPDATE_USER_INFO) {
                bufInt.clear();
                bufInt.putInt(big2little(DataPool.MSG_THIS_DATAIDX));
                bytesInt = bufInt.array();
                addBufData(pool.bufferout, destidx, bytesInt, bytesInt.length, LenInt);
                addBufData(pool.bufferout, destidx, pool.MSG_6_NICKNAME.getBytes("UTF-8"),
                        pool.MSG_6_NICKNAME.getBytes("UTF-8").length, LenString);
                addBufData(pool.bufferout, destidx, pool.MSG_6_MAIL.getBytes(),
                        pool.MSG_6_MAIL.getBytes().length, LenString);
                bufInt.clear();
                bufInt.putInt(big2little(pool.MSG_6_SEX));
                bytesInt = bufInt.array();
                addBufData(pool.bufferout, destidx, bytesInt, bytesInt.length, LenInt);
                bufInt.clear();
                bufInt.putInt(big2little(pool.MSG_6_AGE));
                bytesInt = bufInt.array();
                addBufData(pool.bufferout, destidx, bytesInt, bytesInt.length, LenInt);
                addBufData(pool.bufferout, destidx, pool.MSG_6_LOCATION.getBytes(),
                        pool.MSG_6_LOCATION.getBytes().length, LenString);
                bufInt.clear();
                bufInt.putInt(big2little(pool.MSG_6_VIP));
                bytesInt = bufInt.array();
                addBufData(pool.bufferout, destidx, bytesInt, bytesInt.length, LenInt);
                }
            else if (msgid == DataPool.MSGID_QR_GET_ZC) {
                addBufData(pool.bufferout, destidx, pool.MSG_A_QRCODE.getBytes(),
                        pool.MSG_A_QRCODE.getBytes().length, LenString);
                }
        else if (msgid == DataPool.MSGID_SEAT_GET_ZC) {
            bufInt.clear();
            bufInt.putInt(big2little(pool.MSG_B_CONCERT_ID));
            bytesInt = bufInt.array();
            addBufData(pool.bufferout, destidx, bytesInt, bytesInt.length, LenInt);
            addBufData(pool.bufferout, destidx, pool.MSG_B_SEAT.getBytes(),
                    pool.MSG_B_SEAT.getBytes().length, LenString);
        }
    }

    /**
     * Passes the result and the reply id to the activity, if one was given.
     */
    private void myCallback(boolean bIsSuccess, int fromType) {
        if (guest_16 != null)
            guest_16.serverFeedback(bIsSuccess,fromType);
    }

    public DataPool getDataPool() {
        return pool;
    }

    /**
     * Ids 0..10 return their PkgLenList entry and larger ids return 0; a negative id throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getDatalen(int msgID) {
        if (msgID < MsgIDList.length)
            return PkgLenList[msgID];
        else
            return 0;
    }

    private boolean IsHeader(byte[] data) {
        // Anything shorter than the 10-byte prefix cannot hold the tag.
        if (data.length < StartData)
            return false;
        if (data[StartHeader] == header[0] && data[StartHeader+1] == header[1]
                && data[StartHeader+2] == header[2] && data[StartHeader+3] == header[3]) {
            this.packageLength = byteArrayToInt(data, StartLen);
            // unify to BIG ENDIAN
            packageLength = little2big(packageLength);
            this.packageMsgId = byteArrayToShort(data, StartMsgId);
            // A big-endian peer's id is already in order in the top half, so it only moves down.
            packageMsgId = Is_INPUT_BIGENDIAN ? packageMsgId >>> 16 : little2big(packageMsgId);
            // The declared length excludes its own 4 bytes, so a 20-byte reply must carry 16.
            return packageLength + StartMsgId == data.length;

        }
        return false;
    }

    // unify to BIG ENDIAN
    private int little2big(int a) {
        // Reverses the byte order unless the input is big-endian, turning 0x01020304 into
        // 0x04030201. The mask after >> 24 removes sign extension, because & binds tighter than |.
        if (Is_INPUT_BIGENDIAN == true)
            return a;

        // little -> big
        return (a & 0xFF) << 24 |
                ((a & 0xFF00) << 8)     |
                ((a & 0xFF0000) >> 8)   |
                (a >> 24) & 0xFF;
    }

    private int big2little(int a) {
        // Reversing the bytes twice gives back the original, so the same swap serves both
        // directions.
        return little2big(a);
    }

    private int byteArrayToInt(byte[] data, int offsetPos)
    {
        // Reads four bytes most significant first: 12 34 56 78 gives 0x12345678.
        return
                data[offsetPos + 3] & 0xFF |
                        (data[offsetPos + 2] & 0xFF) << 8 |
                        (data[offsetPos + 1] & 0xFF) << 16 |
                        (data[offsetPos] & 0xFF) << 24;
    }

    /**
     * Places the two bytes in the top half of the int, so little2big's swap brings them down low
     * byte first. Bytes 03 00 give 0x03000000, then 3 (from a big-endian peer, 00 03 gives
     * 0x00030000, shifted down to 3).
     */
    private int byteArrayToShort(byte[] data, int offsetPos)
    {
        return 0 | (data[offsetPos + 1] & 0xFF) << 16 |
                (data[offsetPos] & 0xFF) << 24;
    }
}

/*
 * Abstract TCP client: open() connects on a new thread, starts a reader thread, and then runs the
 * writer loop on the connecting thread, with both loops sharing _in and _out. pktSize selects the
 * framing: a positive value gives fixed-size blocks to parse_read(byte[]), zero gives 4-byte
 * little-endian length headers before text, and -1 gives lines ended by CR LF; both text modes
 * pass strings to parse_read(String) and stop on "quit". The writer polls numWriteFlag and calls
 * parse_write once for each setWriteType_Write. The volatile m_bRunThread ties the loops together,
 * and once it clears the connecting thread closes everything and calls value_close.
 */
package velbetor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 
 *         open()		- default write event on<br>
 *         close() <br>
 * 
 *         [Read Type] <br>
 *         					Fixed String(0x0D + 0x0A)	-> pktSize = -1 reader thread calls parse_read(String msg) <br>
 *         					Fixed Size					-> pktSize > 0 reader thread calls parse_read(byte[] pkt) <br>
 *         					String Header + String		-> pktSize = 0 reader thread calls parse_read(String msg) <br>
 * 
 *         [write Type] <br>
 *         					use setWriteType(value) change type
 *         					-1 		-> quit
 *         					0 		-> nothing, writer thread calls Sleep()
 *         					1		-> calls parse_write()
 * 
 */
public abstract class Socket_Client {
	private String ip = "";
	private int port = 0;
	private Socket socket = null;
	public OutputStream _out;
	public InputStream _in;

	/**
	 * In open(), a value of zero or less means no read timeout and a 15000 ms connect limit; a
	 * positive value also makes read and connect failures call timeout().
	 */
	private int timeout = 0;
	private int pktSize = 0;

	public int fileCount;

	private int writeSleep = 0;

	/**
	 * Set true only after open() has the streams; cleared by either loop ending, by close(), and
	 * in open's finally. It is volatile because reader, writer and caller threads all read and
	 * write it.
	 */
	private volatile boolean m_bRunThread = false;

	/**
	 * The socket is still null here, so setTimeout only stores the value; the writer's idle sleep
	 * defaults to 30 ms.
	 */
	protected Socket_Client(String ip, int port, int timeout, int pktSize) {
		this.ip = ip;
		this.port = port;
		this.pktSize = pktSize;
		this.setTimeout(timeout);
		this.setWriteSleep(30);
	}

	/****
	 * CALLBACK FUNCTION
	 ***/

	public void value_default() {
		// thread => open();
	}

	public void value_close() {
		// thread => close();
	}

	/**
	 * Called from the reader loops and the connecting thread only when timeout is positive and a
	 * read times out or an I/O error ends a read or the connect.
	 */
	public void timeout() {
		// thread => close()
		// if use(timeout > 0)
	}

	/**
	 * [READ FUNCTION] the other thread => use _in(InputStream)
	 */
	public abstract void parse_read(String msg);

	public abstract void parse_read(byte[] pkt);

	/**
	 * [WRITE FUNCTION] the other thread => use _out(OutputStream)
	 */
	public abstract void parse_write();

	/****
	 * FUNCTION
	 ***/
	public void setSocketClientInfo(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public void setWriteSleep(int num) {
		this.writeSleep = num;
	}

	/**
	 * Acts only on a change; on a live socket, a non-positive value becomes a 15000 ms read
	 * timeout, not an infinite one.
	 */
	public void setTimeout(int timeout) {
		if (this.timeout != timeout) {
			this.timeout = timeout;
			if (socket != null) {
				try {
					socket.setSoTimeout(timeout <= 0 ? 15000 : timeout);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// **** READ FUNCTION ****//
	public void readFunctionString() {

		int chByte = 0;

		try {
			byte[] buf = new byte[512];
			int readCount = 0;

			while (m_bRunThread) {
				try {
					readCount = 0;
					// Reads one byte at a time until CR LF, a full 512-byte buffer, or the flag
					// clears; a line without a final CR LF, such as 512 bytes with no terminator,
					// takes the else branch and ends the reader.
					do {
						buf[readCount++] = (byte) _in.read();
					} while (m_bRunThread && readCount < buf.length && (readCount < 2 || buf[readCount - 2] != '\r' || buf[readCount - 1] != '\n'));

					if (m_bRunThread && readCount >= 2 && buf[readCount - 2] == '\r' && buf[readCount - 1] == '\n') {
						String msg = null;
						int startPoint = 0;

						// skip leading zero bytes
						chByte = 0;
						// Leading zero bytes are dropped: 00 00 'o' 'k' CR LF gives "ok". The skip
						// never reaches the terminator, so a bare CR LF gives "".
						while (chByte < readCount - 2 && buf[chByte] == 0) {
							chByte++;
							startPoint++;
						}
						msg = new String(buf, startPoint, readCount - 2 - startPoint);

						System.out.println("read msg=" + msg);
						// A "quit" in any letter case is passed on as "quit" and stops this
						// reader; the writer loop then ends on the cleared flag.
						if (msg != null && !msg.equalsIgnoreCase("quit")) {
							parse_read(msg);
						} else {
							parse_read("quit");
							m_bRunThread = false;
						}
					} else {
						break;
					}
				} catch (SocketTimeoutException stex) {
					if (timeout > 0) {
						timeout();
						break;
					}
				}
			}
		} catch (IOException ex) {
			if (timeout > 0) {
				timeout();
			}
		}

		m_bRunThread = false;
	}

	public void readFunctionHaveHeader() {

		int rlen = 0;
		try {
			byte[] buf = new byte[128];
			int readCount = 0;
			int totalCount = 0;

			while (m_bRunThread) {
				try {
					readCount = 0;
					do {
						// Collects exactly the 4 header bytes across short reads; end of stream
						// sends "quit" and stops.
						readCount += (rlen = _in.read(buf, readCount, 4 - readCount));

						if (rlen < 0) {
							m_bRunThread = false;
							parse_read("quit");
							break;
						}
					} while (m_bRunThread && readCount < 4);

					if (m_bRunThread && readCount >= 4) {
						// Little-endian: bytes 05 00 00 00 give 5. A negative length or one over
						// 128 bytes is treated as fatal.
						totalCount = byteToInt(buf);

						if (totalCount < 0 || totalCount > buf.length) {
							m_bRunThread = false;
							parse_read("quit");
							break;
						}

						readCount = 0;
						if (totalCount > 0) {
							// The body stops early at a zero byte, which is then dropped: header 3
							// with "ok\0" yields "ok", and header 0 yields an empty message.
							do {
								buf[readCount++] = (byte) _in.read();
							} while (m_bRunThread && readCount < totalCount && buf[readCount - 1] != 0);
						}

						if (readCount > 0 && buf[readCount - 1] == 0)
							readCount -= 1;

						String msg = new String(buf, 0, readCount);
						if (msg != null && !msg.equalsIgnoreCase("quit")) {
							parse_read(msg);
						} else {
							parse_read("quit");
							m_bRunThread = false;
						}
					} else {
						break;
					}
				} catch (SocketTimeoutException stex) {
					if (timeout > 0) {
						timeout();
						break;
					}
				}
			}
		} catch (IOException ex) {
			if (timeout > 0) {
				timeout();
			}
		}

		m_bRunThread = false;
	}

	public void readFunctionFixedSize(int pktSize) {
		int rlen = 0;
		byte[] buf = new byte[pktSize];
		int readCount = 0;

		try {
			while (m_bRunThread) {
				try {
					readCount = 0;
					do {
						// The same buf is refilled for every block, so any array passed to
						// parse_read(byte[]) is overwritten by the next block; data kept past the
						// call needs copying.
						readCount += (rlen = _in.read(buf, readCount, pktSize - readCount));

						if (rlen < 0) {
							m_bRunThread = false;
							break;
						}
					} while (m_bRunThread && readCount < pktSize);

					if (m_bRunThread && readCount >= pktSize) {
						parse_read(buf);
					} else {
						break;
					}
				} catch (SocketTimeoutException stex) {
					if (timeout > 0) {
						timeout();
						break;
					}
				}
			}
		} catch (IOException ex) {
			if (timeout > 0) {
				timeout();
			}
		}

		m_bRunThread = false;
	}

	// **** WRITE FUNCTION ****//
	public volatile int numWriteFlag = 0;
	private final int WRITE_QUIT = -1, WRITE_NOTHING = 0, WRITE = 1;

	/**
	 * Quitting sends "quit" only in header mode. The flag is reset before parse_write runs, so a
	 * setWriteType_Write call made during parse_write asks for one more run.
	 */
	public void writeFunction() {
		while (m_bRunThread) {
			switch (numWriteFlag) {
			case WRITE_QUIT:
				// send quit message
				if (pktSize == 0) {
					write("quit");
				}
				m_bRunThread = false;
				break;
			case WRITE_NOTHING:
				Sleep(writeSleep);
				break;
			case WRITE:
				numWriteFlag = WRITE_NOTHING;
				parse_write();

				break;
			}
		}
	}

	/**
	 * Writes the 4 bytes low byte first, the reverse of byteToInt: 300 becomes 2C 01 00 00.
	 */
	public void writeHeader(int k) throws IOException {
		byte[] buf = { (byte) (k & 0xff), (byte) ((k >> 8) & 0xff), (byte) ((k >> 16) & 0xff),
				(byte) ((k >> 24) & 0xff) };
		_out.write(buf);
	}

	/**
	 * Does nothing while the client is not running. The header counts the bytes of the
	 * default-charset encoding, which are the same bytes written next.
	 */
	public void write(String msg) {

		System.out.println("send msg=" + msg);

		if (m_bRunThread) {
			try {
				if (pktSize == 0)
					writeHeader(msg.getBytes().length);

				_out.write(msg.getBytes());
				_out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads from the same _in as the reader thread, so the two would split the data if both read
	 * at once. It stops early at end of stream, decodes only what arrived, and returns null on an
	 * I/O error.
	 */
	public Bitmap readBitmapFromByteArray(int length, BitmapFactory.Options option) {
		byte buff[] = new byte[length];
		int bytesRead = 0;
		int nRead = 0;
		try {
			while (bytesRead < length)
				if ((nRead = this._in.read(buff, bytesRead, length - bytesRead)) > 0)
					bytesRead += nRead;
				else
					break;
			return BitmapFactory.decodeByteArray(buff, 0, bytesRead, option);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies in chunks of at most 1024 bytes and updates fileCount after each chunk: a length of
	 * 2500 reads 1024, 1024 and 452.
	 */
	public void writeFileFromByteArrayStream(int length, String filepath) {
		byte buff[] = new byte[1024];
		int bytesRead = 0;
		int nRead = 0;
		fileCount = 0;

		try {
			FileOutputStream fileWrite = new FileOutputStream(filepath);
			while (bytesRead < length)
				if ((nRead = this._in.read(buff, 0, (length - bytesRead) > 1024 ? 1024 : (length - bytesRead))) > 0) {
					fileWrite.write(buff, 0, nRead);
					bytesRead += nRead;
					fileCount = bytesRead;
				} else
					break;

			fileWrite.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decodes as UTF-8 whatever arrived; ending early gives a shorter string.
	 */
	public String getStringFromByteArrayStream(int length) {
		byte buff[] = new byte[length];
		int bytesRead = 0;
		int nRead = 0;
		try {
			while (bytesRead < length)
				if ((nRead = this._in.read(buff, bytesRead, length - bytesRead)) > 0)
					bytesRead += nRead;
				else
					break;

			return new String(buff, 0, bytesRead, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setWriteType_Nothing() {
		setWriteType(WRITE_NOTHING);
	}

	public void setWriteType_Quit() {
		setWriteType(WRITE_QUIT);
	}

	public void setWriteType_Write() {
		setWriteType(WRITE);
	}

	public void setWriteType(int type) {
		this.numWriteFlag = type;
	}

	public void open() {
		// Starting in WRITE mode makes parse_write run once right after the connection is up.
		this.numWriteFlag = WRITE;

		class MyClient extends Thread
		{
			@Override
			public void run()
			{
				try
				{
					SocketAddress sc_add;
					value_default();

					sc_add = new InetSocketAddress(InetAddress.getByName(ip), port);

					socket = new java.net.Socket();

					socket.connect(sc_add, timeout > 0 ? timeout : 15000);
					if (timeout > 0) {
						socket.setSoTimeout(timeout);
					}
					if (pktSize > 0) {
						// Sets the send buffer size to the fixed packet size.
						socket.setSendBufferSize(pktSize); // MAX SIZE
					}

					_in = socket.getInputStream();
					_out = socket.getOutputStream();
					m_bRunThread = true;

					Thread thread_reader = new Thread() {
						@Override
						public void run() {
							if (pktSize > 0) {
								readFunctionFixedSize(pktSize);
							} else if (pktSize == 0) {
								readFunctionHaveHeader();
							} else if (pktSize == -1) {
								readFunctionString();
							}
						}
					};

					thread_reader.start();
					// Blocks until m_bRunThread clears, so the cleanup in finally waits for the
					// writer loop to end.
					writeFunction();
				}
				catch (UnknownHostException unknowEx)
				{
					unknowEx.printStackTrace();

					if (timeout > 0)
						timeout();
				}
				catch (SocketException sEx)
				{
					sEx.printStackTrace();

					if (timeout > 0)
						timeout();
				}
				catch (IOException ioEx)
				{
					ioEx.printStackTrace();

					if (timeout > 0)
						timeout();
				}
				finally
				{
					// Clearing the flag and closing _in ends the reader loop as well.
					m_bRunThread = false;

					try
					{
						if (_in != null)
						{
							_in.close();
							_in = null;
						}

						if (_out != null)
						{
							_out.close();
							_out = null;
						}

						if (socket != null)
						{
							socket.close();
							socket = null;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					value_close();
				}
			}
		}

		new MyClient().start();
	}

	/**
	 * Clearing the flag stops the writer loop, and closing the socket makes a blocked read fail;
	 * open's finally then finishes the cleanup and calls value_close.
	 */
	public void close() {
		this.m_bRunThread = false;
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void Sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each byte is masked so sign extension cannot spread: FF 00 00 00 gives 255, not -1. A top
	 * byte of 0x80 or more gives a negative value, which readFunctionHaveHeader rejects.
	 */
	private int byteToInt(byte[] b) {
		int value = 0;

		value = b[0] & 0xFF;
		value += (b[1] << 8) & 0xFF00;
		value += (b[2] << 16) & 0xFF0000;
		value += (b[3] << 24) & 0xFF000000;

		return value;
	}
}

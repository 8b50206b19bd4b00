/*
 * Receives a scan as a TCP byte stream from port 2500 of the server address and cuts it into JPEG
 * strips at each "[Jpeg" marker. Each strip is shown scaled to the screen width as it arrives, and
 * afterwards the strips are stitched into one image to save or edit. The receiver thread started
 * on START_SCAN queues finished frames in imageByteArrayQueue. ScaleImageThread strips each
 * frame's header, keeps the raw JPEG in scanImageQueue and queues a weak reference to a scaled
 * copy in scaledBitmapQueue, which SetImageThread hands to the main thread. Save and Edit run
 * AsyncCachingDataTask, which writes the stitched file that the next screen opens; the edit
 * screen's result comes back through onActivityResult.
 */
package com.jalledor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalledor.tools.TestThread;
import com.google.common.primitives.Bytes;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class A5_Scan_Activity extends KeyEventActivity {
	private final static String TAG = "A5";
	/**
	 * Full marker that checkJpegFrame looks for at the start of a frame; it is followed by the
	 * frame size in brackets.
	 */
	private final static String JPEG_TAG = "[JpegFrame]";
	/**
	 * Shorter prefix of JPEG_TAG that the receiver searches for to split the stream; its length
	 * minus one sets how many bytes are carried from one read to the next.
	 */
	private final static String SIMPLE_JPEG_TAG = "[Jpeg";
	private final static int SERVER_PORT = 2500;

	/**
	 * Milliseconds socket.connect waits before it throws, which leads to SHOW_SOCKET_FAIL while
	 * scanning.
	 */
	private final static int CONNECT_TIMEOUT = 5000;
	/**
	 * A read that blocks longer than this throws, so a silent server ends the receiver through its
	 * IOException path.
	 */
	private final static int SOCKET_TIMEOUT = 1000 * 60 * 5; // 300000 miliseconds
	/**
	 * Message codes handled by the switch in handler.
	 */
	private final static int STOP_SCAN = 0, START_SCAN = 1, SHOW_SOCKET_FAIL = 2;
	/**
	 * Values of drawing_option; EDIT_DRAWING is also the request code for the edit screen, so
	 * onActivityResult can match it.
	 */
	private final static int SAVE_DRAWING = 0, EDIT_DRAWING = 2;

	/**
	 * isDebug gates the logging; isTesting also writes every received strip to a timestamped
	 * folder under TEST_DIR_PATH.
	 */
	private boolean isDebug = false;
	private boolean isTesting = false;
	/**
	 * isScanning is true from startScan until stopScanning, and the receiver's error handlers
	 * raise SHOW_SOCKET_FAIL only while it is set; isReceiving records whether the last read
	 * belonged to a frame.
	 */
	private boolean isScanning, isReceiving;
	private FrameLayout fl_top_bar, fl_btn, fl_progress;
	private LinearLayout ll_image;
	private FrameLayout fl_back, fl_save, fl_edit, fl_start;
	private TextView tv_start, tv_progress;
	/**
	 * Finished frames, header included, passed from the receiver thread to ScaleImageThread; init
	 * makes it a synchronized list since both threads change it.
	 */
	private List<byte[]> imageByteArrayQueue;
	/**
	 * Header-less JPEG bytes of each accepted strip, in arrival order; these are what
	 * AsyncCachingDataTask stitches.
	 */
	private ArrayList<byte[]> scanImageQueue;
	/**
	 * Scaled strips waiting for SetImageThread; the weak references let the garbage collector take
	 * a strip before it is shown.
	 */
	private List<WeakReference<Bitmap>> scaledBitmapQueue;
	/**
	 * Gathers the bytes of the frame being received; it is reset at each marker.
	 */
	private ByteArrayOutputStream baOutputStream;
	private Socket socket;
	private Thread mThread;
	private ScaleImageThread scaleImageThread;
	private SetImageThread setImageThread;
	private BitmapFactory.Options opts;
	private File scanTempImage, originTempImage, TEST_DIR;
	private Matrix matrix;
	private AsyncCachingDataTask cachingDataTask;
	private ScrollView mScrollView;
	private TestThread testThread;

	private Drawable draw_btn_click, draw_btn_unclick;
	private Drawable draw_top_btn1, draw_top_btn2;
	private int frameSize;
	private int totalSize;
	/**
	 * Width of the first decoded strip and the summed height of the decoded strips; they size the
	 * stitched bitmap, and both are reset to zero when a scan starts.
	 */
	private int totalHeight, totalWidth;
	/**
	 * SAVE_DRAWING or EDIT_DRAWING, set by the pressed top-bar button before the caching task
	 * runs; -1 until then.
	 */
	private int drawing_option;
	/**
	 * True once the stitched image has been written whole to scanTempImage for the current scan;
	 * startScan clears it.
	 */
	private boolean isCached;
	private ProgressDialog progressDialog;
	/**
	 * Most recent scaled strip; until SetImageThread takes an earlier strip, the weak reference in
	 * scaledBitmapQueue is all that holds it.
	 */
	private Bitmap scaledBitmap;
	/**
	 * Parent folder of the per-scan test folders, worked out in init.
	 */
	private String TEST_DIR_PATH;

	/**
	 * Parses a header made of JPEG_TAG and a bracketed size, and returns the index just past it,
	 * or -1 when the tag, the closing bracket or a number is missing. For "[JpegFrame][1234]..."
	 * startIndex is 11, temp becomes "[1234]", frameSize becomes 1234 and the result is 17. The
	 * first character after the tag is skipped whatever it is. frameSize and totalSize are reset
	 * on every call.
	 */
	@SuppressWarnings("unused")
	private int checkJpegFrame(String content) {
		totalSize = 0;
		frameSize = 0;
		int offset = -1;
		if (content.contains(JPEG_TAG)) {
			int startIndex = content.indexOf(JPEG_TAG) + JPEG_TAG.length();
			String temp = content.substring(startIndex);
			// indexOf gives -1 when no bracket follows, which leaves temp empty and the result at
			// -1.
			temp = temp.substring(0, temp.indexOf("]") + 1);
			if (temp.length() > 1) {
				try {
					frameSize = Integer.parseInt(temp.substring(1, temp.length() - 1));
				} catch (NumberFormatException e) {
					frameSize = 0;
					return -1;
				}
				if (isDebug) {
					Log.e(TAG, "frame size:" + frameSize + " frameSizeOffset: " + startIndex);
				}
				offset = startIndex + temp.length();
			}
		}
		return offset;

	}
    /**
     * Counts strips set on screen, for the debug log.
     */
    private int image_count=0;
	/**
	 * Created with the activity on the main thread, so its messages run there and may change
	 * views.
	 */
	private Handler handler = new Handler() {
		// Set once the first marker of the current connection has been seen; bytes before that are
		// dropped.
		private boolean isJpegFrame;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_SCAN:
				// Closing the socket is what ends a blocked read in the receiver, since an
				// interrupt does not unblock socket I/O. stopScanning clears isScanning before it
				// sends this message, so the SocketException that follows is only printed.
				if (socket != null) {
					try {
						if (socket != null && socket.isConnected()) {
							socket.shutdownInput();
						}
						socket.close();
						socket = null;
					} catch (IOException e1) {
					}
				}
				// Clearing the field lets the next START_SCAN create a fresh receiver.
				if (mThread != null) {
					mThread.interrupt();
					mThread = null;
				}
				// The scale thread leaves its loop after its current pass. SetImageThread is left
				// running and serves the next scan too.
				if (scaleImageThread != null) {
					scaleImageThread.terminate();
					scaleImageThread = null;
				}
				disableChangeView(false);
				break;
			// A receiver is created only when none exists, so a second START_SCAN while one runs
			// is ignored.
			case START_SCAN:
				disableChangeView(true);
				if (mThread == null) {
					mThread = new Thread() {
						// Counts markers found inside a frame, for the debug logs.
						private int count = 0;

						@Override
						public void run() {
							try {
								// Resets the per-scan state on the receiver thread before
								// connecting; clearing the views is passed to the main thread,
								// since views may only be changed there.
								isJpegFrame = false;
								totalWidth = 0;
								totalHeight = 0;
								scanImageQueue.clear();
								imageByteArrayQueue.clear();
								scaledBitmapQueue.clear();
								baOutputStream.reset();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ll_image.removeAllViews();
									}
								});
								// socket is assigned before connect, so STOP_SCAN can close it
								// even while connect is still waiting up to CONNECT_TIMEOUT.
								socket = new Socket();
								socket.connect(new InetSocketAddress(my.getServerIP(), SERVER_PORT),
										CONNECT_TIMEOUT);
								socket.setKeepAlive(true);
								socket.setSoTimeout(SOCKET_TIMEOUT);
								if (socket != null && socket.isConnected()) {
									handler.post(new Runnable() {
										public void run() {
											tv_progress.setText(R.string.SCANNING);
										}
									});
									BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
									// Each pass handles at most 1024 bytes, including the carried
									// tail.
									byte[] buffer = new byte[1024];
									// The last bytes of each read wait at the front of the buffer for
									// the next read, as a frame marker may start in them.
									int kept = 0;
									if (isDebug) {
										Log.e(TAG, "scanning");
									}
									while (true) {
										// The read starts after the kept bytes so they stay in
										// front of the new data.
										int len = bis.read(buffer, kept, buffer.length - kept);
										// -1 means the peer closed the stream; the frame in
										// progress, with its kept tail, is queued as the last one.
										if (len == -1) {
											if (isDebug) {
												Log.e(TAG, "close stream and socket");
											}
											if (isJpegFrame) {
												baOutputStream.write(buffer, 0, kept);
											}
											if (baOutputStream.size() > 0) {
												synchronized (imageByteArrayQueue) {
													imageByteArrayQueue.add(baOutputStream.toByteArray());
												}
											}
											baOutputStream.flush();
											baOutputStream.close();
											bis.close();
											// The scale thread takes the frames still queued, then is
											// ended and waited for, so it has finished the last one
											// before the stop.
											while (scaleImageThread != null && imageByteArrayQueue.size() > 0) SystemClock.sleep(50);
											// A local copy is used because STOP_SCAN on the main
											// thread may clear the field meanwhile.
											ScaleImageThread scaler = scaleImageThread;
											if (scaler != null) scaler.terminate();
											while (scaler != null && scaler.isAlive()) SystemClock.sleep(50);
											// stopScanning runs only if the user has not stopped
											// already; with true, it shows the top bar when strips
											// exist.
											if (isScanning) {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														stopScanning(true);
													}
												});
											}
											return;
										}
										// Searches for the short "[Jpeg" prefix in the kept bytes
										// and this read together, so a frame marker split across
										// two reads is found.
										len += kept;
										int index = Bytes.indexOf(buffer, SIMPLE_JPEG_TAG.getBytes());
										// The last bytes, too few for a whole marker, are kept for
										// the next read and left out of len here.
										kept = Math.min(len, SIMPLE_JPEG_TAG.length() - 1);
										// Worked example: a full read with nothing kept gives len
										// 1024, then kept 4 and len 1020, and the next read fills
										// 1020 bytes after those 4. Because kept is one byte
										// shorter than the marker and the bytes past the data are
										// zero, any marker the search finds starts before this
										// len.
										len -= kept;
										// First marker of the connection: a frame starts here, and
										// the scale and display threads are started if they are
										// not running.
										if (!isJpegFrame && index >= 0) {
											// In test mode each scan gets a folder named by the
											// current time; if it already exists, its writable
											// files are deleted.
											if (isTesting) {
												if (isDebug) {
													Log.e(TAG, "DCIM path: " + TEST_DIR_PATH);
												}
												TEST_DIR = new File(TEST_DIR_PATH, dateToString(new Date(),
														"yyyy_MM_dd_HH_mm_ss"));
												if (TEST_DIR.isDirectory()) {
													for (File okFile : TEST_DIR.listFiles()) {
														if (okFile.canWrite()) {
															okFile.delete();
														}
													}
												} else {
													TEST_DIR.mkdir();
												}
											}
											if (isDebug) {
												Log.e(TAG, count + " header: " + new String(buffer, 0, 18));
											}
											// The handled part of the buffer, from its front, goes
											// into the new frame.
											baOutputStream.reset();
											baOutputStream.write(buffer, 0, len);
											isReceiving = true;
											isJpegFrame = true;
											totalSize = 0;
											totalSize += len;
											if (isDebug) {
												Log.e(TAG, "1 Free memory: "
														+ Runtime.getRuntime().freeMemory() / 1024L);
											}
											// STOP_SCAN clears scaleImageThread, so each scan
											// after a stop starts a new one; setImageThread is
											// cleared only in myDestroy, so it is started once.
											if (scaleImageThread == null) {
												scaleImageThread = new ScaleImageThread();
												scaleImageThread.start();
											} else {
												if (isDebug) {
													Log.e(TAG, "scale Thread is Continuing: ");
												}
											}
											if (setImageThread == null) {
												setImageThread = new SetImageThread();
												setImageThread.start();
											}
										} else if (isJpegFrame) {
											// A marker inside a frame: the bytes before it close
											// the current frame, which is queued, and the rest
											// open the next. For len 1020 and index 300, 300 bytes
											// end the old frame and 720 begin the new one.
											if (index >= 0) {
												count++;
												if (index > 0) {
													if (isDebug) {
														Log.e(TAG, count + " index: " + index + " len: " + len);
													}
													if (index + 18 < len) {
														if (isDebug) {
															Log.e(TAG,
																	count + " index: " + index
																			+ " header: "
																			+ new String(buffer, index, 18));
														}
													} else if (len > index) {
														if (isDebug) {
															Log.e(TAG,
																	count + " index: " + index
																			+ " header: "
																			+ new String(buffer, index, len
																					- index));
														}
													} else {
														if (isDebug) {
															Log.d(TAG, count + " [index < len] index :"
																	+ index + " <  len: " + len
																	+ new String(buffer, index, 20));
														}
														if (isDebug) {
															Log.v(TAG, "content: " + new String(buffer, 0, buffer.length));
														}
														len = buffer.length;
													}
													baOutputStream.write(buffer, 0, index);
												}
												if (isDebug) {
													Log.e(TAG, count + " total frame size: "
															+ baOutputStream.toByteArray().length);
												}
												// The scale thread removes from the same list, which
												// is synchronized for that.
												imageByteArrayQueue.add(baOutputStream.toByteArray());
												if (isDebug) {
													Log.e(TAG,
															"len :" + len + " total size:" + totalSize
																	+ " stream size: "
																	+ baOutputStream.toByteArray().length);
												}
												baOutputStream.reset();
												totalSize = 0;
												totalSize += (len - index);
												baOutputStream.write(buffer, index, (len - index));
											} else {
												// No marker: the whole handled part belongs to the
												// current frame.
												totalSize += len;
												baOutputStream.write(buffer, 0, len);
											}
											
										} else {
											// Before the first marker, the data is discarded.
											if (isDebug) {
												Log.e(TAG, "no packets");
											}
											isReceiving = false;
										}
										// The kept bytes move to the front. Zeroing the rest keeps
										// bytes from an earlier, longer read from matching the
										// marker search on the next, shorter read. The search
										// always scans the full 1024 bytes, not just len.
										System.arraycopy(buffer, len, buffer, 0, kept);
										Arrays.fill(buffer, kept, buffer.length, (byte) 0);
									}
								}
							} catch (SocketException e) {
								if (isScanning && handler != null) {
									handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
								} else {
									e.printStackTrace();
								}
							} catch (UnknownHostException e) {
								if (isScanning && handler != null) {
									handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
								} else {
									e.printStackTrace();
								}
							} catch (IOException e) {
								if (isScanning && handler != null) {
									handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
								} else {
									e.printStackTrace();
								}
							}
						}
					};
					mThread.start();
				} else {
					if (isDebug) {
						Log.e(TAG, "mThread isn't null.");
					}
				}
				break;
			// Sent from worker threads and run on the main thread, so stopScanning can change
			// views; the top bar appears only when some strips were accepted.
			case SHOW_SOCKET_FAIL:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopScanning(scanImageQueue.size() > 0);
						showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED_STR1), null);
					}
				});
				break;
			}
		}

	};

	/**
	 * Stitches all received strips into one JPEG at scanTempImage. Once it is written, it opens the
	 * save or edit screen based on drawing_option. isCached skips re-stitching when save or edit is
	 * pressed again after the same scan.
	 */
	private class AsyncCachingDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Runs on the main thread before the work and shows the non-cancelable dialog built in
		 * myCreateView.
		 */
		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}

		/**
		 * Stitches only when no whole file exists yet; with a cached file, the edit path just
		 * copies it to originTempImage again. Each strip is drawn at x 0 below the one before, so
		 * strips 200, 200 and 150 high land at y 0, 200 and 400. A strip that fails to decode is
		 * skipped without moving currentTop, and a null entry aborts with SHOW_SOCKET_FAIL and
		 * leaves isCached false.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			byte[] data;
			if (!isCached && scanTempImage != null && scanImageQueue != null) {
				if (isDebug) {
					Log.e(TAG, "caching data: " + Runtime.getRuntime().freeMemory() / 1024L);
				}
				if (scanImageQueue.size() > 0) {
					// Collects garbage before allocating the full bitmap, which takes totalWidth
					// times totalHeight pixels at two bytes each in ARGB_4444.
					java.lang.System.gc();
					long startTime = java.lang.System.nanoTime();
					if (isDebug) {
						Log.e(TAG, "scanImage size: " + scanImageQueue.size() + " totalWidth: " + totalWidth
								+ " totalHeight: " + totalHeight);
					}
					if (isDebug) {
						Log.e(TAG, "1 Free memory: " + Runtime.getRuntime().freeMemory() / 1024L);
					}
					if (isDebug) {
						Log.e(TAG, "start caching: " + startTime);
					}
					Bitmap combinedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_4444);
					if (isDebug) {
						Log.e(TAG, "create bitmap time: " + (java.lang.System.nanoTime() - startTime) / 1E09);
					}
					Canvas canvas = new Canvas(combinedBitmap);
					if (isDebug) {
						Log.e(TAG, "2 Free memory: " + Runtime.getRuntime().freeMemory() / 1024L);
					}
					data = scanImageQueue.get(0);
					if (data == null) {
						Log.e(TAG, "data is NULL>>>");
						handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
						return null;
					} else {
						Bitmap currentBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
						// If the first strip does not decode, nothing is drawn or written and
						// isCached stays false, so onPostExecute opens no screen.
						if (currentBitmap != null) {
							long startDrawTime = java.lang.System.nanoTime();
							if (isDebug) {
								Log.e(TAG, "start drawing time: " + startDrawTime);
							}
							canvas.drawBitmap(currentBitmap, 0, 0, null);
							int currentTop = currentBitmap.getHeight();
							for (int i = 1; i < scanImageQueue.size(); i++) {
								byte[] datai = scanImageQueue.get(i);
								if (datai == null) {
									Log.e(TAG, "datai is NULL[[[" + i + "]]]");
									handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
									return null;
								}
								Bitmap currentBitmap_i = BitmapFactory.decodeByteArray(datai, 0, datai.length, opts);
								if (currentBitmap_i != null) {
									if (isDebug) {
										Log.e(TAG,
												"image[" + i + "] " + "width: " + currentBitmap_i.getWidth()
														+ " height: " + currentBitmap_i.getHeight());
									}
									canvas.drawBitmap(currentBitmap_i, 0, currentTop, null);
									currentTop += currentBitmap_i.getHeight();
									if (isDebug) {
										Log.e(TAG, "draw Free memory: " + Runtime.getRuntime().freeMemory() / 1024L);
									}
								}
							}
							if (isDebug) {
								Log.e(TAG, "total draw time: " + (java.lang.System.nanoTime() - startDrawTime)
										/ 1E09);
							}
							if (isDebug) {
								Log.e(TAG, "write file");
							}
							long startWriteTime = java.lang.System.nanoTime();
							if (isDebug) {
								Log.e(TAG, "start writing time: " + startWriteTime);
							}
							FileOutputStream fos;
							try {
								if (scanTempImage != null) {
									fos = new FileOutputStream(scanTempImage);
									// Writes at JPEG quality 85; compress reports whether the
									// whole image was written.
									boolean isWritten = combinedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
									fos.flush();
									fos.close();
									// Only a file written whole is cached; else the next save or
									// edit stitches it again.
									isCached = isWritten;
									if (isDebug) {
										Log.e(TAG, "write file done.");
									}
									if (isDebug) {
										Log.e(TAG, "total write time: "
												+ (java.lang.System.nanoTime() - startWriteTime) / 1E09);
									}
									long copyTime = java.lang.System.nanoTime();
									if (isDebug) {
										Log.e(TAG, "start copying time: " + copyTime + " drawing option: " + drawing_option);
									}
									// startScan sets isFirstEditing, so the first edit after a
									// scan copies the stitched result to originTempImage here;
									// once the file is cached, the else branch below makes this
									// copy instead.
									if (isFirstEditing && drawing_option == EDIT_DRAWING && originTempImage != null
											&& scanTempImage != null) {
										Unity.copyFile(scanTempImage, originTempImage);
										isFirstEditing = false;
									}
									if (isDebug) {
										Log.e(TAG, "total copy time: "
												+ (java.lang.System.nanoTime() - copyTime) / 1E09);
									}
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The stitched bitmap is freed once written; only the file is kept.
							if (!combinedBitmap.isRecycled()) {
								combinedBitmap.recycle();
							}
						}
					}
				}
			} else {
				// Cached file: no stitching, only the copy for editing.
				if (drawing_option == EDIT_DRAWING && originTempImage != null && scanTempImage != null) {
					try {
						Unity.copyFile(scanTempImage, originTempImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread and opens a screen only when the file was written whole. Save
		 * passes the path in a one-element array to the folder screen; Edit starts the editor with
		 * EDIT_DRAWING as request code, so its result reaches onActivityResult.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (scanTempImage != null && isCached) {
				switch (drawing_option) {
				case SAVE_DRAWING:
					Intent goToB2 = new Intent(A5_Scan_Activity.this, B2_Select_Folder_Activity.class);
					Bundle goToB2_b = new Bundle();
					goToB2_b.putStringArray("paths", new String[] { scanTempImage.getAbsolutePath() });
					goToB2_b.putBoolean("changeName", true);
					goToB2_b.putBoolean("isCoping", true);
					goToB2.putExtras(goToB2_b);
					startActivity(goToB2);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
					break;
				case EDIT_DRAWING:
					Intent goToB1 = new Intent(A5_Scan_Activity.this, B1_Edit_Image_Activity.class);
					Bundle goToB1_b = new Bundle();
					goToB1_b.putString("path", scanTempImage.getAbsolutePath());
					goToB1_b.putBoolean("isCoping", true);
					goToB1.putExtras(goToB1_b);
					startActivityForResult(goToB1, EDIT_DRAWING);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
					break;
				}
			}
		}
	}

	/**
	 * Static, so its value is shared by every instance of this activity; startScan sets it and the
	 * caching task clears it after the first edit copy.
	 */
	public static boolean isFirstEditing = false;

	/**
	 * Polls imageByteArrayQueue every 50 ms and turns each frame into an accepted strip, or stops
	 * the scan when the strip is too wide. After terminate, it ends once its current pass
	 * finishes; STOP_SCAN and the receiver at the end of the stream both call it.
	 */
	private class ScaleImageThread extends Thread {
		/**
		 * volatile because terminate is called from other threads.
		 */
		private volatile boolean isContinue = true;
		private float scale;
		private InputStream is;
		/**
		 * Counts handled frames; it names the test files and sets how often garbage is collected.
		 */
		private int scale_count = 0;

		@SuppressWarnings("unused")
		@Override
		public void run() {
			while (isContinue) {
				try {
					// Frames are taken oldest first.
					if (imageByteArrayQueue.size() > 0) {
						if (isDebug){
						Log.e(TAG, "scale count: " + scale_count);
						}
						if (isDebug ){
						Log.e(TAG, "Byte array size: " + imageByteArrayQueue.size());
						}
						byte[] data = imageByteArrayQueue.remove(0);
						// checkJpegFrame reads the first 30 bytes, so frames of 31 bytes or fewer
						// are dropped.
						if (data == null || data.length <= 31) {
							// too short to hold a frame header, skipped
						} else {
							// The header is read as text from the first 30 bytes in the platform
							// charset; the JPEG data begins at the returned offset.
							int offset = checkJpegFrame(new String(data, 0, 30));
							if (isDebug) {
								Log.e(TAG, "Receiving: " + isReceiving + " offset: " + offset);
							}
							// A frame without a readable header is dropped; the count is raised
							// here because continue skips the increment at the end of the pass.
							if (offset < 0 || offset > data.length) {
								scale_count++;
								Thread.sleep(50);
								continue;
							}
							byte[] temp = new byte[data.length - offset];
							System.arraycopy(data, offset, temp, 0, data.length - offset);
							if (isDebug) {
								Log.d(TAG, scale_count + " scale 2 content size: " + temp.length);
							}
							// Collects garbage on every fifth frame, at scale_count 0, 5, 10 and
							// so on.
							if (scale_count % 5 == 0) {
								java.lang.System.gc();
							}
							Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length, opts);
							if (bitmap != null) {
								// totalWidth comes from the first strip only, so the width tests
								// below give the same answer for each strip of a scan. totalHeight
								// grows for every decoded strip, including one that is then
								// rejected.
								if (totalWidth == 0) {
									totalWidth = bitmap.getWidth();
								}
								totalHeight += bitmap.getHeight();
								if (isDebug) {
									Log.e(TAG, "origin w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());
								}
								// Scales to the screen width: on a screen 800 wide, a strip 1600
								// by 200 gets scale 0.5 and becomes 800 by 100. matrix is reset
								// first because postScale multiplies onto what it already holds.
								scale = (float) (ui.screenWidth) / bitmap.getWidth();
								matrix.reset();
								matrix.postScale(scale, scale);
								scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
								 if (scaledBitmap == null){
								 Log.e("aaa", "[ScaleImageThread]scaledBitmap is null");
								 }
								if (isDebug) {
									Log.e(TAG, "total width: " + totalWidth + " h: " + totalHeight + "  LOW: 3072");
								}
								if (isDebug ){
								Log.e(TAG, "total ram: " + my.getTotalRAM());
								}
								// Over MIDDLE_QUALITY stops the scan with SCAN_ERROR2; over
								// LOW_QUALITY on a device below MAX_TOTAL_MEMORY stops it with
								// SCAN_ERROR1. terminate only ends the loop after this pass, and
								// the stop and alert run on the main thread.
								if (totalWidth > MyData.MIDDLE_QUALITY) {
									terminate();
									handler.post(new Runnable() {
										@Override
										public void run() {
											stopScanning(scanImageQueue.size() > 0);
											A5_Scan_Activity.this.showMyAlertDialog(true, getString(R.string.SCAN_ERROR2), null);
										}
									});
								} else if ((totalWidth > MyData.LOW_QUALITY) && my.getTotalRAM() < MyData.MAX_TOTAL_MEMORY) {
									terminate();
									handler.post(new Runnable() {
										@Override
										public void run() {
											stopScanning(scanImageQueue.size() > 0);
											showMyAlertDialog(true, getString(R.string.SCAN_ERROR1), null);
										}
									});
								} else {
									// Accepted: the header-less bytes are kept for stitching and
									// the scaled copy is queued for display.
									scanImageQueue.add(temp);
									if (scaledBitmap == null){
										 Log.e("aaa", "[ScaleImageThread 505] scaledBitmap is null");
										 }
									WeakReference<Bitmap> WeakRef = new WeakReference<Bitmap>(scaledBitmap);
									scaledBitmapQueue.add(WeakRef);
									if (isDebug) {
										Log.e(TAG, "2 Free memory: " + Runtime.getRuntime().freeMemory() / 1024L);
									}
								}
								// Test mode writes each decoded strip under a zero-padded count,
								// such as 0007.jpg for count 7; strips that fail to decode get a
								// _fail suffix.
								if (isTesting) {
									FileOutputStream fos;
									try {
										fos = new FileOutputStream(new File(TEST_DIR, String.format("%04d", scale_count) + ".jpg"));
										try {
											fos.write(temp);
											fos.flush();
											fos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								}
							} else {
								if (isDebug) {
									Log.e(TAG, scale_count + "create bitmap null.");
								}
								if (isTesting) {
									FileOutputStream fos;
									try {
										fos = new FileOutputStream(new File(TEST_DIR, String.format("%04d", scale_count) + "_fail" + ".jpg"));
										try {
											fos.write(temp);
											fos.flush();
											fos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								}
							}
							try{
							if (is != null ){
								is.reset();
							}
							}catch (IOException e) {
								if (isDebug){
								if (e != null && e.getMessage() != null){
								Log.e(TAG, "input reset exception: " + e.getMessage());
							}
							}
							}
						}
						scale_count++;
					}
					// Pauses between polls so an empty queue does not keep the thread busy.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}

		public void terminate() {
			isContinue = false;
		}
	}

	/**
	 * Adds one strip to the screen on the main thread, sized to the scaled bitmap, then scrolls to
	 * the bottom so the newest strip is in view. A null bitmap, such as one collected before it
	 * was taken, is logged; the ImageView is still created but gets no size or image.
	 */
	private class SetImageOnUIThread implements Runnable {
		private Bitmap scaledBitmap;

		public SetImageOnUIThread(Bitmap scaledBitmap) {
			this.scaledBitmap = scaledBitmap;
		}

		public void run() {
			ImageView iv_image = ui.createImageView(ll_image, 0, 0, 0, 0, 0, 0,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
			if ( scaledBitmap == null ){
				Log.e("aaa", "[SetImageOnUIThread]scaledBitmap is null");
			}else{
			LayoutParams params_image = new LayoutParams(scaledBitmap.getWidth(), scaledBitmap.getHeight());
			params_image.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			iv_image.setLayoutParams(params_image);
			iv_image.setBackgroundDrawable(new BitmapDrawable(scaledBitmap));
			if (isDebug) {
				Log.e(TAG, "set image : " + ++image_count);
			}
			// The scroll is posted so it runs after this runnable returns.
			mScrollView.post(new Runnable() {
				public void run() {
					mScrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
			}
		}
	};

	/**
	 * Drains scaledBitmapQueue oldest first, handing one strip to the main thread every 50 ms, and
	 * checks every 50 ms while the queue is empty. It runs from the first frame until myDestroy
	 * calls terminate.
	 */
	private class SetImageThread extends Thread {
		private boolean isContinue = true;

		@SuppressWarnings("unused")
		@Override
		public void run() {
			while (isContinue) {
				try {
					while (scaledBitmapQueue.size() > 0) {
						WeakReference<Bitmap> WeakRef = scaledBitmapQueue.remove(0);
						// get returns null if the collector has taken the bitmap;
						// SetImageOnUIThread handles that case.
						Bitmap scaledBitmap = WeakRef.get();
						runOnUiThread(new SetImageOnUIThread(scaledBitmap));
						sleep(50);
					}
					sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		}

		public void terminate() {
			isContinue = false;
		}
	}

	/**
	 * Formats date with the given SimpleDateFormat pattern; it names the test folders.
	 */
	private String dateToString(Date date, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	/**
	 * Builds the activity's state and must run before any view or thread touches the queues, temp
	 * files or opts. The two lists shared between threads are wrapped as synchronized lists.
	 */
	private void init() {
		draw_btn_unclick = ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click = ui.readBitmapDrawableForWR(R.drawable.btn_bg2);
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		isScanning = false;
		isReceiving = false;
		imageByteArrayQueue = Collections.synchronizedList(new ArrayList<byte[]>());
		scanImageQueue = new ArrayList<byte[]>();
		scaledBitmapQueue = Collections.synchronizedList(new ArrayList<WeakReference<Bitmap>>());
		matrix = new Matrix();
		// The stitched result and the copy kept for editing have fixed names under my.TEMP_PATH,
		// so each scan overwrites the last one.
		scanTempImage = new File(my.TEMP_PATH, "scanTempImage.jpg");
		originTempImage = new File(my.TEMP_PATH, "scanOriginImage.jpg");
		cachingDataTask = new AsyncCachingDataTask();
		drawing_option = -1;
		isCached = false;
		// Shared decode options for the strips; inPurgeable lets decoded pixels be dropped and
		// decoded again under memory pressure on platforms that honor it.
		opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		baOutputStream = new ByteArrayOutputStream();
		if (isDebug) {
			Log.e(TAG, "total: " + my.getTotalRAM());
		}
		// Test folder base: the public DCIM folder, or its 100ANDRO subfolder when that exists,
		// then a Jalledor subfolder that is created if missing.
		TEST_DIR_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		File dcim_dir = new File(TEST_DIR_PATH);
		if (dcim_dir.isDirectory()) {
			File andro_dir = new File(TEST_DIR_PATH, "100ANDRO");
			if (isDebug) {
				Log.e(TAG, "andro dir: " + andro_dir.getAbsolutePath());
			}
			if (andro_dir.isDirectory()) {
				TEST_DIR_PATH = andro_dir.getAbsolutePath();
			}
		} else {
			dcim_dir.mkdir();
		}
		File test_dir = new File(TEST_DIR_PATH, "Jalledor");
		if (!test_dir.isDirectory()) {
			test_dir.mkdir();
		}
		TEST_DIR_PATH = test_dir.getAbsolutePath();
	}

	/**
	 * Builds the screen: a scroll view of strips, a hidden top bar with Back, Save and Edit, a
	 * progress label, the bottom bar with the Scan button, and the caching dialog. Buttons act on
	 * ACTION_DOWN and return true, so they also receive ACTION_UP, which restores their
	 * background.
	 */
	@Override
	void myCreateView() {
		
		init();
		main.setBackgroundColor(Color.BLACK);
		mScrollView = ui.createScrollView(main, 0, ViewGroup.LayoutParams.FILL_PARENT, 850,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		mScrollView.setBackgroundColor(Color.BLACK);
		ll_image = ui.createLinearLayout(mScrollView, 0, true,
				ViewGroup.LayoutParams.FILL_PARENT, 850, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		BitmapFactory.Options opts_top = ui.getImageWH(R.drawable.top_bar_bg, false);
		fl_top_bar = ui.createFrameLayout(main, 0, opts_top.outWidth, opts_top.outHeight, Gravity.TOP,
				0, 0, 0, 0);
		fl_top_bar.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		fl_top_bar.setVisibility(View.GONE);
		FrameLayout fl_top_btn = ui.createFrameLayout(fl_top_bar, R.drawable.top_bar_bg, 0, 0,
				Gravity.TOP, 0, 0, 0, 0);
		fl_back = ui.createFrameLayout(fl_top_btn, R.drawable.top_btn_bg1, 0, 0,
				Gravity.CENTER_VERTICAL | Gravity.LEFT, 15, 0, 0, 0);
		fl_back.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);
					// Back only restores the bottom bar and the taller layout; the strips stay.
					goToBack();
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		TextView tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 26,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT,
				Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);
		fl_save = ui.createFrameLayout(fl_top_btn, R.drawable.top_btn_bg1, 0, 0,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 150, 0);
		fl_save.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_save.setBackgroundDrawable(draw_top_btn2);
					// drawing_option is set before the task runs, since doInBackground and
					// onPostExecute both read it.
					drawing_option = SAVE_DRAWING;
					runCachingDataTask();
					break;
				case MotionEvent.ACTION_UP:
					fl_save.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		TextView tv_save = ui.createTextView(fl_save, 0, getString(R.string.SAVE), 26,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT,
				Gravity.CENTER, 0, 0, 0, 0);
		tv_save.setShadowLayer(1, 2, 2, Color.BLACK);
		fl_edit = ui
				.createFrameLayout(fl_top_btn, R.drawable.top_btn_bg1, 0, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 15, 0);
		fl_edit.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_edit.setBackgroundDrawable(draw_top_btn2);
					drawing_option = EDIT_DRAWING;
					runCachingDataTask();
					break;
				case MotionEvent.ACTION_UP:
					fl_edit.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		TextView tv_edit = ui.createTextView(fl_edit, 0, getString(R.string.EDIT), 26,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT,
				Gravity.CENTER, 0, 0, 0, 0);
		tv_edit.setShadowLayer(1, 2, 2, Color.BLACK);
		fl_progress = ui.createFrameLayout(main, 0, 180, 160, Gravity.CENTER, 0, 0, 0, 30);
		fl_progress.setVisibility(View.GONE);
		tv_progress = ui.createTextView(fl_progress, 0, getString(R.string.SYNCHRONIZING), 26,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		tv_progress.setTypeface(my.font_face);
		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg2, 0, 0, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, 79);
		fl_start = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER, 10, 0, 0, 0);
		fl_start.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fl_start.setBackgroundDrawable(draw_btn_click);
					// The same button starts and stops. A scan starts only when both connection
					// checks pass and getDPI returns 0, 1 or 2; any other value does nothing.
					if (isScanning) {
						stopScanning(true);
					} else {
						if (my != null && my.isConnected() && my.remoteInfo != null
								&& my.remoteInfo.isConnected()) {
							switch (my.remoteInfo.getDPI()) {
							case 0:
							case 1:
							case 2:
								startScan();
								break;
							}
						} else {
							showMyAlertDialog(true, getString(R.string.CONNECTION_FAILED), null);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_start.setBackgroundDrawable(draw_btn_unclick);
					break;
				}
				return true;
			}

			// Resets isFirstEditing and isCached so the new scan is stitched and copied afresh,
			// then asks the handler to open the connection.
			private void startScan() {
				isFirstEditing = true;
				isScanning = true;
				isCached = false;
				tv_start.setText(R.string.STOP);
				handler.sendEmptyMessage(START_SCAN);
				fl_progress.setVisibility(View.VISIBLE);
			}
		});
		tv_start = ui.createTextView(fl_start, 0, getString(R.string.SCAN), 20, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_start.setTypeface(my.font_face);
		// Not cancelable, so the user waits for the caching task to finish.
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.CACHING_DATA));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		createBottom(main);
	}

	@Override
	void myChangeView(boolean isLandscape) {
	}

	/**
	 * Must run on the main thread, as it changes views. It clears isScanning before sending
	 * STOP_SCAN, so the socket error caused by the close is not reported as a failure. The top bar
	 * and a shorter, lower scroll area replace the bottom bar only when isShowTopBar is true and
	 * strips exist.
	 */
	private void stopScanning(boolean isShowTopBar) {
		isScanning = false;
		tv_start.setText(R.string.SCAN);
		tv_progress.setText(R.string.SYNCHRONIZING);
		fl_progress.setVisibility(View.GONE);
		if (handler != null) {
			handler.sendEmptyMessage(STOP_SCAN);
		}
		if (isShowTopBar && scanImageQueue.size() > 0) {
			fl_btn.setVisibility(View.GONE);
			fl_top_bar.setVisibility(View.VISIBLE);
			set_object_width_height_gravity_position(mScrollView, 0, ViewGroup.LayoutParams.FILL_PARENT,
					760, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 85, 0, 0, null, 0);
			set_object_width_height_gravity_position(ll_image, 0, ViewGroup.LayoutParams.FILL_PARENT, 760,
					Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null, 0);
		}
	}

	/**
	 * Undoes the layout change of stopScanning: bottom bar shown, top bar hidden, scroll area back
	 * to full height.
	 */
	private void goToBack() {
		fl_btn.setVisibility(View.VISIBLE);
		fl_top_bar.setVisibility(View.GONE);
		set_object_width_height_gravity_position(mScrollView, 0, ViewGroup.LayoutParams.FILL_PARENT, 850,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null, 0);
		set_object_width_height_gravity_position(ll_image, 0, ViewGroup.LayoutParams.FILL_PARENT, 850,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null, 0);
	}

	/**
	 * An AsyncTask runs only once, so each press builds a new one after cancelling the old one.
	 */
	private void createCachingDataTask() {
		closeCachingDataTask();
		cachingDataTask = new AsyncCachingDataTask();
	}

	private void runCachingDataTask() {
		createCachingDataTask();
		cachingDataTask.execute((Void) null);
	}

	/**
	 * cancel(true) also interrupts a running doInBackground. The field is cleared only when the
	 * task ended up cancelled; a task that had already finished keeps its reference, which
	 * createCachingDataTask then replaces.
	 */
	public void closeCachingDataTask() {
		if (cachingDataTask != null) {
			cachingDataTask.cancel(true);
			if (cachingDataTask.isCancelled()) {
				cachingDataTask = null;
			}
		}
	}

	/**
	 * Decodes a file sized for the screen. The first pass reads only the bounds, computeSampleSize
	 * picks a step from them and ui.screenWxH, and the second pass decodes in RGB_565. It tries
	 * three times, catching OutOfMemoryError and waiting 100 ms between tries, and returns null if
	 * all three fail.
	 */
	private Bitmap getBitmapFromFile(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap bm = null;
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		opts.inSampleSize = Velbetor_UI.computeSampleSize(opts, -1, ui.screenWxH);
		opts.inDither = false;
		opts.inPurgeable = false;
		opts.inInputShareable = true;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			// inNativeAlloc is looked up by reflection, so where the field is absent or cannot be
			// set, the option is just left out.
			Field inNativeAlloc = BitmapFactory.Options.class.getField("inNativeAlloc");
			inNativeAlloc.setBoolean(opts, true);
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}
		int retry = 3;
		while (retry-- > 0) {
			try {
				bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if (bm != null)
				break;
			SystemClock.sleep(100);
		}
		return bm;
	}

	/**
	 * Handles the edit screen's result. isExiting finishes the activity and calls exit; isDeleting
	 * clears the strips and deletes the file at path. Otherwise originTempImage is shown as one
	 * image at screen width and copied back to scanTempImage. isCached stays set, so a later Save
	 * or Edit uses that copied file instead of stitching the strips again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// data is null when the edit screen ends without a result, e.g. on back.
		String path = data != null ? data.getStringExtra("image_path") : null;
		if (requestCode == EDIT_DRAWING && resultCode == Activity.RESULT_OK && data != null) {
			if (data.getBooleanExtra("isExiting", false)) {
				activity.finish();
				exit();
			} else {
				if (path != null) {
					if (data.getBooleanExtra("isDeleting", false)) {
						imageByteArrayQueue.clear();
						ll_image.removeAllViews();
						new File(path).delete();
					} else {
						if (originTempImage != null && imageByteArrayQueue != null) {
							if (isDebug) {
								Log.e(TAG, "path: " + path);
							}
							imageByteArrayQueue.clear();
							ll_image.removeAllViews();
							Bitmap bitmap = getBitmapFromFile(originTempImage);
							if (bitmap != null) {
								ImageView iv_image = ui.createImageView(ll_image, 0, 0, 0, 0, 0, 0,
										Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
								// Keeps the aspect ratio at screen width: a 1200 by 3000 image on
								// a screen 600 wide is shown 1500 high.
								float scale = (float) ui.screenWidth / bitmap.getWidth();
								LayoutParams params_image = new LayoutParams(LayoutParams.FILL_PARENT,
										(int) (bitmap.getHeight() * scale));
								params_image.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								iv_image.setLayoutParams(params_image);
								iv_image.setBackgroundDrawable(new BitmapDrawable(bitmap));
								try {
									Unity.copyFile(originTempImage, scanTempImage);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
		// Marks this screen as current when arriving from home, and passes the old and new values
		// to changeBtnBg.
		if (my.now_act == MyData.HOME) {
			my.now_act = MyData.SCAN;
			super.changeBtnBg(MyData.HOME, my.now_act);
		}
		if (isDebug) {
			Log.e(TAG, "isConnected: " + my.remoteInfo.isConnected());
		}
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
	}

	/**
	 * Cancels the task, closes the connection, ends the worker threads and deletes the stitched
	 * file. Only START_SCAN and SHOW_SOCKET_FAIL are removed from the queue, so the STOP_SCAN sent
	 * first still runs, because the message keeps its own reference to the handler after the field
	 * is cleared. With handler null, later receiver errors are printed instead of reported.
	 */
	@Override
	void myDestroy() {
		closeCachingDataTask();
		handler.sendEmptyMessage(STOP_SCAN);
		if (scanTempImage != null && scanTempImage.isFile()) {
			scanTempImage.delete();
			scanTempImage = null;
		}
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		if (scaleImageThread != null) {
			scaleImageThread.terminate();
			scaleImageThread = null;
		}
		if (setImageThread != null) {
			setImageThread.terminate();
			setImageThread = null;
		}

		if (handler != null) {
			handler.removeMessages(START_SCAN);
			handler.removeMessages(SHOW_SOCKET_FAIL);
			handler = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (testThread != null) {
			testThread.closeSocket();
			testThread = null;
		}
		java.lang.System.gc();
	}
}

/*
 * Uploads the content behind a Uri in stages over a TSChannel and a DTC stream connection. A
 * scheduler request made with Token1 of a token pair tells how many bytes the server already
 * holds; the source skips that many, and the rest goes out in framed chunks over a connection
 * opened with Token2, ended by an empty frame. UploadContext carries the state between calls:
 * callers either run start, then nextStep repeatedly, then stop, or make one blocking call to
 * blockUploadFile.
 */
package com.melraro.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.common.C;
import com.melraro.log.Log;
import com.melraro.va.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UploadHelper {

	public static String TAG = UploadHelper.class.getSimpleName();
	
	/**
	 * Only mUri, mTimeSecond, mName, mID and mUploaded pass through a Parcel, in the same order on
	 * both sides; the stream, buffer, DTC and stage do not, so a context read from a Parcel must
	 * go through start again.
	 */
	public static class UploadContext implements Parcelable{
		public Uri mUri;
		public long mTimeSecond;
		public String mName;
		public String mID;
		/**
		 * Byte offset of the source already on the server: set from the scheduler's Length reply,
		 * then raised by each chunk nextStep sends.
		 */
		public long mUploaded;

		public UploadContext() {
		}

		protected UploadContext(Parcel in) {
			mUri = in.readParcelable(Uri.class.getClassLoader());
			mTimeSecond = in.readLong();
			mName = in.readString();
			mID = in.readString();
			mUploaded = in.readLong();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(mUri, flags);
			dest.writeLong(mTimeSecond);
			dest.writeString(mName);
			dest.writeString(mID);
			dest.writeLong(mUploaded);
		}

		public static final Creator<UploadContext> CREATOR = new Creator<UploadContext>() {
			@Override
			public UploadContext createFromParcel(Parcel in) {
				return new UploadContext(in);
			}

			@Override
			public UploadContext[] newArray(int size) {
				return new UploadContext[size];
			}
		};
		
		public ByteBuffer mBuffer;
		public DTC.FrameInfo mFrameInfo;
		public int mTotalLength;
		public boolean mEOF;
		
		private int mStatus;
		private TSChannel mChannel;
		private Context mContext;
		private Bundle mTokenPair;
		public InputStream mInputStream;
		public DTC mDTC;
		private String[] mReasons;
	}


	/**
	 * Must run before nextStep: it sets the stage to 0, gives a fresh token pair Bundle and opens
	 * the source, whose available() value becomes mTotalLength.
	 */
	public static void start(Context ctx,UploadContext context,TSChannel channel,String... reason)
			throws IOException {
		context.mContext = ctx.getApplicationContext();
		context.mChannel = channel;
		context.mReasons = reason;

		context.mStatus = 0;
		context.mTokenPair = new Bundle();
		context.mInputStream = ctx.getContentResolver().openInputStream(context.mUri);
		context.mTotalLength = context.mInputStream.available();
		context.mEOF = false;
	}

	/**
	 * Advances the upload state machine by one step:
	 * token request, upload request, connect, send data, run.
	 */
	public static int nextStep(UploadContext context) throws InterruptedException, ParserConfigurationException, SAXException, IOException{
		// Each call does one stage and returns its result; a nonzero result leaves mStatus as it
		// was, so the next call repeats that stage.
		int ret = 0;
		switch (context.mStatus) {
		case 0:
			Log.d(TAG, "1 step one,request token");
			ret = MCHelper.requestTokenPair(context.mChannel, context.mTokenPair);
			if (ret == 0) {
				context.mStatus++;
			}
			break;
		case 1:
			MCHelper.StreamInfo si = new MCHelper.StreamInfo();
			si.mIP = context.mTokenPair.getString("IP");
			si.mPort = context.mTokenPair.getInt("Port");
			si.mToken = context.mTokenPair.getString("Token1");
			Log.d(TAG, "2 step one,requestUploadFile");
			ret = requestUploadFile(context.mChannel, si, context, context.mReasons);
			if (ret == 0) {
				context.mStatus++;
				// Resumes at the offset the server reported, e.g. a Length of 204800 skips the
				// first 204800 bytes.
				context.mInputStream.skip(context.mUploaded);
			}
			
			break;
		case 2:
			Bundle tokenPair = context.mTokenPair;

			DTC dtc = new DTC();
			si = new MCHelper.StreamInfo();
			si.mIP = tokenPair.getString("IP");
			si.mPort = tokenPair.getInt("Port");
			si.mToken = tokenPair.getString("Token2");
			
			ret = dtc.create(si.mIP, si.mPort, si.mToken, "", "", "");
			if (ret == 0) {
				// Kept as soon as create succeeds, so stop can close it even when the connect poll
				// fails.
				context.mDTC = dtc;
				do {
					ret = dtc.getConnectStatus();
					if (ret == DTC.E_WOULDBLOCK)
						Thread.sleep(100);
				} while (ret == DTC.E_WOULDBLOCK);

				if (ret == 0) {
					context.mStatus++;
					
					// 102400 bytes, 12 of them header, so one frame carries at most 102388 bytes
					// of file data.
					ByteBuffer buff = ByteBuffer.allocate(100 * 1024);
					DTC.FrameInfo frameInfo = new DTC.FrameInfo();
					frameInfo.mFrameType = Frame.FRAME_TYPE_DATA;

					context.mBuffer = buff;
					context.mFrameInfo = frameInfo;
				}
			}
			break;
		case 3:
			ByteBuffer inBuffer = context.mBuffer;

			// leave room for the 12-byte frame header
			inBuffer.clear();
			inBuffer.position(12);

			ret = 0;
			dtc = context.mDTC;
			DTC.FrameInfo frameInfo = context.mFrameInfo;
			InputStream inputStream = context.mInputStream;

			ByteBuffer buff = inBuffer;
			int len = -1;
			// Reads straight into the backing array after the header gap; -1 means end of file and
			// falls through to send the empty frame.
			len = inputStream.read(buff.array(), buff.position(), buff.remaining());
			if (len > 0) {
				Log.d(TAG, String.format("read byte:%d", len));
				// Trims to header plus data, e.g. 500 bytes read gives limit 512, then rewinds so
				// the header is written in place.
				inBuffer.limit(12 + len);
				inBuffer.position(0);

				// Header, big-endian as ByteBuffer writes by default: 4 bytes of epoch seconds,
				// the low 32 bits of epoch milliseconds, bytes 1 and 0, then a zero short, 12
				// bytes in all; the final rewind exposes the whole frame to sendFrame.
				inBuffer.putInt((int) (System.currentTimeMillis() / 1000));
				inBuffer.putInt((int) System.currentTimeMillis());
				inBuffer.put((byte) 1);
				inBuffer.put((byte) 0);
				inBuffer.putShort((short) 0);
				inBuffer.position(0);

				frameInfo.mFrameNO++;
			}else if(len == 0){
				// No data yet: returns 0 with the stage unchanged, so the next call reads again.
				Thread.sleep(10);
				break;
			}

			// Retries every 10 ms while the send would block; any other nonzero result ends the
			// loop and is returned.
			do {
				if (len > 0) {
					ret = dtc.sendFrame(inBuffer, frameInfo);
				} else {
					ret = dtc.sendEmptyFrame();
				}

				if (ret == DTC.E_WOULDBLOCK) {
					Thread.sleep(10);
				}else if(ret != 0){
					break;
				}

			} while (ret == DTC.E_WOULDBLOCK);

			if (ret == 0) {
				if (len > 0) {
					// Counted only after a successful send.
					context.mUploaded += len;
				} else {
					// send done
					context.mStatus++;
				}
			}
			break;
		case 4:
			dtc = context.mDTC;
			// This stage never advances and always returns 0; completion shows only through mEOF,
			// set once run returns a negative value, so callers watch mEOF to stop calling.
			ret = dtc.run();
			if(ret < 0)
				context.mEOF = true;
			ret = 0;
			break;
		default:
			ret = -1;
			break;
		}
		return ret;
	}
	
	/**
	 * Closes and nulls the DTC and the stream, so a second call finds nothing to close; mStatus is
	 * left as it is.
	 */
	public static void stop(UploadContext context) throws IOException{
		DTC dtc = context.mDTC;
		if(dtc != null){
			dtc.close();
			context.mDTC = null;
		}
		InputStream fs = context.mInputStream;
		if(fs != null){
			fs.close();
			context.mInputStream = null;
		}
	}
	
	public static int blockUploadFile(Context ctx,UploadContext context,TSChannel channel,String... reason) throws IOException, InterruptedException, ParserConfigurationException, SAXException
	{
		// Runs the stages of nextStep in one call on the calling thread and returns the first
		// nonzero result, or 0 once the empty end frame is sent.
		int ret = 0;
		
		start(ctx, context, channel, reason);
		
		Log.d(TAG, String.format("context.length:%d,ID:%s", context.mUploaded,context.mID));

		Bundle tokenPair = context.mTokenPair;
		// the token pair and the upload itself are requested first, as nextStep does
		ret = MCHelper.requestTokenPair(channel, tokenPair);
		if (ret != 0) {
			return ret;
		}
		MCHelper.StreamInfo upload = new MCHelper.StreamInfo();
		upload.mIP = tokenPair.getString("IP");
		upload.mPort = tokenPair.getInt("Port");
		upload.mToken = tokenPair.getString("Token1");
		ret = requestUploadFile(channel, upload, context, reason);
		if (ret != 0) {
			return ret;
		}

		DTC dtc = new DTC();
		MCHelper.StreamInfo si = new MCHelper.StreamInfo();
		si.mIP = tokenPair.getString("IP");
		si.mPort = tokenPair.getInt("Port");
		si.mToken = tokenPair.getString("Token2");
		InputStream inputStream = null;

		ret = dtc.create(si.mIP, si.mPort, si.mToken, "", "", "");

		if (ret == 0) {
			try {
				do {
					ret = dtc.getConnectStatus();
					if (ret == DTC.E_WOULDBLOCK)
						Thread.sleep(100);
				} while (ret == DTC.E_WOULDBLOCK);

				ByteBuffer inBuffer = ByteBuffer.allocate(100 * 1024);
				DTC.FrameInfo frameInfo = new DTC.FrameInfo();
				frameInfo.mFrameType = Frame.FRAME_TYPE_DATA;

				inputStream = ctx.getContentResolver().openInputStream(context.mUri);

				inputStream.skip(context.mUploaded);

				// Runs only while ret is 0, so a failed connect poll skips the transfer and its
				// status is returned after the finally block closes the DTC.
				while (ret == 0) {
					// leave room for the 12-byte frame header
					inBuffer.clear();
					inBuffer.position(12);

					ByteBuffer buff = inBuffer;
					int len = inputStream.read(buff.array(), buff.position(), buff.remaining());
					if (len > 0) {
						Log.d(TAG, String.format("read byte:%d", len));
						inBuffer.limit(12 + len);
						inBuffer.position(0);

						inBuffer.putInt((int) (System.currentTimeMillis() / 1000));
						inBuffer.putInt((int) System.currentTimeMillis());
						inBuffer.put((byte) 1);
						inBuffer.put((byte) 0);
						inBuffer.putShort((short) 0);
						inBuffer.position(0);

						frameInfo.mFrameNO++;
					}else if(len == 0){
						Thread.sleep(10);
						continue;
					}

					do {
						if (len > 0) {
							ret = dtc.sendFrame(inBuffer, frameInfo);
						} else {
							ret = dtc.sendEmptyFrame();
						}

						if (ret == DTC.E_WOULDBLOCK) {
							Thread.sleep(10);
						}else if(ret != 0){
							break;
						}

					} while (ret == DTC.E_WOULDBLOCK);
					if (len < 0) {
						// end of the file: the empty frame was the last to send
						break;
					}
				}
			} finally {
				dtc.close();
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}

		return ret;
	}

	private static int requestUploadFile(TSChannel channel, MCHelper.StreamInfo si,UploadContext context,
			String... reason)
			throws ParserConfigurationException, InterruptedException,
			SAXException, IOException {
		int ret = 0;

		// Builds a C_CSS_UploadFile request carrying an empty ID, the name, a 30-day reserve, the
		// time and the endpoint and token from si, which both callers fill with Token1.
		Element param = MCHelper.generateCommonCTLRoot1(channel,
				"C_CSS_UploadFile", new MCHelper.ResInfo(null, "ST", 0));
		TSXMLHelper.addAttrs(param, "ID", "", "Name", context.mName, "ReserveDay",
				30, "Time", context.mTimeSecond, "IP", si.mIP, "Port", si.mPort, "Token",
				si.mToken);
		// One Reason element per reason; null or empty strings are dropped.
		for (String r : reason) {
			if (!TextUtils.isEmpty(r)) {
				Element element = TSXMLHelper.createElement(param, "Reason");
				TSXMLHelper.createText(element, r);
			}
		}

		Element[] params = {param};
		ret = MCHelper.requestCommonResp(params, C.ROUT_CSS_Scheduler, null,
				new String[]{"C_CSS_UploadFile"}, channel);
		if (ret == 0) {
			// Read from params[0] after the call; a missing or non-numeric Length, or one above
			// Integer.MAX_VALUE, makes parseInt throw NumberFormatException.
			context.mUploaded = Integer.parseInt(params[0].getAttribute("Length"));
			context.mID = params[0].getAttribute("ID");
		}
		return ret;
	}

}

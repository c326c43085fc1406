/*
 * Wraps the platform's XML request protocol for a client. Each request is built as a Msg/Cmd/Param
 * document by generateCommonCTLRoot1 and sent over a TSChannel (an MC is passed as one) by
 * requestCommonResp or requestNoResp, and the answering Cmd's Param is read back. The query
 * methods turn those Param elements into the resource tree: domain roads, PeerUnit devices, their
 * resources and PUGroup groups. The stream methods turn them into a server address and token, and
 * the PTZ methods send commands without waiting for a reply. login instead starts an MC's loop and
 * blocks until that MC broadcasts its creation result locally or LOGIN_TIMEOUT_SECONDS pass. The
 * requesting methods return 0 or an error code and fill their outputs only on 0.
 */
package com.melraro.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;
import com.melraro.common.C;
import com.melraro.log.Log;
import com.melraro.va.Mp4Recorder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * 平台客户端的公共操作：登录/注销、资源树查询、取流、回放、云台控制。
 * 请求报文：&lt;Msg Name="CUCommonMsgReq"&gt;&lt;Cmd Type ID EPID Prio PUID ResType ResIdx&gt;&lt;Param .../&gt;&lt;/Cmd&gt;&lt;/Msg&gt;，
 * 应答报文：&lt;Msg Name="CUCommonMsgRsp"&gt;&lt;Cmd ID Error&gt;&lt;Param .../&gt;&lt;/Cmd&gt;&lt;/Msg&gt;。
 */
public class MCHelper {
	/**
	 * Log tag for the login timeout and PTZ failure warnings.
	 */
	private static final String TAG = "MCHelper";

	/** 等待登录结果（action_mc_created）的最长时间 */
	public static final int LOGIN_TIMEOUT_SECONDS = 20;
	/**
	 * Client type given to every MC that login creates.
	 */
	public static final String CLIENT_TYPE = "CU";
	/** 应答里缺少所请求的命令 */
	public static final int E_BAD_RESPONSE = -1;

	/**
	 * Parcelable, written and read in the order PUID, type, index.
	 */
	public static class ResInfo implements Parcelable {
		public String mPuid;
		public String mResType;
		public int mResIdx;

		public ResInfo(String puid, String resType, int idx) {
			mPuid = puid;
			mResType = resType;
			mResIdx = idx;
		}

		protected ResInfo(Parcel in) {
			mPuid = in.readString();
			mResType = in.readString();
			mResIdx = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mPuid);
			dest.writeString(mResType);
			dest.writeInt(mResIdx);
		}

		public static final Creator<ResInfo> CREATOR = new Creator<ResInfo>() {
			@Override
			public ResInfo createFromParcel(Parcel in) {
				return new ResInfo(in);
			}

			@Override
			public ResInfo[] newArray(int size) {
				return new ResInfo[size];
			}
		};
	}

	public static class StreamInfo {
		public String mIP;
		public int mPort;
		public String mToken;
	}

	public static void startUp() {
		Mp4Recorder.startup();
	}

	public static void cleanUp() {
		Mp4Recorder.cleanup();
	}

	/**
	 * 创建 MC 并开始循环，等待它广播的创建结果；成功时 out[0] 为登录好的 MC。
	 */
	public static int login(Context c, String addr, int port, String user, String pwd, String epid,
			boolean fixAddr, MC[] out) throws InterruptedException {
		// Only the MD5 digest of the password goes to MC, not the plain text.
		final MC mc = new MC(c, addr, port, user, md5(pwd), epid, CLIENT_TYPE, fixAddr);
		// Starts as E_REQTIMEOUT, so if no matching broadcast arrives in time, that is what login
		// returns.
		final int[] result = {MC.E_REQTIMEOUT};
		final CountDownLatch latch = new CountDownLatch(1);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Several MCs may broadcast the same action; only the one whose context id matches
				// this MC counts, and a missing result extra also reads as timeout.
				if (mc.isMyContext(intent.getIntExtra(C.EXTRA_CONTEXT, 0))) {
					result[0] = intent.getIntExtra(C.EXTRA_CREATE_RESULT, MC.E_REQTIMEOUT);
					latch.countDown();
				}
			}
		};
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c);
		// Registered before startLoop, so a result broadcast sent right after starting cannot be
		// missed.
		lbm.registerReceiver(receiver, new IntentFilter(C.ACTION_CREATED));
		try {
			mc.startLoop();
			if (!latch.await(LOGIN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				Log.w(TAG, "login timeout");
			}
		} finally {
			// Unregistered in finally, so an interrupted wait or a startLoop exception does not
			// leave the receiver behind.
			lbm.unregisterReceiver(receiver);
		}
		if (result[0] == MC.E_OK) {
			out[0] = mc;
		} else {
			// A failed or timed-out login stops the loop, and out[0] stays untouched.
			mc.stopLoopSafely();
		}
		return result[0];
	}

	public static void logout(MC mc) {
		mc.stopLoopSafely();
	}

	static byte[] md5(String s) {
		try {
			// MD5 and UTF-8 are required on every Java platform, so the catch only converts
			// checked exceptions.
			return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ---------------------------- 报文 ---------------------------- */

	public static Element generateCustomRoot(String type, String cmd) throws ParserConfigurationException {
		Element msg = TSXMLHelper.createElement(null, "Msg", "Name", "CUCommonMsgReq");
		// Returns the Cmd element, not the Msg root; the document is reached later through
		// getOwnerDocument.
		return TSXMLHelper.createElement(msg, "Cmd", "Type", type, C.ID, cmd);
	}

	/** 生成针对资源 res 的控制命令，返回其 Param 元素供调用者填写 */
	public static Element generateCommonCTLRoot1(TSChannel ch, String cmd, ResInfo res) throws ParserConfigurationException {
		Element c = generateCustomRoot(C.CTL, cmd);
		// Attributes go in as name/value pairs; a null PUID is sent as an empty string.
		TSXMLHelper.addAttrs(c, C.EPID, ch.getEPID(), C.Prio, ch.getPriority(),
				C.PUID, res.mPuid == null ? "" : res.mPuid, C.ResType, res.mResType, C.ResIdx, res.mResIdx);
		return TSXMLHelper.createElement(c, C.Param);
	}

	/**
	 * 发送 params[0] 所在的报文并等待应答；成功时 params[i] 换成应答中命令 cmds[i] 的 Param。
	 * 返回 0、通道错误或平台的错误码。
	 */
	public static int requestCommonResp(Element[] params, byte dstType, String dstId, String[] cmds, TSChannel ch)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		// The whole owning document is serialised, so any element of the request, usually its
		// Param, may be passed in params[0].
		String[] body = {TSXMLHelper.node2string(params[0].getOwnerDocument())};
		// body[0] holds the request going in and, as parsed below, the response text coming back;
		// a nonzero channel result is returned before any parsing.
		int ret = ch.requestWithResponse(dstType, dstId, body);
		if (ret != 0) {
			return ret;
		}
		Element root = TSXMLHelper.parseXML(body[0]);
		for (int i = 0; i < cmds.length; i++) {
			Element cmd = null;
			// Only direct Cmd children of the root are searched; if several carry the same ID, the
			// last one wins.
			for (Element e : children(root, "Cmd")) {
				if (cmds[i].equals(e.getAttribute(C.ID))) {
					cmd = e;
				}
			}
			if (cmd == null) {
				return E_BAD_RESPONSE;
			}
			// A missing Error attribute counts as success; a non-numeric one throws
			// NumberFormatException from intAttr.
			int error = intAttr(cmd, C.Error, 0);
			if (error != 0) {
				return error;
			}
			List<Element> p = children(cmd, C.Param);
			// A Cmd without a Param is returned itself. If a later command fails, the params of
			// earlier commands are already replaced.
			params[i] = p.isEmpty() ? cmd : p.get(0);
		}
		return 0;
	}

	public static int requestNoResp(Element e, byte dstType, String dstId, TSChannel ch) throws IOException {
		// Nothing is awaited: a null destination id is sent as empty, and the result is the
		// channel's send code.
		return ch.sendRequestNoResponse(dstType, dstId == null ? "" : dstId,
				TSXMLHelper.node2string(e.getOwnerDocument()));
	}

	/**
	 * Single-command form of requestCommonResp: the code goes to ret[0], and on failure the
	 * request's own Param comes back, so callers check ret[0] before reading it.
	 */
	private static Element request(TSChannel ch, byte dstType, String dstId, Element param, String cmd, int[] ret)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element[] params = {param};
		ret[0] = requestCommonResp(params, dstType, dstId, new String[]{cmd}, ch);
		return params[0];
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		// Walks only immediate children and compares node names exactly, so deeper elements are
		// not seen.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static int intAttr(Element e, String name, int def) {
		String v = e.getAttribute(name);
		// getAttribute gives an empty string for a missing attribute, which selects the default
		// here; other non-numeric text throws.
		return v.length() == 0 ? def : Integer.parseInt(v);
	}

	private static double doubleAttr(Element e, String name) {
		String v = e.getAttribute(name);
		// Missing coordinates read as 0.
		return v.length() == 0 ? 0 : Double.parseDouble(v);
	}

	/* ---------------------------- 资源树 ---------------------------- */

	public static int getDomainRoad(MC mc, DomainRoadSets out)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		int[] ret = new int[1];
		// Domain queries go to the CAS route with the client itself (C.SELF, index 0) as the
		// resource.
		Element p = request(mc, C.ROUT_CAS, null,
				generateCommonCTLRoot1(mc, "C_CAS_QueryDomainRoad", new ResInfo(null, C.SELF, 0)), "C_CAS_QueryDomainRoad", ret);
		if (ret[0] == 0) {
			out.mName = p.getAttribute(C.Name);
			out.mDesc = p.getAttribute(C.Desc);
			for (Element e : children(p, "DomainRoad")) {
				// Roads are appended, so an out object reused across calls keeps earlier entries.
				out.mDomainRoads.add(e.getTextContent());
			}
		}
		return ret[0];
	}

	/**
	 * 查询域 node 下从 index 起的设备，最多 count[0] 个，填入 out 并挂到 node 下；count[0] 返回实际个数。
	 */
	public static int queryPUIDSets(MC mc, DomainNode node, int index, int[] count, PeerUnit[] out)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element param = generateCommonCTLRoot1(mc, "C_CAS_QueryPUIDSets", new ResInfo(null, C.SELF, 0));
		// Paging: Offset is the first device wanted and Count the requested maximum.
		TSXMLHelper.addAttrs(param, "DomainRoad", node.getDomainRoad(), C.Offset, index, C.Count, count[0]);
		int[] ret = new int[1];
		Element p = request(mc, C.ROUT_CAS, null, param, "C_CAS_QueryPUIDSets", ret);
		if (ret[0] == 0) {
			int n = 0;
			for (Element e : children(p, "PU")) {
				// Stops at whichever is smaller, the requested count or the array size: asking for
				// 50 with a 20-slot array fills at most 20.
				if (n == count[0] || n == out.length) {
					break;
				}
				PeerUnit pu = new PeerUnit();
				pu.mPuid = e.getAttribute(C.PUID);
				pu.mName = e.getAttribute(C.Name);
				pu.mDesc = e.getAttribute(C.Desc);
				pu.mModel = e.getAttribute(C.Model);
				pu.mType = e.getAttribute(C.Type);
				pu.mOnline = intAttr(e, C.Online, 0) == 1;
				// The defaults differ: a missing Online reads as offline, a missing Enable as
				// enabled.
				pu.mEnable = intAttr(e, C.Enable, 1) == 1;
				pu.mLongitude = doubleAttr(e, C.Longitude);
				pu.mLatitude = doubleAttr(e, C.Latitude);
				pu.mDeviceId = e.getAttribute(C.DeviceID);
				pu.mSoftwareVersion = e.getAttribute(C.SoftwareVersion);
				pu.mHardwareVersion = e.getAttribute(C.HardwareVersion);
				pu.mManufactureID = e.getAttribute(C.ProducerID);
				pu.mImmitted = e.getAttribute(C.Immitted);
				pu.mRemark = e.getAttribute(C.Remark);
				out[n++] = pu;
			}
			count[0] = n;
			// count[0] now holds the number filled, and only out[0..n) is added to the node.
			node.addAllPUs(out, 0, n);
		}
		return ret[0];
	}

	/** 查询设备的子资源，puids 末尾可以是 null */
	public static int queryPUIDRes(MC mc, DomainNode node, String[] puids)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element param = generateCommonCTLRoot1(mc, "C_CAS_QueryPUIDRes", new ResInfo(null, C.SELF, 0));
		boolean any = false;
		for (String puid : puids) {
			if (puid != null) {
				TSXMLHelper.createElement(param, "PU", C.PUID, puid);
				any = true;
			}
		}
		// An all-null list sends nothing and reports success.
		if (!any) {
			return 0;
		}
		int[] ret = new int[1];
		Element p = request(mc, C.ROUT_CAS, null, param, "C_CAS_QueryPUIDRes", ret);
		if (ret[0] == 0) {
			for (Element e : children(p, "PU")) {
				// Devices are looked up in the node's tree; a PUID that is absent or not a
				// PeerUnit is skipped.
				TSNode pu = node.findById(e.getAttribute(C.PUID));
				if (pu instanceof PeerUnit) {
					addResources((PeerUnit) pu, e);
				}
			}
		}
		return ret[0];
	}

	public static int queryPUIDRes(MC mc, PeerUnit pu)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element param = generateCommonCTLRoot1(mc, "C_CAS_QueryPUIDRes", new ResInfo(null, C.SELF, 0));
		TSXMLHelper.createElement(param, "PU", C.PUID, pu.getPuid());
		int[] ret = new int[1];
		Element p = request(mc, C.ROUT_CAS, null, param, "C_CAS_QueryPUIDRes", ret);
		if (ret[0] == 0) {
			for (Element e : children(p, "PU")) {
				// Only PU elements with this device's PUID are applied.
				if (pu.getPuid().equals(e.getAttribute(C.PUID))) {
					addResources(pu, e);
				}
			}
		}
		return ret[0];
	}

	private static void addResources(PeerUnit pu, Element puElement) {
		// Locks the device while its child map changes.
		synchronized (pu) {
			for (Element r : children(puElement, C.Res)) {
				PeerUnitRes res = newRes(r.getAttribute(C.Type));
				// Unknown resource types get no object and are skipped.
				if (res == null) {
					continue;
				}
				fillRes(res, pu.getPuid(), r);
				res.mParent = pu;
				// The child key comes from generateResId after fillRes has set the PUID and index.
				pu.mID2Children.put(res.generateResId(), res);
			}
		}
	}

	private static void fillRes(PeerUnitRes res, String puid, Element r) {
		res.mPuid = puid;
		res.mResIdx = intAttr(r, C.Idx, 0);
		res.mName = r.getAttribute(C.Name);
		res.mDesc = r.getAttribute(C.Desc);
		// Enable and Usable default to true when absent.
		res.mEnable = intAttr(r, C.Enable, 1) == 1;
		res.mUsable = intAttr(r, C.Usable, 1) == 1;
	}

	private static PeerUnitRes newRes(String type) {
		if (C.IV.equals(type)) {
			return new InputVideo();
		} else if (C.IA.equals(type)) {
			return new InputAudio();
		} else if (C.OA.equals(type)) {
			return new OutputAudio();
		} else if (C.PTZ.equals(type)) {
			return new PTZ();
		} else if ("SC".equals(type)) {
			return new StorageCell();
		} else if ("SG".equals(type)) {
			return new Storager();
		} else if (C.GPS.equals(type)) {
			return new GPS();
		}
		return null;
	}

	public static int queryPUGroupNode(MC mc, PUGroup group, int start, int count)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element param = generateCommonCTLRoot1(mc, "C_CAS_QueryPUGroupNode", new ResInfo(null, C.SELF, 0));
		TSXMLHelper.addAttrs(param, C.Index, group.mIndex, C.NodeIndex, group.mNodeIndex, C.Start, start, C.Count, count);
		int[] ret = new int[1];
		Element p = request(mc, C.ROUT_CAS, null, param, "C_CAS_QueryPUGroupNode", ret);
		if (ret[0] == 0) {
			synchronized (group) {
				for (Element e : children(p, C.PUGroup)) {
					PUGroup g = new PUGroup();
					// Child groups inherit the parent's Index and are keyed by id(), which uses
					// their own NodeIndex.
					g.mIndex = group.mIndex;
					g.mNodeIndex = intAttr(e, C.NodeIndex, 0);
					g.mName = e.getAttribute(C.Name);
					g.mDesc = e.getAttribute(C.Desc);
					g.mRefreshInterval = e.getAttribute(C.RefreshInterval);
					g.mRefreshTime = e.getAttribute(C.RefreshTime);
					g.mParent = group;
					group.mID2Children.put(g.id(), g);
				}
			}
		}
		return ret[0];
	}

	public static int queryPUGroupResource(MC mc, PUGroup group, int start, int count)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element param = generateCommonCTLRoot1(mc, "C_CAS_QueryPUGroupRes", new ResInfo(null, C.SELF, 0));
		TSXMLHelper.addAttrs(param, C.Index, group.mIndex, C.NodeIndex, group.mNodeIndex, C.Start, start, C.Count, count);
		int[] ret = new int[1];
		Element p = request(mc, C.ROUT_CAS, null, param, "C_CAS_QueryPUGroupRes", ret);
		if (ret[0] == 0) {
			synchronized (group) {
				for (Element e : children(p, C.Res)) {
					// Only IV entries become children; each keeps the PUID from its own element.
					if (C.IV.equals(e.getAttribute(C.Type))) {
						InputVideo iv = new InputVideo();
						fillRes(iv, e.getAttribute(C.PUID), e);
						iv.mParent = group;
						group.mID2Children.put(iv.generateResId(), iv);
					}
				}
			}
		}
		return ret[0];
	}

	/* ---------------------------- 取流与回放 ---------------------------- */

	private static int startStream(TSChannel ch, String cmd, ResInfo res, StreamInfo out, Object... attrs)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element param = generateCommonCTLRoot1(ch, cmd, res);
		// Extra name/value attributes, such as the stream id for startStream.
		TSXMLHelper.addAttrs(param, attrs);
		int[] ret = new int[1];
		// Stream requests go to the VTDU scheduler route; the reply's IP, Port and Token match
		// DTC.create's ip, port and token parameters.
		Element p = request(ch, C.ROUT_VTDU_Scheduler, null, param, cmd, ret);
		if (ret[0] == 0) {
			out.mIP = p.getAttribute(C.IP);
			// A missing Port reads as 0.
			out.mPort = intAttr(p, C.Port, 0);
			out.mToken = p.getAttribute(C.Token);
		}
		return ret[0];
	}

	public static int startStream(TSChannel ch, ResInfo res, StreamInfo out, int streamId)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		return startStream(ch, C.C_SCHEDULER_StartStream, res, out, C.Stream, streamId);
	}

	public static int startCall(TSChannel ch, ResInfo res, StreamInfo out)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		return startStream(ch, C.C_SCHEDULER_StartCall, res, out);
	}

	public static int startTalk(TSChannel ch, ResInfo res, StreamInfo out)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		return startStream(ch, C.C_SCHEDULER_StartTalk, res, out);
	}

	/** 申请一对令牌：out 得到 IP、Port、Token1（给存储服务）、Token2（给本端） */
	public static int requestTokenPair(TSChannel ch, Bundle out)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		int[] ret = new int[1];
		Element p = request(ch, C.ROUT_CSS_Scheduler, null,
				generateCommonCTLRoot1(ch, C.C_SCHEDULER_RequestTokenPair, new ResInfo(null, C.SELF, 0)),
				C.C_SCHEDULER_RequestTokenPair, ret);
		if (ret[0] == 0) {
			out.putString(C.IP, p.getAttribute(C.IP));
			out.putInt(C.Port, intAttr(p, C.Port, 0));
			out.putString(C.Token1, p.getAttribute(C.Token1));
			out.putString(C.Token2, p.getAttribute(C.Token2));
		}
		return ret[0];
	}

	/** 请求存储服务把文件 sfi 从 mOffset 起推送到 si 指定的地址 */
	public static int vodFile(TSChannel ch, StoredFileInfo sfi, StreamInfo si)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException {
		Element param = generateCommonCTLRoot1(ch, C.C_CSS_VODFile,
				new ResInfo(sfi.mSrcPuid, sfi.mSrcResType, sfi.mSrcResIdx));
		TSXMLHelper.addAttrs(param, C.ID, sfi.mID, C.Name, sfi.mName, C.Path, sfi.mPath, C.Offset, sfi.mOffset,
				C.IP, si.mIP, C.Port, si.mPort, C.Token, si.mToken);
		int[] ret = new int[1];
		// The response Param is not read; only the code matters.
		request(ch, C.ROUT_CSS_Scheduler, null, param, C.C_CSS_VODFile, ret);
		return ret[0];
	}

	/* ---------------------------- 云台 ---------------------------- */

	/** dir：-1 上，1 下，-2 左，2 右，0 停止 */
	public static void turnPTZ(MC mc, String puid, int idx, int dir) {
		String cmd;
		switch (dir) {
			case -1:
				cmd = C.C_PTZ_StartTurnUp;
				break;
			case 1:
				cmd = C.C_PTZ_StartTurnDown;
				break;
			case -2:
				cmd = C.C_PTZ_StartTurnLeft;
				break;
			case 2:
				cmd = C.C_PTZ_StartTurnRight;
				break;
			// Any value other than ±1 and ±2, 0 included, stops turning.
			default:
				cmd = C.C_PTZ_StopTurn;
				break;
		}
		controlPTZ(mc, puid, idx, cmd);
	}

	/** dir：-1 拉近，1 拉远，0 停止 */
	public static void zoomPTZ(MC mc, String puid, int idx, int dir) {
		// Only the sign counts: -3 zooms in, 5 zooms out, 0 stops.
		controlPTZ(mc, puid, idx, dir < 0 ? C.C_PTZ_ZoomInPicture : dir > 0 ? C.C_PTZ_ZoomOutPicture : C.C_PTZ_StopPictureZoom);
	}

	private static void controlPTZ(MC mc, String puid, int idx, String cmd) {
		try {
			// Sent straight to the device route without waiting for a reply; failures are only
			// logged and exceptions printed, so callers get no result.
			int ret = requestNoResp(generateCommonCTLRoot1(mc, cmd, new ResInfo(puid, C.PTZ, idx)), C.ROUT_PU, puid, mc);
			if (ret != 0) {
				Log.w(TAG, String.format("%s return %d", cmd, ret));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Keeps the metadata of one recorded or snapshotted item and stores it as an XML document whose
 * root element is Config. create() builds the tree with TSXMLHelper from the fields and writes it
 * to path. fromPath/fromFile parse such a file back into a new instance. setEndTime rewrites only
 * the EndTime text of an existing file. recordReasons goes to a single comma-joined string and
 * back through reasons2String and string2Reasons, and path must point at the file before create()
 * or setEndTime() is called.
 */
package com.melraro.va;

import com.melraro.client.TSXMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FileConfig{
	/**
	 * The constant's name() is written as the Type text and read back with valueOf, so renaming a
	 * constant makes files already written with it fail to load (fromFile returns null);
	 * recoder2FileType maps the four record/snapshot kinds and returns null for Remote.
	 */
	public enum IRecoder{
		MPU_RECORD,
		MPU_SNAPSHOT,
		MCU_RECORD,
		MCU_SNAPSHOT,
		Remote
	}
	
	/**
	 * 成功
	 */
	public static final int ERROR_SUCCESS = 0;
	/**
	 * 文件已存在
	 */
	public static final int ERROR_EXIST_FILE = (ERROR_SUCCESS+1)|0x10000;
	/**
	 * Result codes set bit 0x10000 over a small number, e.g. (0+2)|0x10000 = 0x10002.
	 */
	private static final int ERROR_CREATE_CFG = (ERROR_SUCCESS+2)|0x10000;
	/**
	 * Labels meant for recordReasons; they hold no comma, so they survive the comma-joined round
	 * trip intact.
	 */
	public static final String REASON_RECORD = "MCU录像";
	public static final String REASON_SNAPSHOT = "MCU抓拍";
	
	
	public int mHeight;
	public int mWidth;
	/**
	 * Milliseconds since the epoch: create() passes it to new Date for the Time attribute and also
	 * writes the raw number as StartTime.
	 */
	public long recordUtc;
	
	/**
	 * Same millisecond unit as recordUtc; setEndTime updates both this field and the file.
	 */
	public long endTime;
	
	public String puid;
	public String resType;
	/**
	 * Stays -1 when the file has no ResIdx element.
	 */
	public int resIdx = -1;
	
	public List<String> recordReasons = new ArrayList<String>();
	 
	public IRecoder recoder;
	
	public String remoteURL;
	
	/**
	 * Location of the config file; fromFile fills it in, and create() and setEndTime() open it as
	 * given.
	 */
	public String path = "";
	
	public String objPath = "";
	
	public String mThumbPath = "";
	
	public static final String NODE_PUID = "PUID";
	public static final String NODE_RESOUCE = "Res";
	public static final String NODE_RES_TYPE = "ResType";
	public static final String NODE_RES_IDX = "ResIdx";
	public static final String NODE_START_TIME = "StartTime";
	public static final String NODE_END_TIME = "EndTime";
	public static final String NODE_WIDTH = "Width";
	public static final String NODE_HEIGHT = "Height";
	public static final String NODE_TYPE = "Type";
	public static final String NODE_OBJ_PATH = "Path";
	public static final String NODE_THUMB_PATH = "Thumb";
	public static final String NODE_REASON = "Reason";
	
	public static final String TAG_CONFIG = "Config";
	public static final String ATTR_TIME = "Time";
	public static final String ATTR_MARKER = "Maker";
	public static final String ATTR_VERSION = "Version";
	
	/**
	 * Requires recoder to be non-null, because its name() is called unguarded; children are
	 * appended in a fixed order, with Res last holding PUID, ResType and ResIdx, and any existing
	 * file at path is overwritten.
	 */
	public void create() throws ParserConfigurationException, IOException{
		File cfg = new File(this.path);
		
		// The Time attribute is human-readable local time, while StartTime keeps the exact
		// millisecond value that fromFile parses.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Element node = TSXMLHelper.createElement(null, TAG_CONFIG, ATTR_TIME,df.format(new Date(recordUtc)) , ATTR_MARKER,"Orvand", ATTR_VERSION, "2.0");
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_TYPE),this.recoder.name());
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_OBJ_PATH),this.objPath);
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_THUMB_PATH),this.mThumbPath);
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_WIDTH),String.valueOf(mWidth));
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_HEIGHT),String.valueOf(mHeight));
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_START_TIME),String.valueOf(this.recordUtc));
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_END_TIME),String.valueOf(this.endTime));
		// An empty list gives empty text, and ["MCU录像","MCU抓拍"] gives "MCU录像,MCU抓拍".
		TSXMLHelper.createText(TSXMLHelper.createElement(node,NODE_REASON),reasons2String(recordReasons));
		Element res = TSXMLHelper.createElement(node,NODE_RESOUCE);
		TSXMLHelper.createText(TSXMLHelper.createElement(res,NODE_PUID),this.puid);
		TSXMLHelper.createText(TSXMLHelper.createElement(res,NODE_RES_TYPE),this.resType);
		TSXMLHelper.createText(TSXMLHelper.createElement(res,NODE_RES_IDX),String.valueOf(resIdx));

		// FileOutputStream truncates an existing file, so the new document fully replaces the old
		// one.
		FileOutputStream fos = new FileOutputStream(cfg);
		fos.write(TSXMLHelper.node2string(node.getOwnerDocument()).getBytes());
		fos.close();
		
	}
	
	/**
	 * Appends the separator only while another element follows, so ["a","b","c"] gives "a,b,c"
	 * with no trailing comma; a null element is appended as the text "null".
	 */
	public static String reasons2String(List<String> recordReasons) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = recordReasons.iterator();
		while(it.hasNext()) {
			String string = it.next();
			sb.append(string);
			if(it.hasNext()) {
				sb.append(',');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Clears the target first, so the result reflects only this string; String.split drops
	 * trailing empty pieces, so "a,b,," gives [a, b], and "" gives one empty entry.
	 */
	public static void string2Reasons(List<String> reasonList,String reasons) {
		reasonList.clear();
		
		String[] rea = reasons.split(",");
		for(String string : rea) {
			reasonList.add(string);
		}
		
	}
	
	public static FileConfig fromPath(String path) throws IOException, SAXException, ParserConfigurationException{
		return fromFile(new File(path));
	}
	
	/**
	 * Reads the whole file into memory, decodes it as UTF-8 and walks the root's children by name,
	 * letting later duplicates overwrite earlier ones. A missing or non-Config root returns an
	 * instance with only path set. A bad or empty Type, ResIdx or non-numeric EndTime returns
	 * null. A non-numeric StartTime leaves 0 and continues. A non-numeric Width or Height throws
	 * NumberFormatException to the caller.
	 */
	public static FileConfig fromFile(File file) throws ParserConfigurationException, SAXException, IOException{
		FileConfig fcg = new FileConfig();
		fcg.path = file.getPath();
		
		byte[] buffer = new byte[1024];
		int len;
		FileInputStream is = new FileInputStream(file);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		while((len = is.read(buffer))!=-1){
			os.write(buffer,0,len);
		}
		is.close();
		
		Element root = TSXMLHelper.parseXML(new String(os.toByteArray(),"UTF-8"));
		if(root==null || !root.getNodeName().equals(TAG_CONFIG)){
			return fcg;
		}
		for(Node node = root.getFirstChild();node!=null;node=node.getNextSibling()){
			// Skips the whitespace text and other non-element nodes between elements.
			if((node instanceof Element) == false) continue;
			if(NODE_TYPE.equals(node.getNodeName())){
				Node textnode = node.getFirstChild();
				try {
					// The broad catch covers both an unknown constant name
					// (IllegalArgumentException) and an empty element (null textnode).
					fcg.recoder = IRecoder.valueOf(textnode.getNodeValue());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}else if(NODE_OBJ_PATH.equals(node.getNodeName())){
				Node textnode = node.getFirstChild();
				if(textnode!=null)
					fcg.objPath = textnode.getNodeValue();
			}else if(NODE_THUMB_PATH.equals(node.getNodeName())){
				Node textnode = node.getFirstChild();
				if(textnode!=null)
					fcg.mThumbPath = textnode.getNodeValue();
			}else if(NODE_WIDTH.equals(node.getNodeName())){
				Node textnode = node.getFirstChild();
				fcg.mWidth = Integer.parseInt(textnode.getNodeValue()) ;
				
			}else if(NODE_HEIGHT.equals(node.getNodeName())){
				Node textnode = node.getFirstChild();
				fcg.mHeight = Integer.parseInt(textnode.getNodeValue());
			}else if(NODE_RESOUCE.equals(node.getNodeName())){
				// Text nodes here need no instanceof filter, because their node name never matches
				// an element name.
				for(Node resNode = node.getFirstChild();resNode!=null;resNode=resNode.getNextSibling()){
					if(NODE_PUID.equals(resNode.getNodeName())){
						Node textnode = resNode.getFirstChild();
						if(textnode!=null)
							fcg.puid = textnode.getNodeValue();
					}else if(NODE_RES_TYPE.equals(resNode.getNodeName())){
						Node textnode = resNode.getFirstChild();
						if(textnode!=null)
							fcg.resType = textnode.getNodeValue();
					}else if(NODE_RES_IDX.equals(resNode.getNodeName())){
						try {
							Node textnode = resNode.getFirstChild();
							fcg.resIdx = Integer.parseInt(textnode.getNodeValue());
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
					}
				}
			}else if(NODE_START_TIME.equals(node.getNodeName())){
				// Unlike EndTime, a bad StartTime is only logged and parsing goes on with
				// recordUtc left at 0.
				try {
					Node textnode = node.getFirstChild();
					fcg.recordUtc = Long.parseLong(textnode.getNodeValue());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}else if(NODE_END_TIME.equals(node.getNodeName())){
				try {
					Node textnode = node.getFirstChild();
					fcg.endTime = Long.parseLong(textnode.getNodeValue());
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return null;
				}
			}else if(NODE_REASON.equals(node.getNodeName())){
	
				Node textnode = node.getFirstChild();
				// An empty Reason element leaves recordReasons untouched rather than cleared.
				String reasons = textnode==null?null:textnode.getNodeValue();
				if(reasons!=null) {
					string2Reasons(fcg.recordReasons,reasons);
				}
			}
		}
		
		return fcg;
	}
	
	/**
	 * Sets the field first, so it changes even when the file has a wrong root or no EndTime
	 * element and nothing is written. Otherwise the first EndTime's text is replaced and the whole
	 * document is rewritten to the same file. An empty EndTime element throws NullPointerException
	 * at setNodeValue.
	 */
	public void setEndTime(long timeMillis) throws ParserConfigurationException, SAXException, IOException{
		this.endTime = timeMillis;
		
		File file = new File(path);
		
		byte[] buffer = new byte[1024];
		int len;
		FileInputStream is = new FileInputStream(file);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		while((len = is.read(buffer))!=-1){
			os.write(buffer,0,len);
		}
		is.close();
		
		Element root = TSXMLHelper.parseXML(new String(os.toByteArray(),"UTF-8"));
		if(root==null || !root.getNodeName().equals(TAG_CONFIG)){
			return;
		}
		for(Node node = root.getFirstChild();node!=null;node=node.getNextSibling()){
			if((node instanceof Element) == false) continue;
			if(NODE_END_TIME.equals(node.getNodeName())){
				Node textnode = node.getFirstChild();
				textnode.setNodeValue(""+endTime);
				FileWriter fw = new FileWriter(file);
				String newXml = TSXMLHelper.node2string(root.getOwnerDocument());
				fw.write(newXml);
				fw.close();
				// Stops after the first EndTime, so later duplicates keep their old values.
				break;
			}
		}

	}


	/**
	 * Switching on a null recoder throws NullPointerException, and Remote falls through to null.
	 */
	public String recoder2FileType() {
		switch(this.recoder){
		case MPU_RECORD:
		case MCU_RECORD:
			return "avi";
		case MPU_SNAPSHOT:
		case MCU_SNAPSHOT:
			return "jpg";
		default:
			return null;
		}
	}

}

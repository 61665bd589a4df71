package telratec.serchatok.muri.outsidetool;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * 서버 XML 응답 파서: <list><row><key>value</key>...</row>...</list> (HttpRequestResponse 참고).
 * Values are Strings; null, "", "0", "none" or other non-XML input gives an empty list.
 */
public class CustomXmlParser {

	public ArrayList<HashMap<Object, Object>> getUserXml(String xml) { return parse(xml); }
	public ArrayList<HashMap<Object, Object>> getWebXmlPage(String xml) { return parse(xml); }
	public ArrayList<HashMap<Object, Object>> getBoardXml(String xml) { return parse(xml); }
	public ArrayList<HashMap<Object, Object>> getBoardView(String xml) { return parse(xml); }
	public ArrayList<HashMap<Object, Object>> getChatRoomXml(String xml) { return parse(xml); }
	public ArrayList<HashMap<Object, Object>> getCusXml(String xml) { return parse(xml); }

	public List<String> getInterestMent(String xml) {
		List<String> list = new ArrayList<String>();
		for (HashMap<Object, Object> row : parse(xml)) {
			if (row.get("interest") != null) list.add(row.get("interest").toString());
		}
		return list;
	}

	public String getBoardMent(String xml) { return firstMent(xml); }
	public String getChatMent(String xml) { return firstMent(xml); }

	private String firstMent(String xml) {
		ArrayList<HashMap<Object, Object>> al = parse(xml);
		return al.size() > 0 && al.get(0).get("ment") != null ? al.get(0).get("ment").toString() : "";
	}

	// <row> 안의 각 요소 -> 이름/텍스트 한 쌍
	private ArrayList<HashMap<Object, Object>> parse(String xml) {
		ArrayList<HashMap<Object, Object>> al = new ArrayList<HashMap<Object, Object>>();
		if (xml == null || !xml.trim().startsWith("<")) return al;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml.trim()));
			HashMap<Object, Object> row = null;
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG && parser.getDepth() == 2 && "row".equals(parser.getName())) {
					row = new HashMap<Object, Object>();
				} else if (ev == XmlPullParser.START_TAG && parser.getDepth() == 3 && row != null) {
					row.put(parser.getName(), parser.nextText());
				} else if (ev == XmlPullParser.END_TAG && parser.getDepth() == 2 && row != null) {
					al.add(row);
					row = null;
				}
			}
		} catch (Exception e) {
			// 깨진 XML: 그때까지 읽은 행만 돌려준다
		}
		return al;
	}
}

package hashToXml.join;

import hashToJson.join.GenJsonJoin;

import java.util.Map;

import org.json.JSONObject;
import org.json.XML;

/**
 * The nested join map as a one-element JSON array, or as XML.
 */
public enum GenXmlJoin {
	INSTANCE;

	public String executeJSON(Map data) {
		return "[" + GenJsonJoin.INSTANCE.executeJSON(data, null, null) + "]";
	}

	public String execute(Map data) {
		return XML.toString(new JSONObject(GenJsonJoin.INSTANCE.executeJSON(data, null, null).toString()));
	}
}

package io.draveza.common;

import io.draveza.service.main.data.RawEvent;
import io.draveza.service.main.model.EventData;
import io.draveza.service.main.model.UserEvent;
import io.draveza.service.main.model.ViewObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a UserEvent into one line of the event log: a JSON object without line breaks, e.g.
 * {"type":4096,"time":0,"session":"...","page":"pkg::MainActivity::$PORTRAIT$","name":"START","value":"1700000000000"}.
 * Touch events add x, y, ux, uy (and downTime when known), an event on an object adds "object",
 * and an event with data adds name and value.
 */
public class EventSerializer {

	public static String serialize(UserEvent event) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", event.getType());
		json.put("time", event.getTime());
		json.put("session", event.getSessionId());
		json.put("page", event.getPageKey());

		RawEvent raw = event.getRawEvent();
		if (raw != null) {
			json.put("x", raw.getDownX());
			json.put("y", raw.getDownY());
			json.put("ux", raw.getUpX());
			json.put("uy", raw.getUpY());
			if (raw.getDownTime() != 0L) json.put("downTime", raw.getDownTime());
		}

		ViewObject viewObject = event.getViewObject();
		if (viewObject != null) {
			JSONObject object = new JSONObject();
			object.put("id", viewObject.getId());
			object.put("type", viewObject.getType());
			object.put("left", viewObject.getLeft());
			object.put("top", viewObject.getTop());
			object.put("right", viewObject.getRight());
			object.put("bottom", viewObject.getBottom());
			if (viewObject.getColor() != null) object.put("color", viewObject.getColor());
			json.put("object", object);
		}

		EventData data = event.getData();
		if (data != null) {
			json.put("name", data.getName());
			json.put("value", data.getValue());
		}

		return json.toString();
	}
}

package io.draveza.service.main.model;

/**
 * A named value carried by an event, e.g. an error's occur point and its code.
 */
public class EventData {

	private String name;
	private String value;

	public EventData(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

package io.draveza.service.main.helper;

import io.draveza.common.EventSerializer;
import io.draveza.service.main.model.UserEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

public class EventFileWriter implements Serializable {

	private File file;
	private BufferedWriter writer = null;

	public EventFileWriter(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Appends one serialized event per line and flushes after each. Excluded events are skipped,
	 * type 4097 closes the writer, and errors close it without being rethrown; the next event
	 * opens it again and appends.
	 */
	public void writeEvent(UserEvent event) throws IOException  {
		try {
			synchronized (this) {
				if (!event.isExcluded()) {

					if (writer == null) {
						if (file.exists()) writer = new BufferedWriter(new FileWriter(file, true));
						else writer = new BufferedWriter(new FileWriter(file));
					}

					writer.write(EventSerializer.serialize(event));
					writer.write("\n");
					writer.flush();

					if (event.getType() == UserEvent.TYPE_STOP) { writer.close(); writer = null; }

				}
			}
		} catch (Exception e) {
			if (writer != null) try { writer.close(); } catch (IOException e1) {}
			writer = null;
		}
	}
}

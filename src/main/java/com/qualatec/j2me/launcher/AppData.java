/*
 * Parses a binary app package read from a DataInputStream into a server URL, a version string, a
 * plugin table and two optional byte blocks holding app data and database data. The getters return
 * nothing useful until read has run, and clearData drops the two byte blocks once they have been
 * consumed.
 */
package com.qualatec.j2me.launcher;

import java.io.DataInputStream;
import java.util.Hashtable;

final class AppData {

	private String url;
	private Hashtable plugins = new Hashtable();
	private String version;
	private byte[] appData;
	private byte[] dbData;

	public AppData() {
	}

	public final String getUrl() {
		return this.url;
	}

	public final Hashtable getPlugins() {
		return this.plugins;
	}

	public final void clearData() {
		this.appData = null;
		this.dbData = null;
	}

	public final void read(final DataInputStream in) {
		try {
			int num;
			// Header marker of an app data package.
			if (in.readLong() != -4880718097743063L) {
				throw new RuntimeException("App data format error.");
			}
			version = in.readUTF();
			version = version == null ? "" : version;
			// The long, the two ints and the string after the version are read only to move past
			// them; their values are not kept.
			in.readLong();
			in.readInt();
			in.readInt();
			in.readUTF();
			url = in.readUTF();
			if ((num = in.readInt()) > 0) {
				for (int index = 0; index < num; index++) {
					// Each plugin is three strings keyed by the first one, so a repeated key
					// replaces the earlier entry.
					final String[] plug = new String[3];
					plug[0] = in.readUTF();
					plug[1] = in.readUTF();
					plug[2] = in.readUTF();
					plugins.put(plug[0], plug);
				}
			}
			if ((num = in.readInt()) > 0) {
				appData = new byte[num];
				in.read(appData);
			}
			if ((num = in.readInt()) > 0) {
				dbData = new byte[num];
				in.read(dbData);
			}
		} catch (final Exception e) {
			// Any failure, including the header check above, is rethrown as a RuntimeException
			// that keeps only the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	public final String getVersion() {
		return this.version;
	}

	public final byte[] getAppData() {
		return this.appData;
	}

	public final byte[] getDbData() {
		return this.dbData;
	}
}

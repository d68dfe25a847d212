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

	public final void read(final DataInputStream i) {
		try {
			int num;
			// Header marker of an app data package.
			if (i.readLong() != -4880718097743063L) {
				throw new RuntimeException("App data format error.");
			}
			version = i.readUTF();
			version = version == null ? "" : version;
			i.readLong();
			i.readInt();
			i.readInt();
			i.readUTF();
			url = i.readUTF();
			if ((num = i.readInt()) > 0) {
				for (int index = 0; index < num; index++) {
					final String[] plug = new String[3];
					plug[0] = i.readUTF();
					plug[1] = i.readUTF();
					plug[2] = i.readUTF();
					plugins.put(plug[0], plug);
				}
			}
			if ((num = i.readInt()) > 0) {
				appData = new byte[num];
				i.read(appData);
			}
			if ((num = i.readInt()) > 0) {
				dbData = new byte[num];
				i.read(dbData);
			}
		} catch (final Exception e) {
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

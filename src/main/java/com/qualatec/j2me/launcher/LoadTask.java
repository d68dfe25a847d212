/*
 * Runs the launcher's whole start-up in one isActive call on the background worker. It loads the
 * stored app and db files, reads the version and channel rows of the config table, posts a login
 * request and applies the reply. A reply that carries app data is written back to the store, and
 * the config table is updated to match. In remote mode a core version that differs from CORE_VER
 * stops the launch with an update prompt. Otherwise db data is loaded, the app zip is cached, the
 * plugin list is saved as a setting and loadMainFrame is dispatched; HTTP errors and exceptions
 * end in an error prompt.
 */
package com.qualatec.j2me.launcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;

import unnamed.Activatable;
import unnamed.AppPlatform;
import unnamed.AppRuntime;
import unnamed.Config;
import unnamed.Gauge;
import unnamed.Logger;
import unnamed.HttpService;
import unnamed.Response;
import unnamed.RmsStore;
import unnamed.Scheduler;
import unnamed.TextItem;

final class LoadTask implements Activatable {

	private LauncherFrame launcher;
	private final Gauge gauge;
	private final TextItem msgText;
	private final TextItem exitText;
	private final StringBuffer buffer;

	LoadTask(final LauncherFrame launcher, final Gauge gauge,
			final TextItem msgText, final TextItem exitText,
			final StringBuffer buffer) {
		this.launcher = launcher;
		this.gauge = gauge;
		this.msgText = msgText;
		this.exitText = exitText;
		this.buffer = buffer;
	}

	public final boolean isActive() {
		// In the config table the code column names the key, version or channel, and the value
		// column holds its value.
		final String code = "T_SYS_CONFIG";
		String version = null;
		String storeVersion = "";
		ByteArrayInputStream stream = null;
		DataInputStream in = null;
		AppData appData = null;
		String appChannel = null;
		try {
			RmsStore.open();
			gauge.setVisible(false);
			msgText.setText("正在加载配置...");
			// This stored app package is replaced later if the reply carries new app data, and in
			// remote mode it is cached as the app zip.
			byte[] appDat = RmsStore.read("/app/MtdpApp.dat");
			final byte[] dbDat = RmsStore.read("/app/MtdpDb.dat");
			// Loading the stored db replaces all tables, so the version and channel lookups below
			// see the saved values.
			if (dbDat != null) {
				AppPlatform.clearAllTables();
				AppPlatform.readTables(dbDat);
			}
			final int[] rows = AppPlatform.findTableRows(code, "code",
					"version", 1);
			if (rows != null && rows.length > 0) {
				version = (String) AppPlatform.getTableValue(code, rows[0],
						"value");
			} else {
				version = "";
			}
			// Without a stored app package the version is sent empty, even when the table holds
			// one.
			if (appDat == null) {
				version = "";
			}

			final int[] channelRows = AppPlatform.findTableRows(code, "code",
					"channel", 1);
			if (channelRows != null && channelRows.length > 0) {
				appChannel = (String) AppPlatform.getTableValue(code,
						channelRows[0], "value");
			}
			// The channel comes from the table first, then from the CHANNEL setting, then falls
			// back to ACMESOFT.
			if (appChannel == null || appChannel.trim().length() <= 0) {
				final String channel = AppPlatform.getSetting("CHANNEL");
				appChannel = channel == null || channel.trim().length() <= 0 ? "ACMESOFT" : channel.trim();
			}

			final String appType = "EBOOK2";
			final String platformName = new StringBuffer(String
					.valueOf(AppPlatform.getPlatformName())).append("/").append(
					AppPlatform.getPlatform()).toString();
			final String height = new StringBuffer().append(
					AppRuntime.getCanvas().getHeight())
					.toString();
			final String width = new StringBuffer().append(
					AppRuntime.getCanvas().getWidth())
					.toString();

			final String url = Config.getString("APP_SERVER_URL");
			// Progress polling is scheduled before the post so the gauge can follow the download
			// through HttpService's counters.
			Scheduler.INSTANCE.schedule(new ProgressTask(this, gauge, buffer, msgText));
			final String localCoreVer = AppPlatform.getSetting("CORE_VER");
			// The stored version goes into the appVersion slot of the request.
			final byte[] reqData = LauncherFrame.requestLogin(launcher, appType, null,
					platformName, null, version, width, height, appChannel);
			msgText.setText("正在建立连接...");
			final Response httpRet = HttpService.INSTANCE.post(url, reqData);
			final byte[] resultData = httpRet.getBody();
			// Only status 200 with a body counts as success; any other result shows the status
			// code.
			if (httpRet.getCode() == 200 && resultData != null) {
				appData = new AppData();
				// If parseLaunchData returns null, building the stream fails and the outer catch
				// shows the start-up error prompt.
				final byte[] launchData = LauncherFrame.parseLaunchData(launcher, resultData);
				try {
					stream = new ByteArrayInputStream(launchData);
					in = new DataInputStream(stream);
					appData.read(in);
				} catch (final Exception e) {
					throw new RuntimeException(e.getMessage());
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						if (stream != null) {
							stream.close();
						}
					} catch (final Exception e) {
						// Ignore close exception.
					}
				}
				String coreVer = null;
				// The reply version has the form core/store, so "2.1/57" gives core version 2.1
				// and store version 57. Without a slash, coreVer stays null and storeVersion stays
				// empty.
				if (appData.getVersion().indexOf("/") >= 0) {
					coreVer = appData.getVersion().substring(0,
							appData.getVersion().indexOf("/"));
					storeVersion = appData.getVersion().substring(
							appData.getVersion().indexOf("/") + 1);
				}
				if (appData.getAppData() != null
						&& appData.getAppData().length > 0) {
					appDat = appData.getAppData();
					int row = -1;
					RmsStore.write("/app/MtdpApp.dat", appDat, false);
					// When the config table does not exist yet, it is created with code and value
					// columns and both rows, then saved.
					if (!AppPlatform.tableExists(code)) {
						AppPlatform.createTable(code);
						AppPlatform.addTableColumn(code, "code", "", 20, 2);
						AppPlatform.addTableColumn(code, "value", "", 250, 2);
						row = AppPlatform.addTableRow(code);
						AppPlatform.setTableValue(code, row, "code", "version");
						AppPlatform.setTableValue(code, row, "value",
								new StringBuffer().append(storeVersion)
										.toString());
						row = AppPlatform.addTableRow(code);
						AppPlatform.setTableValue(code, row, "code", "channel");
						AppPlatform.setTableValue(code, row, "value",
								appChannel);
						RmsStore.write("/app/MtdpDb.dat",
								AppPlatform.serializeTables(LauncherFrame.getConfigTableNames()),
								false);
					} else if (AppPlatform.tableExists(code)) {
						// The table is rewritten only when the store version has changed, and a
						// missing channel row is added only in that case.
						if (!version.equals(storeVersion)) {
							if (rows != null && rows.length > 0) {
								AppPlatform
										.setTableValue(
												"T_SYS_CONFIG",
												rows[0],
												"value",
												new StringBuffer().append(
														storeVersion).toString());
							} else {
								row = AppPlatform.addTableRow(code);
								AppPlatform.setTableValue(code, row, "code",
										"version");
								AppPlatform.setTableValue(code, row, "value",
										new StringBuffer().append(storeVersion)
												.toString());
							}
							if (channelRows == null || channelRows.length <= 0) {
								row = AppPlatform.addTableRow(code);
								AppPlatform.setTableValue(code, row, "code",
										"channel");
								AppPlatform.setTableValue(code, row, "value",
										appChannel);
							}
							RmsStore.write("/app/MtdpDb.dat", AppPlatform
									.serializeTables(LauncherFrame.getConfigTableNames()), false);
						}
					}
				}
				if ("remote".equals(Config.getString("APP_MODE"))) {
					// A missing core version also counts as a mismatch, so in remote mode a reply
					// version without a slash always triggers the update prompt.
					if (coreVer == null || !coreVer.equals(localCoreVer)) {
						LauncherFrame.setUrl(launcher, appData.getUrl());
						LauncherFrame.showUpdatePrompt(launcher, "客户端版本需要更新，请重新下载.");
						// Returns before db data is loaded or loadMainFrame is dispatched, leaving
						// the prompt to either download the client or exit.
						return true;
					}
				}
				if (appData.getDbData() != null
						&& appData.getDbData().length > 0) {
					AppPlatform.readTables(appData.getDbData());
				}
				if ("remote".equals(Config.getString("APP_MODE"))) {
					// appDat holds the new package if the reply had one, otherwise the package
					// read from the store at the start.
					AppPlatform.cacheResource("ZIP_APP_LIB", appDat);
				}
				// Each plugin is saved as key,second,third followed by a bar, so a single plugin
				// {a,b,c} gives "a,b,c|"; an empty table gives an empty string.
				final StringBuffer plugs = new StringBuffer();
				if (appData.getPlugins() != null
						&& appData.getPlugins().size() > 0) {
					final Enumeration em = appData.getPlugins().keys();
					while (em.hasMoreElements()) {
						final String key = (String) em.nextElement();
						final Object obj = appData.getPlugins().get(key);
						final String[] ps = (String[]) obj;
						plugs.append(key).append(",").append(ps[1]).append(",")
								.append(ps[2]).append("|");
					}
				}
				AppPlatform.putSetting("_PLUGS_CONFIG_", plugs.toString());
				plugs.setLength(0);
				// Frees the two byte blocks held by AppData now that they have been stored or
				// loaded.
				appData.clearData();
				if (exitText != null) {
					exitText.setVisible(false);
					exitText.setText("");
				}
				// The dispatch is routed through the frame worker because the loadMainFrame branch
				// of invoke builds UI.
				LauncherFrame.dispatchOnFrames("loadMainFrame");
				return true;
			} else {
				if (exitText != null) {
					exitText.setVisible(false);
					exitText.setText("");
				}
				LauncherFrame.showErrorPrompt(launcher, new StringBuffer("请求网络出错,错误码：")
						.append(httpRet.getCode()).toString());
			}
		} catch (final Throwable e) {
			// Any failure, including a failed parse or store write, is logged and flushed, then
			// shown to the user as a generic start-up error.
			AppPlatform.logError(e.getMessage());
			AppPlatform.flushLog();
			Logger.printError(e);
			if (exitText != null) {
				exitText.setVisible(false);
				exitText.setText("");
			}
			LauncherFrame.showErrorPrompt(launcher, "启动出错.");
			return true;
		} finally {
			// Closes the store on every path, including the early return for the update prompt.
			RmsStore.close();
		}
		// Reached only after the HTTP error branch.
		return true;
	}
}

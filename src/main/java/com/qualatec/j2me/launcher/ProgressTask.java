/*
 * Polled on the frame worker to show HttpService's download counters in the gauge and the message
 * text, at most once every 200 ms. It returns false to keep being polled, and returns true once
 * loaded reaches total, after hiding and finishing the gauge.
 */
package com.qualatec.j2me.launcher;

import unnamed.Activatable;
import unnamed.Gauge;
import unnamed.LayoutUnits;
import unnamed.HttpService;
import unnamed.TextItem;

final class ProgressTask implements Activatable {

	private final Gauge gauge;
	private final StringBuffer buffer;
	private final TextItem msgText;
	private int loaded;
	private int total;
	private long lastUpdate;

	ProgressTask(final LoadTask callback, final Gauge gauge,
			final StringBuffer buffer, final TextItem msgText) {
		this.gauge = gauge;
		this.buffer = buffer;
		this.msgText = msgText;
	}

	public final boolean isActive() {
		// Nothing is shown until the total size is known, that is, until it is above zero.
		if (HttpService.INSTANCE.getTotal() > 0L) {
			// Updates every 200 ms; this runs on the frame worker, so it must not sleep.
			final long now = System.currentTimeMillis();
			if (now - lastUpdate < 200L) {
				return false;
			}
			lastUpdate = now;
			if (!gauge.isVisible()) {
				gauge.setVisible(true);
			}
			loaded = (int) HttpService.INSTANCE.getLoaded();
			total = (int) HttpService.INSTANCE.getTotal();
			gauge.setValue(LayoutUnits.clamp(loaded, total));
			buffer.setLength(0);
			// The percentage uses integer division, so 1536 loaded of 4096 total shows 37%.
			buffer.append("正在获取内容...").append(loaded * 100 / total).append("%");
			msgText.setText(buffer.toString());
			if (loaded >= total) {
				msgText.setText("正在启动漫阅...");
				gauge.setVisible(false);
				gauge.finish();
				return true;
			}
			return false;
		}
		return false;
	}
}

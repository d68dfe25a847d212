package com.qualatec.j2me.launcher;

import unnamed.Activatable;
import unnamed.Gauge;
import unnamed.MathUtil;
import unnamed.ObjectStore;
import unnamed.TextItem;

final class ProgressTask implements Activatable {

	private final Gauge gauge;
	private final StringBuffer buffer;
	private final TextItem msgText;
	private int loaded;
	private int total;

	ProgressTask(final LoadTask callback, final Gauge gauge,
			final StringBuffer buffer, final TextItem msgText) {
		this.gauge = gauge;
		this.buffer = buffer;
		this.msgText = msgText;
	}

	public final boolean isActive() {
		if (ObjectStore.INSTANCE.getTotal() > 0L) {
			try {
				Thread.sleep(200L);
			} catch (final Throwable e) {
				// Ignore exception.
			}
			if (!gauge.isBusy()) {
				gauge.setBusy(true);
			}
			loaded = (int) ObjectStore.INSTANCE.getLoaded();
			total = (int) ObjectStore.INSTANCE.getTotal();
			gauge.setValue(MathUtil.ratio(loaded, total));
			buffer.setLength(0);
			buffer.append("正在获取内容...").append(loaded * 100 / total).append("%");
			msgText.setText(buffer.toString());
			if (loaded >= total) {
				msgText.setText("正在启动漫阅...");
				gauge.setBusy(false);
				gauge.finish();
				return true;
			}
			return false;
		}
		return false;
	}
}

package ru.pelraro.mrgservice;

public class MRGSMetrics {
	/** Queues one metric event for the MRGS server. */
	public static void addMetric(int metricId, int value, int level, int objectId) {
		MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "metrics"),
				"POST", new MRGSMap("metricId", metricId, "value", value, "level", level, "objectId", objectId, "time", MRGS.timeUnix())));
	}
}

/*
 * Holds the settings for an ad request: a slot id, an optional pad id, the requested formats, a
 * cache period, custom parameters and an app-layout flag. The slot id and pad id are fixed at
 * construction; the others start with defaults and change through setters or addFormat.
 */
package com.my.android.adman;

import com.my.android.adman.providers.CustomParamsDataProvider;

import java.util.ArrayList;

public final class AdmanParams {

	private long cachePeriod;
	private CustomParamsDataProvider customParams;
	private ArrayList<String> formats;
	private String padId;
	private int slotId;
	private boolean useAppLayout;

	public AdmanParams(int newSlotId) {
		// The default cache period 86400000 equals 24 × 60 × 60 × 1000, one day if it is counted
		// in milliseconds.
		this.slotId = 0;
		this.formats = new ArrayList<String>();
		this.useAppLayout = false;
		this.cachePeriod = 86400000;
		this.slotId = newSlotId;
	}

	public AdmanParams(int newSlotId, String newPadId) {
		this.slotId = 0;
		this.formats = new ArrayList<String>();
		this.useAppLayout = false;
		this.cachePeriod = 86400000;
		this.slotId = newSlotId;
		this.padId = newPadId;
	}

	/**
	 * Keeps formats free of duplicates: it returns false and leaves the list unchanged when the
	 * format is already present.
	 */
	public boolean addFormat(String format) {
		boolean result = true;

		if (formats.contains(format)) {
			result = false;
		}
		else {
			formats.add(format);
		}

		return result;
	}

	/**
	 * Duplicates are skipped silently, whether repeated in the array or already in the list; a
	 * null array throws.
	 */
	public void addFormats(String[] newFormats) {
		for (String format : newFormats) {
			addFormat(format);
		}
	}

	public long getCachePeriod() {
		return cachePeriod;
	}

	public CustomParamsDataProvider getCustomParams() {
		return customParams;
	}

	/**
	 * Returns the live list, so changes made by the caller skip addFormat's duplicate check.
	 */
	public ArrayList<String> getFormats() {
		return formats;
	}

	public String getPadId() {
		return padId;
	}

	public int getSlotId() {
		return slotId;
	}

	public boolean isUseAppLayout() {
		return useAppLayout;
	}

	public void setCachePeriod(long newCachePeriod) {
		cachePeriod = newCachePeriod;
	}

	public void setCustomParams(CustomParamsDataProvider newCustomParams) {
		customParams = newCustomParams;
	}

	public void setUseAppLayout(boolean newUseAppLayout) {
		useAppLayout = newUseAppLayout;
	}
}

/*
 * Holds storage settings supplied by callers: a period, a place, a path and an unclear path. Only
 * the two paths can be read back; the period and place have setters only.
 */
package com.belvinix.service.file;

public class StoreConfig {

	/**
	 * 存储周期。
	 */
	protected String storePeriod;

	protected String storePlace;

	protected String storePath;

	protected String unclearStorePath;
	
	public void setStorePeriod(String storePeriod) {
		this.storePeriod = storePeriod;
	}

	public void setStorePlace(String storePlace) {
		this.storePlace = storePlace;
	}

	public void setStorePath(String storePath) {
		this.storePath = storePath;
	}

	public String getStorePath() {
		return storePath;
	}
	
	public void setUnclearStorePath(String path) {
		this.unclearStorePath = path;
	}
	
	public String getUnclearStorePath() {
		return unclearStorePath;
	}


}

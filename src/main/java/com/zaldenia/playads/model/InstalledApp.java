/*
 * Holds an immutable record of one installed package: its name, its version name, and its
 * first-install and last-update times as longs. It is Serializable, so it can be passed or stored
 * as a whole.
 */
package com.zaldenia.playads.model;

import java.io.Serializable;

public class InstalledApp implements Serializable {
	private static final long serialVersionUID = 1L;
	public final String packageName;
	public final String versionName;
	public final long firstInstallTime;
	public final long lastUpdateTime;

	public InstalledApp(String packageName, String versionName,
			long firstInstallTime, long lastUpdateTime) {
		this.packageName = packageName;
		this.versionName = versionName;
		this.firstInstallTime = firstInstallTime;
		this.lastUpdateTime = lastUpdateTime;
	}

	@Override
	public String toString() {
		// Lists all four fields, for logging.
		return "InstalledApp [packageName=" + packageName + ", versionName="
				+ versionName + ", firstInstallTime=" + firstInstallTime
				+ ", lastUpdateTime=" + lastUpdateTime + "]";
	}

}

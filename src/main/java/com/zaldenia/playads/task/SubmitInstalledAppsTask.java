package com.zaldenia.playads.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Pair;

import com.zaldenia.playads.http.HttpClient;
import com.zaldenia.playads.model.InstalledApp;
import com.zaldenia.playads.model.http.ServerResponse;
import com.zaldenia.playads.persist.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.util.Strings;

/**
 * Sends the list of installed apps when it changed since the last submit, or when that submit is
 * older than the given number of days.
 */
public class SubmitInstalledAppsTask extends AbstractServerTask<ServerResponse> {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final int frequencyDays;

	public SubmitInstalledAppsTask(Context context, int frequencyDays) {
		super(context, null);
		this.frequencyDays = frequencyDays;
	}

	@Override
	protected ServerResponse onExecute() throws Exception {
		List<InstalledApp> apps = new ArrayList<InstalledApp>();
		for (PackageInfo pi : getContext().getPackageManager().getInstalledPackages(0)) {
			apps.add(new InstalledApp(pi.packageName, pi.versionName, pi.firstInstallTime, pi.lastUpdateTime));
		}
		// The hash changes whenever the list's string form changes, including its order.
		String hash = Strings.getSHA1(apps.toString());
		long now = System.currentTimeMillis();
		Prefs prefs = new Prefs(getContext());
		// One submit at a time, so that a second task sees the first one's save.
		synchronized (SubmitInstalledAppsTask.class) {
			Pair<Long, String> last = prefs.getLastAppListSubmitInfo();
			// Skips only when the hash is the same and the last submit is recent. Because DAY is
			// long, the product is long; for example, 7 days is 604,800,000 ms.
			if (last != null && hash.equals(last.second) && now - last.first < frequencyDays * DAY) {
				return null;
			}
			ServerResponse res = checkResponse(new HttpClient(getContext()).postInstalledApps(apps));
			// Saved only after an ok response, so a failed submit is tried again next run.
			prefs.setLastAppListSubmitInfo(now, hash);
			return res;
		}
	}
}

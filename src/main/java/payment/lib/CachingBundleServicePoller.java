/*
 * Downloads a service bundle zip for a service and the current carrier, unpacks its per-tag XML
 * files into app storage, and then reports the service loaded from that cache to a FetchListener.
 * fetch stores its arguments in fields and starts the request. onResponse records timing, handles
 * the HTTP status, writes and caches the bundle on 200, and reloads the cached service whenever
 * nothing was thrown. onComplete then reports success or failure based on the bundle field. The
 * cached bundle version sent with each request lets the server answer 304, in which case the files
 * already on the device are reused.
 */
package payment.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mobilepayment.Statistics;
import mp.lib.model.CachedServiceInfoLoader;
import mp.lib.model.OfflineFallbackServiceFetcher.FetchListener;
import mp.lib.model.ServiceInfo;

public class CachingBundleServicePoller extends UrlUtil {

    /**
     * Set by fetch and read by onComplete, which reports to it only when it is non-null.
     */
    private FetchListener listener;
    private String serviceId;
    private String appSecret;
    private TelephonyInfo.CarrierInfo operator;
    /**
     * Service loaded from the on-device cache at the end of onResponse; it stays null if that step
     * never runs or loads nothing, and onComplete treats that as a failure.
     */
    private ServiceInfo bundle = null;
    /**
     * Name under the app's files directory that the downloaded zip is written to and read from;
     * extractBundle switches it to a service-specific name when the default file already exists,
     * and the new name stays in this field for later calls.
     */
    private String bundleFileName = "fortumo_bundle.zip";
    /**
     * Set by extractBundle when the default file name was taken, so that onResponse deletes the
     * newly written zip once its contents are cached; it is never reset to false on this instance.
     */
    private boolean replacing;
    /**
     * Timestamps around the request, used only for the fetch-time statistic.
     */
    private long startTime;
    private long endTime;

    public CachingBundleServicePoller(Context context) {
        super(context);
    }

    public void fetch(FetchListener listener, String serviceId, String appSecret, TelephonyInfo.CarrierInfo operator) {
        this.listener = listener;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        // operator must be assigned before buildUrl runs, because buildUrl reads the field, not a
        // parameter, for mcc, mnc and the cached-version lookup.
        this.operator = operator;

        String url = buildUrl(serviceId, appSecret);
        HttpRequest httpRequest = new HttpRequest(url, 1, 10000);
        startTime = System.currentTimeMillis();
        executeAsync(httpRequest);
    }

    private String buildUrl(String serviceId, String appSecret) {
        Locale deviceLocale = context.getResources().getConfiguration().locale;
        String lang = deviceLocale.getLanguage();
        String country = deviceLocale.getCountry();
        // For language "en" and country "us" this gives "en_US"; a locale without a country yields
        // "en_".
        String locale = lang.toLowerCase() + "_" + country.toUpperCase();

        UrlBuilder builder = new UrlBuilder(uriBuilder("https://a.acmepay.example/"));
        builder.appendPath("api");
        builder.appendPath("services");
        builder.appendPath("in-app-library");
        builder.appendPath("android");
        builder.appendPath(serviceId + ".zip");

        builder.addParam("mcc", operator.getMcc());
		builder.addParam("mnc", operator.getMnc());
		builder.addParam("locale", locale);
		builder.addParam("brand", Build.BRAND);
		builder.addParam("v", "9.1");
		builder.addParam("os", "android");
		builder.addParam("user", TelephonyInfo.getUserId(context));

        // build flavour suffix: -c corona, -m marmalade, -u unity
        if("2-u".matches("[0-9]{1,3}-c")){
            builder.addParam("plugin", "corona");
        }
        if("2-u".matches("[0-9]{1,3}-m")){
            builder.addParam("plugin", "marmalade");
        }
        // With the fixed string "2-u", only this third pattern matches, so the plugin parameter is
        // always unity and the two checks above never add one.
        if("2-u".matches("[0-9]{1,3}-u")){
            builder.addParam("plugin", "unity");
        }

        // A null APK source leaves out the channel parameter entirely.
        String apkSource = Statistics.getApkSource(context);
        if(apkSource != null)
            builder.addParam("channel", apkSource);

        // A non-empty cached version lets the server reply 304 when the bundle is unchanged; with
        // none, or after cacheServiceInfo cleared it, the full bundle is sent.
        String bundleVersion = CachedServiceInfoLoader.getCachedVersion(context, serviceId, operator);
        if(!TextUtils.isEmpty(bundleVersion))
            builder.addParam("bundleversion", bundleVersion);

        builder.sign(appSecret);
        return builder.build().toString();
    }

    @Override
	protected void onResponse(Response response) throws IOException {
        endTime = System.currentTimeMillis();

        HashMap<String, String> properties = new HashMap<String, String>();
        // Fetch time is end minus start, for example 1350 - 1000 gives "350"; it is logged for
        // every status, including errors.
        properties.put("bundle fetch time (ms)", 
                       String.valueOf(endTime - startTime));
        Statistics.logEvent("Service fetched", properties);

        Logger.debug.info("resp received, status=" + response.statusCode);
        try {            
            if(response.statusCode == HttpURLConnection.HTTP_OK) {
                // Order matters here: the zip must be written before its entries can be listed and
                // cached, and the version is saved before caching so that a caching failure can
                // clear it again.
                extractBundle(response);
                saveVersion(response);
                cacheServiceInfo();

                // Only a zip written under the service-specific name is deleted; a zip written
                // under the default name stays on disk.
                if(replacing) {
                    deleteBundle();
                }
            } else if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Nothing is written; the cache load after the try block supplies the service
                // stored earlier.
                Logger.debug.info("Bundle not modified, use the info stored on phone");
            } else if (response.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // This fatal exception, like the 403 one, leaves through the finally block and
                // skips the cache load, so bundle keeps its earlier value.
                throw new ServiceException(true, 2, "Service not found.");
            } else if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new ServiceException(true, 1, "Wrong in-application secret.");
            }else {
                // Any other status, such as 500, is only logged; the cache load below still runs,
                // so a service cached earlier can still be reported as a success.
                Statistics.logEvent("Fetching failed (reponse status not 200 or 304)");
            }
        } finally {
            // The stream is closed on every path, including the thrown ServiceExceptions and
            // failures inside extractBundle.
            if(response.stream != null) {
                response.stream.close();
            }
        }
        
        // Reads the files just written by cacheServiceInfo, or the earlier ones after a 304.
        CachedServiceInfoLoader loader = new CachedServiceInfoLoader(context, serviceId, appSecret, operator);
        bundle = loader.loadCachedService();
    }

    private void extractBundle(Response response) throws IOException {
        String newBundleFullPath = context.getFilesDir().getAbsolutePath() + File.separator + bundleFileName;
        File file = new File(newBundleFullPath);
        // If a file with the default name already exists, the download goes to a service-specific
        // name instead (service id 42 gives a name ending in _42.zip), and replacing marks that
        // file for deletion after caching.
        if(file.exists()) {
            bundleFileName = "fortumo_bundle_" + serviceId + ".zip";
            newBundleFullPath = newBundleFullPath.replace("fortumo_bundle.zip", bundleFileName);
            replacing = true;
        } 

        OutputStream out = new BufferedOutputStream(new FileOutputStream(newBundleFullPath), 4096);
        byte[] data = new byte[4096];

        int data_len;
        try {
            // Copies the response in 4096-byte chunks until read returns -1; the output stream is
            // closed in finally even when a read fails, which leaves a partial file.
            while ((data_len = response.stream.read(data)) != -1) {
                out.write(data, 0, data_len);
            }
        } finally {
            out.close();
        }
    }

    private void saveVersion(Response response) {
        // Stored per service and operator, under the same key that buildUrl reads through
        // getCachedVersion on the next fetch.
        String bundleVersion = response.getHeader("Fortumo-BundleVersion");
	CachedServiceInfoLoader.saveCachedVersion(context, serviceId, operator, bundleVersion);
    }

    /**
     * For each tag listed in the zip, /xml/<tag>.xml becomes
     * <files>/<tag>/<mcc>/<mnc>/FortumoService.xml, and the matching
     * bundle_version_<tag>_<mcc>_<mnc>_locked flag is set to false. IOExceptions are logged and
     * swallowed, so tags written earlier stay cached; the saved bundle version is cleared, so the
     * next fetch downloads the bundle again instead of being told it is not modified.
     */
    private void cacheServiceInfo() throws IOException {
        BufferedOutputStream bout = null;
        try {
            // Tags are listed from the zip named by bundleFileName, so this must run after
            // extractBundle has set that name and written the file.
            List<String> tags = Localizer.listServiceFiles(context, bundleFileName);
            for (String tag : tags) {
                InputStream in = null;
                byte[] data = new byte[4096];
                int len;
                /* Write the configuration XML */
                in = Localizer.openServiceFile(context, bundleFileName, "/xml/" + tag + ".xml");
                // A tag with no XML entry in the zip is skipped, and any earlier file and flag for
                // it stay untouched.
                if (in != null) {
                    String internalPath = context.getFilesDir().getAbsolutePath() + File.separator +
                        tag + File.separator +
                        operator.getMcc() + File.separator + operator.getMnc();
                    File file = new File(internalPath);

                    if(!file.exists()) {
                        // mkdirs creates the tag, mcc and mnc directory levels in one call.
                        file.mkdirs();
                    }

                    file = new File(file, "FortumoService.xml");
                    if(!file.exists()) {
                        if (!file.createNewFile())
                            Logger.debug.info("Overwrting existing ServiceInfo.xml");
                    }
                    // FileOutputStream truncates an existing file, so a previous copy of the
                    // service XML is fully replaced.
                    bout = new BufferedOutputStream(new FileOutputStream(file), 4096);
                    while ((len = in.read(data)) != -1) {
                        bout.write(data, 0, len);
                    }
                    // Closed before the flag is cleared, so the flag changes only once the file is
                    // completely written; if a write fails, the finally block closes the last
                    // stream.
                    bout.close();
                    SharedPreferences.Editor editor = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("bundle_version_" + tag + "_" +
                                      operator.getMcc() + "_" +
                                      operator.getMnc() +
                                      "_locked", false);
                    PrefsUtils.apply(editor);
                }
            }
        } catch(IOException e) {
            Logger.debug.error("something went wrong while caching...");
            Logger.debug.error(e.getClass().getSimpleName());
            CachedServiceInfoLoader.saveCachedVersion(context, serviceId, operator, "");
        } finally {
            if(bout != null) {
                bout.close();
            }
        }
    }


    private void deleteBundle() {
        // Uses the current bundleFileName, which after a replacing extraction is the
        // service-specific name just written.
        String newBundleFullPath = context.getFilesDir().getAbsolutePath() + File.separator + bundleFileName;
        File file = new File(newBundleFullPath);
        // A failed delete is only logged; the caller is not told.
        if(file.exists() && file.delete()) {
            Logger.debug.info("deleted bundle");
        } else {
            Logger.debug.info("Could not delete bundle");
        }
    }

    @Override
    protected void onComplete(Response response) {
        try{
            // Success needs both a loaded bundle and no recorded error; anything else takes the
            // failure path.
            if(bundle != null && response.error == null) {
                if(listener != null) {
                    listener.onFetchSucceeded(bundle);
                }
            }
            else {
                // With no error, the reply came but no cached service could be loaded from it.
                if(listener != null)
                    listener.onFetchFailed(response.error != null ? response.error : new ServiceException(true, 4, "no cached service loaded"));
            }
        } catch (Exception e) {
            // Any exception thrown from the listener callbacks ends up here and is reported as an
            // IOException that carries the original class name and message; if there is no
            // listener, it is only logged.
            Logger.log(e);

            if(listener != null)
                listener.onFetchFailed(new IOException(e.getClass().getName() + ": " + e.getMessage()));
            else
                Logger.debug.error("CachingBundleServicePoller.onPostExecute(Response) : listener is null");
        }
    }
}

/*
 * Loads service info from a bundled XML file named after the service id. It looks first under
 * Localizer's base path and then in the app assets, and parses the file with BigXmlParser for the
 * given SIM. A lock file in the app's private files directory turns this source off: while the
 * file exists, loadServiceInfo returns null without reading anything. The loader creates that file
 * itself after an unexpected parse error, or after a ServiceException whose isRetryable returns
 * true.
 */
package mp.lib.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import mobilepayment.Statistics;
import payment.lib.BigXmlParser;
import payment.lib.Localizer;
import payment.lib.Logger;
import payment.lib.ServiceException;
import payment.lib.TelephonyInfo;

public class BigXmlServiceLoader {
    private final Context context;
    private final String serviceId;
    private final String appSecret;
    private final File lockFile;

    public BigXmlServiceLoader(Context context, String serviceId, String appSecret) {
        this.context = context;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        // Resolves to "<serviceId>.lock" in the app's private files directory; the file's
        // existence is the only lock state.
        this.lockFile = context.getFileStreamPath(serviceId + ".lock");
    }

    public ServiceInfo loadServiceInfo(TelephonyInfo.CarrierInfo simInfo) throws ServiceException {
        InputStream inputStream = null;

        try {
            if (this.lockFile.exists()) {
                Logger.debug.info("BigXmlHandler: XML is locked, can't getServiceInfoFromBigXml.");
                // Returns null instead of throwing, so callers must treat null as "no info".
                return null;
            }

            inputStream = this.openBigXmlStream();
            if (inputStream == null) {
                Logger.debug.info("Big XML not found");
                // Thrown inside the try block, so the ServiceException handler below sees it and
                // locks the XML if isRetryable returns true.
                throw new ServiceException(true, 4, "Big XML not available", false);
            }

            ServiceInfo info = (new BigXmlParser(this.context, this.serviceId, this.appSecret, simInfo)).parse(inputStream);
            Logger.info("got ServiceInfo from big XML.");
            return info;
        } catch (ServiceException e) {
            if (e.isRetryable()) {
                this.lockBigXml();
            }

            throw e;
        } catch (Exception e) {
            Logger.debug.warn("Exception while offline xml parsing occured:", e);
            this.lockBigXml();
            // Any failure that is not a ServiceException is logged and rethrown as a
            // ServiceException with code -1.
            throw new ServiceException(false, -1, "Unknown error while offline xml parsing occured.");
        } finally {
            // Runs on every path, including the early null return; closeStream ignores a null
            // stream.
            this.closeStream(inputStream);
        }
    }

    private InputStream openBigXmlStream() {
        InputStream inputStream = null;
        String bigXmlPath = Localizer.getBasePath() + "xml/" + this.serviceId + ".xml";
        Logger.debug.debug("Trying to load big XML from " + bigXmlPath);
        inputStream = Localizer.openFile(this.context, bigXmlPath);
        if (inputStream == null) {
            Logger.debug.debug("Trying to load big XML from assets/" + this.serviceId + ".xml");

            try {
                // A missing asset is swallowed, so a failed lookup returns null instead of
                // throwing.
                inputStream = this.context.getAssets().open(this.serviceId + ".xml");
            } catch (Exception e) {
            }
        }

        return inputStream;
    }

    private void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.warn("Error while closing input stream.", e);
            }
        }

    }

    public boolean lockBigXml() {
        Map eventParams = new HashMap();
        eventParams.put("service id", this.serviceId);
        // The statistics event is logged before the file is created, so it is logged even when
        // creation fails.
        Statistics.logEvent("Big XML locked", eventParams);
        boolean result = true;

        try {
            // createNewFile returns false when the file already exists; that still counts as
            // success here, and only an exception makes the result false.
            this.lockFile.createNewFile();
        } catch (Exception e) {
            Logger.error("Unexpected exception:", e);
            result = false;
        }

        return result;
    }
}

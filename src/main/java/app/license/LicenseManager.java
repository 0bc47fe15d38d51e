/*
 * Runs chains of Volley requests against the license server and keeps the accepted result in the
 * app's default shared preferences. Each online chain gets a start timestamp, signs it with the
 * crypto manager, trades it for a token through a Basic auth header, then fetches either the
 * license for a product and hashed key or the license reached through a request code.
 * verifyLicense first checks a saved license's signature, then compares its expiry with the
 * server's timestamp, falling back to the device clock and a shrinking retry count when that
 * timestamp cannot be had. A saved license that passes also starts a silent background refresh.
 * The flows share the busy flag, the timestamp and signature fields and the per-call key fields,
 * so a second public call while one runs is turned away with ANOTHER_REQUEST_ONGOING.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brilator.licensing.crypto.CryptoManager;
import app.licensing.client.logging.Logger;
import app.licensing.client.network.VolleyClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Principal class for license management which has the responsibility of making direct calls to
 * the license server for license info and in turn update the preferences with user's info when
 * required.
 */
public class LicenseManager {
    /**
     * Tag passed to every Logger call in this class.
     */
    public static final String LOG_TAG = "b.d.c.a";

    /**
     * Format of the license's expires field: four-digit year, month and day separated by slashes,
     * parsed as local midnight in the device's default time zone. The static instance is shared by
     * all LicenseManager objects, and SimpleDateFormat keeps parse state internally, so parses
     * from different threads should not overlap.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Output-only format used by getLicenseInfo to print the expiry as month, day and four-digit
     * year digits with no separators.
     */
    private final static SimpleDateFormat COMPACT_DATE_FORMAT = new SimpleDateFormat("MMddyyyy", Locale.US);

    /**
     * Set when verifyLicense or requestActivationCode starts a flow and cleared on its ending
     * branches; while set, both public entry points answer ANOTHER_REQUEST_ONGOING. After a saved
     * license passes, it stays set until the background refresh chain clears it.
     */
    private boolean busy;

    /**
     * Signature of serverTimestamp from cryptoManager.signMessage; paired with it in the Basic
     * auth header built by requestToken.
     */
    private String timestampSignature;
    /**
     * Last startToken value as a decimal string; written by each timestamp listener, sent in
     * requestToken's header, and stored encrypted under ts_pref_key as the last sync time when a
     * license is accepted.
     */
    private String serverTimestamp;

    /**
     * Queue that every request built in this class is added to.
     */
    private VolleyClient requestQueue;
    /**
     * Hashes the key, signs timestamps, checks license signatures, and encrypts the sync time and
     * retry count before they are written to preferences.
     */
    private CryptoManager cryptoManager;

    /**
     * Listener of the current verifyLicense call; replaced on each accepted call, so a flow's
     * results go to the listener that started it.
     */
    private LicenseListener licenseCallback;

    /**
     * Callback of the current requestActivationCode call; the request-code chain reports only
     * here.
     */
    private LicenseCallback requestCodeCallback;

    /**
     * Hash of the key passed to verifyLicense; part of the license request path and of both
     * preference keys.
     */
    private String hashedKey;
    /**
     * Preference key of the saved license JSON, built as product id, dash, hashed key; for product
     * 7 it reads 7-<hash>.
     */
    private String licenseKey;
    /**
     * Preference key of the encrypted offline retry count: licenseKey plus -rt, the same suffix
     * getLicenseInfo appends.
     */
    private String retriesKey;

    /**
     * Code from the last requestActivationCode call; placed in the request-code endpoint path.
     */
    private String requestCode;

    /**
     * Holds the saved license JSON and encrypted retry count per product and key, plus a single
     * encrypted sync time under ts_pref_key shared by every product and key.
     */
    private final SharedPreferences preferences;

    /**
     * License keys already accepted by this instance; verifyLicense reports onStarted at once for
     * any key found here, with no further check. Kept in memory only, so a new instance starts
     * empty.
     */
    private HashSet<String> lifetimeLicenseKeys;

    /**
     * Inner license object of a saved entry whose signature passed; set by validateSavedLicense
     * and read by both continueValidation methods once the start-token request returns.
     */
    private JSONObject savedLicense;

    /**
     * The accepted-key set starts empty and busy false, so the first verifyLicense on a new
     * instance always goes through the saved or online checks.
     */
    public LicenseManager(Context context) {
        requestQueue = new VolleyClient(context);
        cryptoManager = new CryptoManager(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        busy = false;
        lifetimeLicenseKeys = new HashSet<>();
    }

    /**
     * Retries allowed while validating offline, and the count at or below which the retries left
     * are reported.
     * Trial     : 2 Retries
     * Standard  : 5 Retries
     * Annual    : 15 Retries
     */
    enum RetryPolicy {
        /**
         * Standard: 5 retries granted per sync and a threshold of 5, so the first offline use
         * already drops the count to 4 and is reported through onProgress(4).
         */
        STANDARD_RETRIES_POLICY(5, 5),
        /**
         * Annual, also granted to lifetime licenses on sync: 15 retries with a threshold of 10.
         * Offline uses with 15 down to 12 stored report onStarted; using the stored 11 leaves 10
         * and reports onProgress(10).
         */
        ANNUAL_RETRIES_POLICY(15, 10),
        /**
         * Trial, also the fallback for unknown types: 2 retries and threshold 2, so the first
         * offline use reports onProgress(1), the next onProgress(0), and the one after fails with
         * ERROR_NO_RETRY.
         */
        TRIAL_RETRIES_POLICY(2, 2);

        /**
         * Count written to preferences whenever a license of this type is synced with the server.
         */
        private int retries;
        /**
         * Highest remaining count, after the decrement, for which continueValidationWithDeviceDate
         * calls onProgress instead of onStarted.
         */
        private int maxRetries;

        RetryPolicy(int retries, int maxRetries) {
            this.retries = retries;
            this.maxRetries = maxRetries;
        }

        public int getRetries() {
            return retries;
        }

        public int getMaxRetries() {
            return maxRetries;
        }
    }

    /**
     * Product id of the latest public call; the license and request-code endpoint paths read it
     * when their requests are built.
     */
    private int productId;

    /* ************************** Get license from server  **********************************/

    private Response.Listener<JSONObject> timestampLicenseListener = new Response.Listener<JSONObject>() {
        // First step of the online check: read startToken, sign it and request an issue token that
        // continues to tokenLicenseListener. A missing startToken ends the flow with
        // TIMESTAMP_LICENSE_RESPONSE_PARSE_ERROR.
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The cast expects the JSON value to be held as a Long; its decimal string form is
                // what gets signed and later stored.
                serverTimestamp = Long.toString((long) response.get("startToken"));
                // Signing has to happen before requestToken, because its header reads this field
                // when the request is sent.
                timestampSignature = cryptoManager.signMessage(serverTimestamp);
                requestToken(tokenLicenseListener, tokenLicenseErrorListener);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "timestampLicenseListener", e);
                // busy is cleared before the callback so the listener can start a new call from
                // inside onSuccess.
                busy = false;
                // Failures are reported through onSuccess with a LicenseError; the listener tells
                // outcomes apart by the error code.
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_LICENSE_RESPONSE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Maps a failed start-token request of the online check to a TIMESTAMP_LICENSE error code.
     */
    private Response.ErrorListener timestampLicenseErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // busy is cleared for every failure; a VolleyError type matched by none of the
            // branches below is only cleared here and produces no callback.
            busy = false;
            // Checked first because NoConnectionError is a subclass of Volley's NetworkError;
            // moving the NetworkError branch above would report lost connections as network errors
            // instead of timeouts.
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_LICENSE_TIMEOUT_ERROR
                ));
            } else if (error instanceof AuthFailureError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_LICENSE_AUTH_FAILURE_ERROR
                ));
            } else if (error instanceof ServerError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_LICENSE_SERVER_ERROR
                ));
            } else if (error instanceof NetworkError) {
                // Reached only by NetworkError subtypes other than NoConnectionError, which the
                // first branch already took.
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_LICENSE_NETWORK_ERROR
                ));
            } else if (error instanceof ParseError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_LICENSE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Second step: the issue-token reply must carry a token string, which becomes the raw
     * Authorization header of the license request.
     */
    private Response.Listener<JSONObject> tokenLicenseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The String cast expects a JSON string; a missing token key lands in the catch
                // below.
                final String token = (String)response.get("token");
                fetchLicense(token, licenseListener, licenseErrorListener);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "tokenLicenseListener", e);
                busy = false;
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_LICENSE_RESPONSE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Same mapping and branch order as the timestamp errors, with TOKEN_LICENSE codes so the
     * caller can tell which step failed.
     */
    private Response.ErrorListener tokenLicenseErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            busy = false;
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_LICENSE_TIMEOUT_ERROR
                ));
            } else if (error instanceof AuthFailureError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_LICENSE_AUTH_FAILURE_ERROR
                ));
            } else if (error instanceof ServerError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_LICENSE_SERVER_ERROR
                ));
            } else if (error instanceof NetworkError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_LICENSE_NETWORK_ERROR
                ));
            } else if (error instanceof ParseError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_LICENSE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Requests an issue token authenticated by the start timestamp and its signature; the
     * listeners passed in decide which chain continues.
     */
    private void requestToken(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Anonymous subclass so getHeaders can add the Authorization header; the null body makes
        // this a plain GET.
        Request<JSONObject> preLicRequest = new JsonObjectRequest(Request.Method.GET, "https://app.licensing.example/auth/v1/issueToken", null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Fields are read when Volley sends the request, not when it is built; with
                // timestamp 1000 and signature abc the credentials are 1000:abc before encoding.
                String credentials = String.format("%s:%s", serverTimestamp, timestampSignature);
                String auth = "Basic "
                        + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // 5000 ms first timeout, 2 retries, backoff multiplier 1.0: Volley doubles the timeout on
        // each retry, so attempts wait 5, 10 and 20 seconds, about 35 seconds at worst before the
        // error listener fires.
        preLicRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1.0f));
        requestQueue.addToQueue(preLicRequest);
    }

    /**
     * Checks a key for a product. The saved license is used only when the sync time, the retry
     * count and the license JSON all exist; otherwise any saved license is dropped and the online
     * chain starts. Work moves to a new thread so the caller returns at once.
     */
    public void verifyLicense(LicenseListener listener, int id, String key) {
        if (!busy) {
            busy = true;
            licenseCallback = listener;
            productId = id;
            // The raw key is used only here; the hash is kept for the request path and the
            // preference keys.
            hashedKey = cryptoManager.hashSha512(key);
            // For id 3 the keys become 3-<hash> and 3-<hash>-rt.
            licenseKey = id + "-" + hashedKey;
            retriesKey = id + "-" + hashedKey + "-rt";
            // A key accepted earlier by this instance skips every check; busy is cleared again and
            // onStarted is called on the caller's thread.
            if (!lifetimeLicenseKeys.contains(licenseKey)) {
                // ts_pref_key is one value for all products while the retry count is per license,
                // so a sync done for another product still satisfies the first half of this test.
                if (preferences.getString("ts_pref_key", null) != null &&
                        preferences.getString(retriesKey, null) != null) {
                    String licenseInfo = preferences.getString(licenseKey, null);
                    if (licenseInfo != null) { // Saved license validation
                        try {
                            // Parsed on the calling thread so malformed JSON is handled before any
                            // thread starts.
                            final JSONObject savedLicense = new JSONObject(licenseInfo);
                            // validateSavedLicense runs on this thread; its lifetime branch posts
                            // back to the main looper, and its other branches continue from the
                            // start-token response.
                            Thread validationThread = new Thread() {
                                @Override
                                public void run() {
                                    validateSavedLicense(savedLicense);
                                }
                            };
                            validationThread.start();
                        } catch (JSONException e) {
                            Logger.logError(LOG_TAG, "verifyLicense", e);
                            // The unreadable entry is removed so later calls do not hit it again;
                            // the online chain writes a new one on success.
                            preferences.edit().remove(licenseKey).apply();
                            // New activation code validation
                            Thread licenseThread = new Thread() {
                                @Override
                                public void run() {
                                    fetchTimestampForLicense();
                                }
                            };
                            licenseThread.start();
                        }
                    } else {
                        // New activation code validation
                        Thread licenseThread = new Thread() {
                            @Override
                            public void run() {
                                fetchTimestampForLicense();
                            }
                        };
                        licenseThread.start();
                    }
                } else { // It looks like there is no sync date or no retries, remove license info and start license server communication
                    // Without a sync time or retry count the saved license cannot be checked
                    // offline, so it is removed and the online chain starts.
                    preferences.edit().remove(licenseKey).apply();
                    // New activation code validation
                    Thread licenseThread = new Thread() {
                        @Override
                        public void run() {
                            fetchTimestampForLicense();
                        }
                    };
                    licenseThread.start();
                }
            } else {
                busy = false;
                listener.onStarted();
            }
        } else {
            // Reported to the new listener without touching the running flow's fields.
            listener.onSuccess(new LicenseResponse(
                    "Another licensing request is executing",
                    LicenseError.ANOTHER_REQUEST_ONGOING
            ));
        }
    }

    /**
     * Starts the online chain at its first step.
     */
    private void fetchTimestampForLicense() {
        requestStartToken(timestampLicenseListener, timestampLicenseErrorListener);
    }

    /**
     * Checks the signature of a saved entry. A signed lifetime license is accepted at once and
     * refreshed in the background; any other signed type waits for the server's start timestamp to
     * compare with its expiry.
     */
    private void validateSavedLicense(JSONObject licenseInfo) {
        JSONObject license;
        String signature;
        try {
            license = licenseInfo.getJSONObject("license");
            signature = licenseInfo.getString("signature");
        } catch (JSONException e) {
            Logger.logError(LOG_TAG, "validateSavedLicense", e);
            // Only this parse failure removes the entry; the invalid-signature branch below
            // reports an error but leaves the entry in place.
            preferences.edit().remove(licenseKey).apply();
            busy = false;
            licenseCallback.onSuccess(new LicenseResponse(
                    "Saved license is corrupt",
                    LicenseError.LICENSE_INTEGRITY_ERROR
            ));
            return;
        }

        // The signature is checked against the inner license object as JSONObject.toString writes
        // it.
        boolean validated = cryptoManager.validateMessage(license.toString(), signature);
        if (validated) {
            String type;
            try {
                type = license.getString("type");
                if (type.equals("life")) {
                    // Method started
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onStarted();
                        }
                    });
                    // Fill in information for the background update
                    fetchTimestampForBackgroundUpdate();
                    // busy stays set on this branch; the background chain started just above
                    // clears it when it ends.
                    return;
                }
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "validateSavedLicense", e);
                busy = false;
                licenseCallback.onSuccess(new LicenseResponse(
                        "Saved license is corrupt",
                        LicenseError.LICENSE_INTEGRITY_ERROR
                ));
                return;
            }

            // Kept in a field because the comparison with server time happens later, in a response
            // listener.
            savedLicense = license;

            // On success the expiry is compared with server time; on any failure
            // continueValidationWithDeviceDate takes over.
            requestStartToken(timestampSavedLicenseListener, savedLicenseErrorListener);

        } else {
            busy = false;
            licenseCallback.onSuccess(new LicenseResponse(
                    "The license signature in invalid",
                    LicenseError.LICENSE_INTEGRITY_ERROR
            ));
        }
    }

    /**
     * Compares the saved expiry with the server's start timestamp. Before expiry it renews the
     * sync time and retry count, starts a background refresh and reports onStarted; otherwise the
     * saved license is removed and the online chain decides.
     */
    private void continueValidationWithServerTimestamp(String timestamp) {
        // Date reads the timestamp as epoch milliseconds.
        Date serverTs = new Date(Long.parseLong(timestamp));
        Date savedDate;
        String type;
        try {
            // An expires value that does not parse drops the saved license and falls back to the
            // online chain instead of reporting an error.
            savedDate = DATE_FORMAT.parse(savedLicense.getString("expires"));
            type = savedLicense.getString("type");
        } catch (ParseException | JSONException e) {
            Logger.logError(LOG_TAG, "continueValidationWithServerTimestamp", e);
            preferences.edit().remove(licenseKey).apply();
            // Start license server communication for network validation
            fetchTimestampForLicense();
            return;
        }

        // Strict comparison with local midnight at the start of the expiry day, so server time on
        // that day counts as expired here, while the device-clock checks add one day.
        if (serverTs.before(savedDate)) {
            // The server time becomes the new last-sync time, which
            // continueValidationWithDeviceDate later uses to reject a device clock set earlier.
            preferences.edit().putString("ts_pref_key", cryptoManager.encrypt(timestamp)).apply();
            // Each sync resets the retry count to its type's full value, so offline uses are
            // counted only since the last contact with the server.
            switch (type) {
                case "annual":
                    preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.ANNUAL_RETRIES_POLICY.getRetries()))).apply();
                    break;
                case "standar":
                    preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.STANDARD_RETRIES_POLICY.getRetries()))).apply();
                    break;
                case "trial":
                    preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.TRIAL_RETRIES_POLICY.getRetries()))).apply();
                    break;
                default:
                    // Unknown types get the trial count, the smallest of the three.
                    preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.TRIAL_RETRIES_POLICY.getRetries()))).apply();
                    break;
            }
            // Fill in information for the background update
            fetchTimestampForBackgroundUpdate();
            // Method started
            lifetimeLicenseKeys.add(licenseKey);
            // busy is not cleared on this branch; the background chain started above clears it.
            licenseCallback.onStarted();
        } else {
            // Server time at or after the expiry day: the saved copy is removed and the server's
            // answer decides.
            preferences.edit().remove(licenseKey).apply();
            // Start license server communication for network validation
            fetchTimestampForLicense();
        }
    }

    /**
     * Offline check used when the server time cannot be had. It rejects a device clock earlier
     * than the last sync and a license past its expiry day; otherwise it spends one retry,
     * reporting onStarted while the count stays above the type's threshold and onProgress with the
     * count left once it falls to it.
     */
    private void continueValidationWithDeviceDate() {
        // Get the last sync date and current retries left
        Long lastSyncTime =
                Long.parseLong(cryptoManager.decrypt(
                        preferences.getString("ts_pref_key", null)));
        // Both values were checked to exist in verifyLicense before this flow began; the decrypted
        // text has to be decimal digits for the parses to succeed.
        Integer retries = Integer.parseInt(cryptoManager.decrypt(
                preferences.getString(retriesKey, null)));

        Date lastSyncDate = new Date(lastSyncTime);
        // A device clock earlier than the last server time means the clock was moved back, which
        // would stretch an expired license; the flow ends with DEVICE_DATE_ERROR.
        if (new Date().before(lastSyncDate)) { // Device date is earlier than last sync date, do not continue using the app
            busy = false;
            licenseCallback.onSuccess(new LicenseResponse(
                    "Device date is older than last server sync",
                    LicenseError.DEVICE_DATE_ERROR
            ));
            return;
        }

        // Device date is not earlier than last sync date
        Date savedDate;
        try {
            savedDate = DATE_FORMAT.parse(savedLicense.getString("expires"));
        } catch (ParseException | JSONException e) {
            Logger.logError(LOG_TAG, "continueValidationWithDeviceDate", e);
            preferences.edit().remove(licenseKey).apply();
            busy = false;
            licenseCallback.onSuccess(new LicenseResponse(
                    "Saved license is corrupt",
                    LicenseError.LICENSE_INTEGRITY_ERROR
            ));
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(savedDate);
        // One day is added so the license stays valid through the whole expiry day in the device's
        // time zone: a license expiring on day N is accepted until the midnight that starts day
        // N+1.
        c.add(Calendar.DAY_OF_MONTH, 1);

        if (new Date().before(c.getTime())) { // License has not expired on the device date
            // A stored count of zero ends offline use; a negative count takes the same branch.
            if (retries > 0) { // There are still retries left
                String type;
                try {
                    type = savedLicense.getString("type");
                } catch (JSONException e) {
                    Logger.logError(LOG_TAG, "continueValidationWithDeviceDate", e);
                    busy = false;
                    licenseCallback.onSuccess(new LicenseResponse(
                            "Saved license is corrupt",
                            LicenseError.LICENSE_INTEGRITY_ERROR
                    ));
                    return;
                }
                // Update retries
                preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(retries - 1))).apply();
                // The decremented count is already saved when the switch runs; the switch only
                // picks onProgress or onStarted by type.
                switch (type) {
                    case "annual":
                        // Example: stored 11 becomes 10, which meets the threshold of 10 and
                        // reports onProgress(10); stored 12 becomes 11 and reports onStarted.
                        if (retries - 1 <= RetryPolicy.ANNUAL_RETRIES_POLICY.getMaxRetries()) {
                            busy = false;
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onProgress(retries - 1);
                        } else {
                            busy = false;
                            // Method started
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onStarted();
                        }
                        break;
                    case "standar":
                        // The standard threshold equals its granted 5, so every offline use of a
                        // standard license reports onProgress.
                        if (retries - 1 <= RetryPolicy.STANDARD_RETRIES_POLICY.getMaxRetries()) {
                            busy = false;
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onProgress(retries - 1);
                        } else {
                            busy = false;
                            // Method started
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onStarted();
                        }
                        break;
                    case "trial":
                        if (retries - 1 <= RetryPolicy.TRIAL_RETRIES_POLICY.getMaxRetries()) {
                            busy = false;
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onProgress(retries - 1);
                        } else {
                            busy = false;
                            // Method started
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onStarted();
                        }
                        break;
                    default:
                        // Unknown types use the trial threshold.
                        if (retries - 1 <= RetryPolicy.TRIAL_RETRIES_POLICY.getMaxRetries()) {
                            busy = false;
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onProgress(retries - 1);
                        } else {
                            busy = false;
                            // Method started
                            lifetimeLicenseKeys.add(licenseKey);
                            licenseCallback.onStarted();
                        }
                        break;
                }
            } else {
                // No retries left removes the saved license, so the next call has to reach the
                // server.
                preferences.edit().remove(licenseKey).apply();
                busy = false;
                licenseCallback.onSuccess(new LicenseResponse(
                        "There is no more retries left",
                        LicenseError.ERROR_NO_RETRY
                ));
            }
        } else { // License expired on the device date, do not continue using the app
            // The saved license is removed here too, so the next call starts the online chain.
            preferences.edit().remove(licenseKey).apply();
            busy = false;
            licenseCallback.onSuccess(new LicenseResponse(
                    "License expired",
                    LicenseError.ERROR_LICENSE_EXPIRED
            ));
        }
    }

    /**
     * Requests the license for the current product id and hashed key, with the issue token sent as
     * the raw Authorization header; the listeners passed in decide whether the reply is a
     * foreground check or a background refresh.
     */
    private void fetchLicense(final String token, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // productId and hashedKey are read when the request is built, from the latest
        // verifyLicense call.
        final String licenseEndPoint = "https://app.licensing.example/license/v1/get/" + productId + "/" + hashedKey;
        Request<JSONObject> licRequest = new JsonObjectRequest(Request.Method.GET, licenseEndPoint, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        // 3 retries doubling from 5 seconds give attempts of 5, 10, 20 and 40 seconds, about 75
        // seconds at worst.
        licRequest.setRetryPolicy(new DefaultRetryPolicy(5000,3,1.0f));
        requestQueue.addToQueue(licRequest);
    }

    /**
     * First step of every chain: an unauthenticated GET whose JSON reply carries startToken, using
     * the same 5 second, 2 retry policy as the token request.
     */
    private void requestStartToken(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final String startTokenEndPoint = "https://app.licensing.example/auth/v1/startToken";
        Request<JSONObject> startTokenRequest = new JsonObjectRequest(Request.Method.GET, startTokenEndPoint, null, listener, errorListener);
        startTokenRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1.0f));
        requestQueue.addToQueue(startTokenRequest);
    }

    /**
     * Checks a license fetched by the foreground chain: verifies the signature, then accepts a
     * lifetime license at once, or a dated one still within its expiry day, saving the entry, the
     * server sync time and a fresh retry count before reporting onStarted.
     */
    private void validateLicense(JSONObject licenseInfo) {
        JSONObject license;
        String signature;
        try {
            license = licenseInfo.getJSONObject("license");
            signature = licenseInfo.getString("signature");
        } catch (JSONException e) {
            Logger.logError(LOG_TAG, "validateLicense", e);
            // The server reply lacked license or signature; any older saved entry for this key is
            // removed.
            preferences.edit().remove(licenseKey).apply();
            busy = false;
            licenseCallback.onSuccess(new LicenseResponse(
                    "Saved license is corrupt",
                    LicenseError.LICENSE_INTEGRITY_ERROR
            ));
            return;
        }

        boolean validated = cryptoManager.validateMessage(license.toString(), signature);
        if (validated) {
            String type;
            try {
                type = license.getString("type");
                // Lifetime licenses skip the expiry date and are stored with the annual retry
                // count for later offline checks.
                if (type.equals("life")) {
                    // Update with latest license info
                    preferences.edit().putString(licenseKey, licenseInfo.toString()).apply();

                    // Update sync date
                    preferences.edit().putString("ts_pref_key", cryptoManager.encrypt(serverTimestamp)).apply();

                    // Update retries to annual retries
                    preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.ANNUAL_RETRIES_POLICY.getRetries()))).apply();

                    // Method started
                    busy = false;
                    // Marks the key so later verifyLicense calls on this instance report onStarted
                    // at once.
                    lifetimeLicenseKeys.add(licenseKey);
                    licenseCallback.onStarted();
                    return;
                }
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "validateLicense", e);
                busy = false;
                licenseCallback.onSuccess(new LicenseResponse(
                        "Saved license is corrupt",
                        LicenseError.LICENSE_INTEGRITY_ERROR
                ));
                return;
            }

            Date savedDate;
            try {
                // Only non-lifetime licenses reach this parse, so a dated license without expires
                // is reported as corrupt.
                savedDate = DATE_FORMAT.parse(license.getString("expires"));
            } catch (ParseException | JSONException e) {
                Logger.logError(LOG_TAG, "validateLicense", e);
                busy = false;
                licenseCallback.onSuccess(new LicenseResponse(
                        "Saved license is corrupt",
                        LicenseError.LICENSE_INTEGRITY_ERROR
                ));
                return;
            }

            Calendar c = Calendar.getInstance();
            c.setTime(savedDate);
            c.add(Calendar.DAY_OF_MONTH, 1);

            // Same one-day grace as the offline check, judged by the device clock even though the
            // license came from the server.
            if (new Date().before(c.getTime())) {

                // Save in preferences license info from server plus signature
                preferences.edit().putString(licenseKey, licenseInfo.toString()).apply();

                // Update sync date
                preferences.edit().putString("ts_pref_key", cryptoManager.encrypt(serverTimestamp)).apply();

                // Update retries
                switch (type) {
                    // Resets the offline budget for the type: annual 15, standard 5, trial 2, and
                    // trial for unknown types. The stored sync time is the server's start
                    // timestamp, not the device clock.
                    case "annual":
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.ANNUAL_RETRIES_POLICY.getRetries()))).apply();
                        break;
                    case "standar":
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.STANDARD_RETRIES_POLICY.getRetries()))).apply();
                        break;
                    case "trial":
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.TRIAL_RETRIES_POLICY.getRetries()))).apply();
                        break;
                    default:
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.TRIAL_RETRIES_POLICY.getRetries()))).apply();
                        break;
                }
                // Method started
                busy = false;
                lifetimeLicenseKeys.add(licenseKey);
                licenseCallback.onStarted();
            } else {
                // An expired reply is not saved, and any older saved entry is left as it is.
                busy = false;
                licenseCallback.onSuccess(new LicenseResponse(
                        "License expired",
                        LicenseError.ERROR_LICENSE_EXPIRED
                ));
            }
        } else {
            busy = false;
            licenseCallback.onSuccess(new LicenseResponse(
                    "The license signature in invalid",
                    LicenseError.LICENSE_INTEGRITY_ERROR
            ));
        }
    }

    /**
     * Dispatches the license reply: one without an error field goes to validateLicense, while the
     * error text picks the reported code.
     */
    private Response.Listener<JSONObject> licenseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // optString returns an empty string for a missing key, so an empty value means the
            // reply carries no error.
            String error = response.optString("error");
            if (error.isEmpty()) {
                // No errors, license info included
                validateLicense(response);
            } else {
                switch (error) {
                    // The server's text has to match exactly; any other text, including a
                    // different letter case, falls to ERROR_UNKNOWN.
                    case "License expired":
                        busy = false;
                        licenseCallback.onSuccess(new LicenseResponse(
                                "License expired",
                                LicenseError.ERROR_LICENSE_EXPIRED
                        ));
                        break;
                    case "No license":
                        busy = false;
                        licenseCallback.onSuccess(new LicenseResponse(
                                "There is no license or it has expired",
                                LicenseError.ERROR_NO_LICENSE
                        ));
                        break;
                    default:
                        // Unknown error
                        busy = false;
                        licenseCallback.onSuccess(new LicenseResponse(
                                "Unknown error",
                                LicenseError.ERROR_UNKNOWN
                        ));
                        break;
                }
            }
        }
    };

    /**
     * Maps a failed license request of the foreground chain to a LICENSE error code, in the same
     * branch order as the other error listeners.
     */
    private Response.ErrorListener licenseErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // license server error
            busy = false;
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error getting license from server",
                        LicenseError.LICENSE_TIMEOUT_ERROR
                ));
            } else if (error instanceof AuthFailureError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error getting license from server",
                        LicenseError.LICENSE_AUTH_FAILURE_ERROR
                ));
            } else if (error instanceof ServerError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error getting license from server",
                        LicenseError.LICENSE_SERVER_ERROR
                ));
            } else if (error instanceof NetworkError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error getting license from server",
                        LicenseError.LICENSE_NETWORK_ERROR
                ));
            } else if (error instanceof ParseError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                licenseCallback.onSuccess(new LicenseResponse(
                        "Error getting license from server",
                        LicenseError.LICENSE_PARSE_ERROR
                ));
            }
        }
    };

    /* ************************** Get saved license from server  **********************************/

    private Response.Listener<JSONObject> timestampSavedLicenseListener = new Response.Listener<JSONObject>() {
        // A missing startToken does not end the flow; the saved license is then judged by the
        // device clock.
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Stored in the field as well as passed on, so both hold the same value until the
                // background chain replaces it.
                serverTimestamp = Long.toString((long) response.get("startToken"));
                continueValidationWithServerTimestamp(serverTimestamp);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "timestampSavedLicenseListener", e);
                continueValidationWithDeviceDate();
            }
        }
    };

    /**
     * Every failure of this start-token request falls back to the offline check; the branches only
     * log, and the error type does not change what follows.
     */
    private Response.ErrorListener savedLicenseErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
            } else if (error instanceof AuthFailureError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
            } else if (error instanceof ServerError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
            } else if (error instanceof NetworkError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
            } else if (error instanceof ParseError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
            }
            continueValidationWithDeviceDate();
        }
    };

    /* ************************** Get license via requestCode from server  **********************************/

    public void requestActivationCode(LicenseCallback listener, int id, String code) {
        // Guard shared with verifyLicense, so a request-code call is turned away while a license
        // check runs, and the reverse.
        if (!busy) {
            busy = true;
            requestCodeCallback = listener;
            productId = id;
            // Kept in fields because the last request of the chain builds its path from them.
            requestCode = code;

            // First part to get the token
            Thread requestCodeThread = new Thread() {
                @Override
                public void run() {
                    fetchTimestampForRequestCode();
                }
            };
            // Runs on a new thread so the caller returns before any network work is queued.
            requestCodeThread.start();
        } else {
            // Answered through onResponse, the only method of LicenseCallback this class uses for
            // failures.
            listener.onResponse(new LicenseResponse("Another licensing request is executing", LicenseError.ANOTHER_REQUEST_ONGOING));
        }
    }

    /**
     * First step of the request-code chain, with its own listeners so failures get
     * TIMESTAMP_REQUEST_CODE codes.
     */
    private void fetchTimestampForRequestCode() {
        requestStartToken(timestampRequestCodeListener, timestampRequestCodeErrorListener);
    }

    /**
     * Same steps as the license chain's timestamp listener, continuing to the request-code token
     * listeners instead.
     */
    private Response.Listener<JSONObject> timestampRequestCodeListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                serverTimestamp = Long.toString((long) response.get("startToken"));
                timestampSignature = cryptoManager.signMessage(serverTimestamp);
                requestToken(tokenRequestCodeListener, tokenRequestCodeErrorListener);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "timestampRequestCodeListener", e);
                busy = false;
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_REQUEST_CODE_RESPONSE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Uses the TIMESTAMP_REQUEST_CODE codes in the same branch order as the other error listeners;
     * unmatched error types only clear busy.
     */
    private Response.ErrorListener timestampRequestCodeErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            busy = false;
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_REQUEST_CODE_TIMEOUT_ERROR
                ));
            } else if (error instanceof AuthFailureError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_REQUEST_CODE_AUTH_FAILURE_ERROR
                ));
            } else if (error instanceof ServerError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_REQUEST_CODE_SERVER_ERROR
                ));
            } else if (error instanceof NetworkError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_REQUEST_CODE_NETWORK_ERROR
                ));
            } else if (error instanceof ParseError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting timestamp from server",
                        LicenseError.TIMESTAMP_REQUEST_CODE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Hands the token to fetchLicenseByRequestCode; a missing token ends the chain with
     * TOKEN_REQUEST_CODE_RESPONSE_PARSE_ERROR.
     */
    private Response.Listener<JSONObject> tokenRequestCodeListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                final String token = (String)response.get("token");
                fetchLicenseByRequestCode(token);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "tokenRequestCodeListener", e);
                busy = false;
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_REQUEST_CODE_RESPONSE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Same mapping as the other token error listener, with TOKEN_REQUEST_CODE codes.
     */
    private Response.ErrorListener tokenRequestCodeErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            busy = false;
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_REQUEST_CODE_TIMEOUT_ERROR
                ));
            } else if (error instanceof AuthFailureError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_REQUEST_CODE_AUTH_FAILURE_ERROR
                ));
            } else if (error instanceof ServerError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_REQUEST_CODE_SERVER_ERROR
                ));
            } else if (error instanceof NetworkError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_REQUEST_CODE_NETWORK_ERROR
                ));
            } else if (error instanceof ParseError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error while getting token from server",
                        LicenseError.TOKEN_REQUEST_CODE_PARSE_ERROR
                ));
            }
        }
    };

    /**
     * Requests the license reached by the stored request code for the current product, with the
     * issue token as the raw Authorization header.
     */
    private void fetchLicenseByRequestCode(final String token) {
        final String licenseEndPoint = "https://app.licensing.example/license/v1/code/" + productId + "/" + requestCode;
        Request<JSONObject> licRequest = new JsonObjectRequest(Request.Method.GET, licenseEndPoint, null, requestCodeListener, requestCodeErrorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", token);
                return headers;
            }
        };
        // No retry policy is set here, so Volley's default policy applies instead of the 5 second
        // policy used by the other requests.
        requestQueue.addToQueue(licRequest);
    }

    /**
     * Nothing is written to preferences on this path; a reply without an error field hands its
     * requestCode string to requestCodeCallback.onError after busy is cleared.
     */
    private Response.Listener<JSONObject> requestCodeListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            String error = response.optString("error");
            if (error.isEmpty()) {
                try {
                    String lastRequestCode = response.getString("requestCode");
                    busy = false;
                    requestCodeCallback.onError(lastRequestCode);
                } catch (JSONException e) {
                    Logger.logError(LOG_TAG, "requestCodeListener", e);
                }
            } else {
                // Any error text, whatever it says, is reported as
                // REQUEST_CODE_RESPONSE_NETWORK_ERROR.
                busy = false;
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error getting request code from server",
                        LicenseError.REQUEST_CODE_RESPONSE_NETWORK_ERROR
                ));
            }
        }
    };

    /**
     * Maps a failed request-code fetch to a REQUEST_CODE error code, in the same branch order as
     * the other error listeners.
     */
    private Response.ErrorListener requestCodeErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // license server error
            busy = false;
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error getting request code from server",
                        LicenseError.REQUEST_CODE_TIMEOUT_ERROR
                ));
            } else if (error instanceof AuthFailureError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error getting request code from server",
                        LicenseError.REQUEST_CODE_AUTH_FAILURE_ERROR
                ));
            } else if (error instanceof ServerError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error getting request code from server",
                        LicenseError.REQUEST_CODE_SERVER_ERROR
                ));
            } else if (error instanceof NetworkError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error getting request code from server",
                        LicenseError.REQUEST_CODE_NETWORK_ERROR
                ));
            } else if (error instanceof ParseError) {
                Logger.logErrorMessage(LOG_TAG, error.toString());
                requestCodeCallback.onResponse(new LicenseResponse(
                        "Error getting request code from server",
                        LicenseError.REQUEST_CODE_PARSE_ERROR
                ));
            }
        }
    };

    /* ************************** Background license update from server  **********************************/

    private void fetchTimestampForBackgroundUpdate() {
        // Starts the silent refresh that follows a passed saved-license check; its outcomes are
        // only logged or stored and never reach a listener.
        requestStartToken(timestampBackgroundUpdateListener, backgroundUpdateErrorListener);
    }

    /**
     * Same first step as the foreground chain; the new serverTimestamp becomes the sync time
     * written by updateLicenseInfo.
     */
    private Response.Listener<JSONObject> timestampBackgroundUpdateListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                serverTimestamp = Long.toString((long) response.get("startToken"));
                timestampSignature = cryptoManager.signMessage(serverTimestamp);
                requestToken(tokenBackgroundUpdateListener, backgroundUpdateErrorListener);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "timestampBackgroundUpdateListener", e);
                // Clearing busy here ends the flow started by verifyLicense, which left it set.
                busy = false;
                Logger.logErrorMessage(LOG_TAG, "Error in timestamp for updating license in background");
            }
        }
    };

    /**
     * Reuses fetchLicense with the background listeners, so the same endpoint and retry policy
     * apply.
     */
    private Response.Listener<JSONObject> tokenBackgroundUpdateListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                final String token = (String)response.get("token");
                fetchLicense(token, backgroundUpdateLicenseListener, backgroundUpdateErrorListener);
            } catch (JSONException e) {
                Logger.logError(LOG_TAG, "tokenBackgroundUpdateListener", e);
                busy = false;
                Logger.logErrorMessage(LOG_TAG, "Error in token for updating license in background");
            }
        }
    };

    /**
     * Any error text from the server removes the saved license, so the next verifyLicense starts
     * the online chain.
     */
    private Response.Listener<JSONObject> backgroundUpdateLicenseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            String error = response.optString("error");
            if (error.isEmpty()) {
                // No errors, license info included
                updateLicenseInfo(response);
            } else {
                busy = false;
                preferences.edit().remove(licenseKey).apply();
                Logger.logErrorMessage(LOG_TAG, "Error in license for updating license in background");
            }
        }
    };

    /**
     * Shared by all three background requests; a network failure keeps the saved license and only
     * clears busy.
     */
    private Response.ErrorListener backgroundUpdateErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            busy = false;
            Logger.logErrorMessage(LOG_TAG, "Error updating license in background");
        }
    };

    /**
     * Background counterpart of validateLicense: stores a signed, unexpired reply with the new
     * sync time and a reset retry count, but reports nothing and drops nothing when the reply is
     * incomplete, expired or badly signed.
     */
    private void updateLicenseInfo(JSONObject licenseInfo) {
        JSONObject license;
        String signature;
        try {
            license = licenseInfo.getJSONObject("license");
            signature = licenseInfo.getString("signature");
        } catch (JSONException e) {
            Logger.logError(LOG_TAG, "updateLicenseInfo", e);
            busy = false;
            // A reply missing license or signature leaves the saved entry unchanged.
            return;
        }

        boolean validated = cryptoManager.validateMessage(license.toString(), signature);
        if (validated) {
            String type;
            try {
                type = license.getString("type");
                // A lifetime reply is saved with the annual retry count, as in the foreground
                // chain.
                if (type.equals("life")) {
                    // Update with latest license info
                    preferences.edit().putString(licenseKey, licenseInfo.toString()).apply();

                    // Update sync date
                    preferences.edit().putString("ts_pref_key", cryptoManager.encrypt(serverTimestamp)).apply();

                    // Update retries to annual retries
                    preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.ANNUAL_RETRIES_POLICY.getRetries()))).apply();

                    // Background license update complete, exit
                    Logger.logDebug(LOG_TAG, "License info updated in background");
                    busy = false;
                    return;
                }
            } catch (JSONException e) {
                busy = false;
                return;
            }

            Date savedDate;
            try {
                savedDate = DATE_FORMAT.parse(license.getString("expires"));
            } catch (ParseException | JSONException e) {
                Logger.logError(LOG_TAG, "updateLicenseInfo", e);
                busy = false;
                return;
            }

            Calendar c = Calendar.getInstance();
            c.setTime(savedDate);
            c.add(Calendar.DAY_OF_MONTH, 1);

            // Same one-day grace on the device clock as the other expiry checks.
            if (new Date().before(c.getTime())) {

                // Save in preferences license info from server plus signature
                preferences.edit().putString(licenseKey, licenseInfo.toString()).apply();

                // Update sync date
                preferences.edit().putString("ts_pref_key", cryptoManager.encrypt(serverTimestamp)).apply();

                // Update retries
                switch (type) {
                    case "annual":
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.ANNUAL_RETRIES_POLICY.getRetries()))).apply();
                        break;
                    case "standar":
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.STANDARD_RETRIES_POLICY.getRetries()))).apply();
                        break;
                    case "trial":
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.TRIAL_RETRIES_POLICY.getRetries()))).apply();
                        break;
                    default:
                        preferences.edit().putString(retriesKey, cryptoManager.encrypt(Integer.toString(RetryPolicy.TRIAL_RETRIES_POLICY.getRetries()))).apply();
                        break;
                }

                // Background license update complete, exit
                Logger.logDebug(LOG_TAG, "License info updated in background");
                busy = false;
            } else {
                // An expired reply is neither saved nor removed; the next offline check judges the
                // stored copy by its own expiry.
                busy = false;
            }
        } else {
            // An invalid signature leaves the stored entry as it was.
            busy = false;
        }
    }

    /**
     * Builds a short summary of the saved license for a product and key without changing any
     * state: request code, type letter, retries left and expiry, joined by " - ". A saved annual
     * license with code R1 and 12 retries gives R1 - A - 12 - followed by eight expiry digits;
     * null when nothing is saved.
     */
    public String getLicenseInfo(int productId, String key) {
        // Built locally the same way as licenseKey in verifyLicense, so the result does not depend
        // on which call last ran.
        String licenseKey = productId + "-" + cryptoManager.hashSha512(key);
        String licenseInfo = preferences.getString(licenseKey, null);
        if (licenseInfo != null) {
                try {
                // Same -rt suffix as retriesKey; with no stored count the summary shows XX.
                String pubRetries = preferences.getString(licenseKey + "-rt", null);
                String retries = "XX";
                if (pubRetries != null) {
                    retries = cryptoManager.decrypt(pubRetries);
                }

                StringBuilder info = new StringBuilder();
                // Reads the inner license object; its signature is not checked here.
                JSONObject licenseObject = new JSONObject(licenseInfo).getJSONObject("license");

                // Request code
                info.append(licenseObject.getString("requestCode")).append(" - ");

                // License type
                String licType = licenseObject.getString("type");
                // Letters: T trial, S standar, A annual, L life, X any other type.
                switch (licType) {
                    case "trial":
                        info.append("T");
                        break;
                    case "standar":
                        info.append("S");
                        break;
                    case "annual":
                        info.append("A");
                        break;
                    case "life":
                        info.append("L");
                        break;
                    default:
                        info.append("X");
                        break;
                }
                info.append(" - ");

                // Retries left
                if (retries != null) {
                    // Falls back to XX when decrypt yields null.
                    info.append(retries);
                } else {
                    info.append("XX");
                }
                info.append(" - ");

                // Reparsed and reformatted, so the slash form becomes eight digits, month first.
                Date savedTime = DATE_FORMAT.parse(licenseObject.getString("expires"));
                info.append(COMPACT_DATE_FORMAT.format(savedTime));

                return info.toString();
            } catch (JSONException | ParseException e) {
                Logger.logError(LOG_TAG, "Error parsing license info: ", e);
                // Any missing field or unparseable date returns null instead of a partial summary.
                return null;
            }
        }
        return null;
    }
}

/*
 * Resolves a live video stream URL for a chosen network and reports which program is on, through a
 * chain of AsyncTasks in which each task starts the next from onPostExecute. Both entry points
 * first fetch the server clock to compute an offset that is used in signed requests. The stream
 * path then lists channels, loads the schedule and picks a stream, refreshes the offset, reads the
 * advertising ID, posts the ad context and finally builds the player. All shared state (config
 * strings, the clock offset, schedule, stream URL, privacy choice and the two flags that steer the
 * chain) lives in static fields, so every instance and task reads the latest values. A task that
 * calls cancel(true) ends the chain, because AsyncTask then skips onPostExecute.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class SyncbakAPIHelper.java faciliates setting up the Syncbak livestream connection. It encapsulates
 * all of the steps required to make the Syncbak livestream connection and establish the video player.
 */
@SuppressWarnings("CharsetObjectCanBeUsed")
class SyncbakAPIHelper {

    /**
     * Shared across instances. It stays empty unless a constructor gets a non-empty network. An
     * empty value matches every channel because String.contains("") is true, so the last channel
     * listed is then chosen.
     */
    private static String mNetwork = "";
    private static String mVersion;
    private Context mContext;
    /**
     * True only on the stream path. SendAdContext builds the player while it is still set, then
     * clears it so the player is built once per run.
     */
    private static boolean mBuildPlayerFlag;
    /**
     * Decides where SetDeviceTimeOffset goes next: false leads to GetStreamURLForNetwork, true
     * leads to SetAdIdClient and the ad context post.
     */
    private static boolean mSendAdContextFlag;
    /**
     * Server time minus device time, in seconds. It is added to the device clock for request
     * expiry and for schedule comparisons.
     */
    private static long mDeviceTimeOffset;
    /**
     * Set by GetStreamURLForNetwork and handed to buildLivePlayer at the end of the stream path.
     */
    private static String mVidUrlHD;
    /**
     * The "schedule" array from the schedule URL. SendAdContext scans it to find the current
     * program.
     */
    private static JSONArray mLivestreamSchedule;
    private static SharedPreferences mSharedPrefs;
    /**
     * Stays true unless SetAdIdClient reads an advertising ID while ad tracking is not limited.
     */
    private static boolean isDevicePrivate;
    private static String appName;
    /**
     * Holds the advertising ID string itself, or an empty string when the device is private.
     */
    private static String advertisingIdClient;
    private static String deviceType;
    private static String apiKey;
    private static String base64Secret;
    /**
     * Lowercase hex digits used by bytesToHex, indexed by a 4-bit value.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * SyncbakAPIHelper class constructor.
     *
     * @param c       A Context object used in referencing the activity and resource files.
     * @param network A String identifier of the broadcast network.
     */
    SyncbakAPIHelper(Context c, String network) {
        // Only a non-empty value replaces the static network, so an instance built with null or ""
        // keeps the network of an earlier instance.
        if (network != null && !network.isEmpty()) {
            mNetwork = network;
        }

        // With a null context no config is read and mContext stays null, so both start methods
        // only log an error.
        if (c != null) {
            mContext = c;
            apiKey = c.getResources().getString(R.string.syncBakApiKey);
            base64Secret = c.getResources().getString(R.string.syncBakBase64Secret);
            appName = c.getResources().getString(R.string.appStoreName);
            deviceType = c.getResources().getString(R.string.device_type);
            // Preference file that holds the device UUID, the optional server override and the
            // last stored location.
            mSharedPrefs = c.getSharedPreferences("GDM", Context.MODE_PRIVATE);

            PackageManager pm = mContext.getPackageManager();
            try {
                // If the lookup fails, mVersion keeps its previous value, which is null before any
                // success. That value goes into the User-Agent and the ad context body.
                mVersion = pm.getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Determines the livestream URL for the user's selected TV station.
     */
    void startGetStreamURLForNetwork() {
        // The context must be a ViewVideoPlayer, since it is cast to one for the task. Any other
        // context throws ClassCastException.
        if (mContext != null) {
            // These flag values choose the full path: time offset, channels and stream, time
            // offset again, advertising ID, ad context, then building the player.
            mSendAdContextFlag = false;
            mBuildPlayerFlag = true;
            new SetDeviceTimeOffset((ViewVideoPlayer) mContext).execute();
        } else {
            Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
        }
    }

    /**
     * Starts the process of sending the information of the program currently being watched to Syncbak.
     */
    void startSendAdContext() {
        if (mContext != null) {
            // This path skips the channel lookup and never builds the player. It reuses the
            // schedule left by an earlier stream run.
            mSendAdContextFlag = true;
            mBuildPlayerFlag = false;
            new SetDeviceTimeOffset((ViewVideoPlayer) mContext).execute();
        } else {
            Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
        }
    }

    /**
     * Creates the various request headers needed for the request containing the required SyncBak authentication.
     *
     * @param path                 The API URI that is appended to the base API URL.
     * @param deviceTimeOffset     The difference between the Syncbak server time and device time.
     * @param postBody             A String object containing the data needed for the POST body.
     * @param viewVideoPlayerWeakReference A WeakReference object of the Activity from which to report the error incase one occurs.
     *
     * @return An HttpURLConnection object containing the Syncbak API request.
     */
    private static HttpURLConnection generateSyncbakRequest(String path, long deviceTimeOffset, String postBody, WeakReference<ViewVideoPlayer> viewVideoPlayerWeakReference) {

        // Device type code sent in device-data: 2 when the device_type resource is "phone", 4 for
        // any other value.
        int dt = 4;
        if (deviceType.equals("phone")) {
            dt = 2;
        }

        String uuid = "";
        if (mSharedPrefs != null) {
            // The first call creates a random UUID and stores it, so later requests send the same
            // deviceId. Without preferences the id stays empty.
            if (!mSharedPrefs.contains("uuid")) {
                uuid = UUID.randomUUID().toString();
                mSharedPrefs.edit().putString("uuid", uuid).apply();
            } else {
                uuid = mSharedPrefs.getString("uuid", "");
            }
        }

        try {
            // A stored server preference overrides the default base URL. The path is appended as
            // given, query string included.
            URL url = new URL(mSharedPrefs.getString("syncbak_server", "https://grayservice.aws.syncbak.com") + path);
            // Expiry is one minute after the server's current time, in seconds. For example, a
            // device clock of 1000 with an offset of 5 gives 1000 + 5 + 60 = 1065.
            long reqExpiresSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + deviceTimeOffset + 60;
            String location = "";

            // Location fields are added only when a location time has been stored. The other
            // values are inserted as stored text, defaulting to "0" and "0.00".
            if(mSharedPrefs.contains("location_time")) {
                String location_accuracy = mSharedPrefs.getString("location_accuracy", "0");
                String location_longitude = mSharedPrefs.getString("location_longitude", "0.00");
                String location_latitude = mSharedPrefs.getString("location_latitude", "0.00");
                // Age is device seconds minus the stored time, made positive. A stored time of
                // 1010 with a clock of 1000 gives -10, which becomes 10.
                float location_age = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - mSharedPrefs.getFloat("location_time", 0);
                if (location_age < 0) {
                    location_age = location_age * -1;
                }
                location = ", \"latitude\": " + location_latitude + ", \"longitude\": " + location_longitude + ", \"locationAccuracy\": " + location_accuracy + ", \"locationAge\": " + Math.round(location_age);
            }

            // Example without location: {"deviceId": "<uuid>", "deviceType": 2}. This JSON is
            // Base64-encoded without line breaks and sent in the device-data header.
            String deviceDataString = "{\"deviceId\": \"" + uuid + "\", \"deviceType\": " + dt + location + "}";
            String deviceDataEncoded = Base64.encodeToString(deviceDataString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

            // The signed text is the expiry, the encoded device data and the path joined with no
            // separators, plus the POST body when present. The signature only matches if the
            // headers and body carry these exact strings.
            String sigHashString = reqExpiresSec + deviceDataEncoded + path;

            if (postBody != null) {
                sigHashString = sigHashString + postBody;
            }
            // The secret string's bytes are used directly as the HMAC-SHA1 key, without Base64
            // decoding.
            SecretKeySpec secret = new SecretKeySpec(base64Secret.getBytes(), "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secret);
            // HMAC-SHA1 yields 20 bytes, so the signature header is 40 lowercase hex characters.
            String signature = bytesToHex(mac.doFinal(sigHashString.getBytes()));

            HttpURLConnection messageRequest = (HttpURLConnection) url.openConnection();
            messageRequest.setRequestProperty("User-Agent", appName + "/" + mVersion + " (Android)");
            messageRequest.setRequestProperty("api-key", apiKey);
            messageRequest.setRequestProperty("req-expires", String.valueOf(reqExpiresSec));
            messageRequest.setRequestProperty("device-data", deviceDataEncoded);

            messageRequest.setRequestProperty("signature", signature);
            messageRequest.setUseCaches(false);

            // With a body, the request becomes a JSON POST and the body is written right away.
            // With no body it stays a GET, sent when the caller reads the response.
            if (postBody != null) {
                messageRequest.setDoOutput(true);
                messageRequest.setRequestMethod("POST");
                messageRequest.setRequestProperty("Content-Type", "application/json");
                messageRequest.getOutputStream().write(postBody.getBytes(StandardCharsets.UTF_8));
                messageRequest.getOutputStream().close();
            }

            return messageRequest;

        } catch (NoSuchAlgorithmException | IOException | InvalidKeyException e) {
            // Any failure shows the error dialog and returns null, so every caller has to handle a
            // null connection.
            Log.e("GDM", "There was an error in generateSyncbakRequest. Error: " + e.getMessage());
            showErrorDialog(viewVideoPlayerWeakReference, "generateSyncbakRequest - Error: " + e.getMessage());
        }

        return null;
    }

    /**
     * Converts a byte array into its hexadecimal representation.
     *
     * @param bytes The byte array to convert.
     * @return A String containing the hex representation.
     */
    private static String bytesToHex(byte[] bytes) {
        // Two characters per byte: the high nibble first, then the low nibble.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0..255. For example, byte -1 becomes
            // 255, giving "ff", and 0x0A gives "0a".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Show an AlertDialog informing the user of the error, and provides buttons for 'Go Back' and 'Retry'.
     *
     * @param viewVideoPlayerWeakReference A WeakReference object of the Activity from which to report the error.
     *
     * @param error A String containing the corresponding error message.
     */
    private static void showErrorDialog(final WeakReference<ViewVideoPlayer> viewVideoPlayerWeakReference, final String error) {
        // Callers run on AsyncTask worker threads, so the dialog is posted to the main looper,
        // where views may be touched.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // The dialog is skipped when the activity was collected, is finishing or is
                // destroyed, since a dialog cannot attach to a dead window.
                if (viewVideoPlayerWeakReference.get() != null && !viewVideoPlayerWeakReference.get().isFinishing()) {
                    if (!viewVideoPlayerWeakReference.get().isDestroyed()) {
                        new AlertDialog.Builder(viewVideoPlayerWeakReference.get())
                                .setMessage("There was a problem showing the live video. Please check your network connection and try again. If problem continues please contact the station's help desk.\n\nError message: " + error)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Retry starts a fresh ViewVideoPlayer with the same
                                        // extras and finishes this one, so the whole chain
                                        // restarts from the new activity. Null extras throw here.
                                        Bundle extras = viewVideoPlayerWeakReference.get().getIntent().getExtras();
                                        Intent intent = new Intent(viewVideoPlayerWeakReference.get(), ViewVideoPlayer.class);
                                        intent.putExtras(Objects.requireNonNull(extras));
                                        viewVideoPlayerWeakReference.get().startActivity(intent);
                                        viewVideoPlayerWeakReference.get().finish();
                                    }
                                })
                                .setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Go Back only closes the player activity.
                                        viewVideoPlayerWeakReference.get().finish();
                                    }
                                })
                                .setTitle("Issue with Live Video")
                                .show();
                    }
                }
            }
        });
    }

    /**
     * SetDeviceTimeOffset AsyncTask makes a request to the Syncbak server to obtain the servers current
     * date/time, and then compares the resulting date to that of the device to determine
     * the difference (offset) between the two.
     */
    public static class SetDeviceTimeOffset extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference, so the task does not keep the activity alive after it closes.
         */
        private WeakReference<ViewVideoPlayer> activityReference;

        SetDeviceTimeOffset(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The /now endpoint is fetched unsigned, since signing needs the offset that this
                // request produces.
                HttpURLConnection timeRequest = (HttpURLConnection) new URL(mSharedPrefs.getString("syncbak_server", "https://grayservice.aws.syncbak.com") + "/now").openConnection();

                if (timeRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream in = new BufferedInputStream(timeRequest.getInputStream());
                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    StringBuilder total = new StringBuilder();

                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }

                    timeRequest.disconnect();

                    long syncbakDateTime;
                    long deviceDateTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    // The body must be a plain whole number of seconds. For example, server 1700
                    // and device 1690 give an offset of 10.
                    syncbakDateTime = Long.valueOf(total.toString());
                    mDeviceTimeOffset = syncbakDateTime - deviceDateTime;

                    Log.e("Info 1" , "Device time offset: " + mDeviceTimeOffset);

                } else {
                    // On a non-200 reply or an I/O error the task is cancelled, so onPostExecute
                    // never runs and the chain stops after the dialog.
                    showErrorDialog(activityReference,"GetDeviceTimeOffset - Response Code: " + timeRequest.getResponseCode() + " Response message: "
                            + timeRequest.getResponseMessage());
                    timeRequest.disconnect();
                    cancel(true);
                }

            } catch (IOException e) {
                Log.e("GDM", "There was an error in GetDeviceTimeOffset. Error: " + e.getMessage());
                showErrorDialog(activityReference,"GetDeviceTimeOffset - " + e.getMessage());
                cancel(true);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The same task serves both passes. The flag decides whether this is the first offset
            // before the stream lookup or the refresh before the ad context.
            if (!mSendAdContextFlag) {
                new GetStreamURLForNetwork(activityReference.get()).execute();
            } else {
                new SetAdIdClient(activityReference.get()).execute();
            }
        }
    }

    /**
     * SendAdContext AsyncTask sends the name of the program that is being watched to Syncbak, together
     * with the Android advertising identifier when the device does not limit ad tracking.
     */
    public static class SendAdContext extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewVideoPlayer> activityReference;
        /**
         * Seconds until the next ad context call. It starts at 600 and is replaced by the gap to
         * the next program when that gap is under 600.
         */
        float nextAdCtxCall = 600;

        SendAdContext(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Estimated server time now, in seconds, compared against schedule start times.
            long syncbakDateTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + mDeviceTimeOffset;
            // A player that is gone gets no ad context; holding it here keeps it for the whole run.
            final ViewVideoPlayer player = activityReference.get();
            if (player == null) {
                return false;
            }

            String programName = "";
            String starttime;
            boolean parseEndTime = false;

            // Blacked-out entries are skipped. Each started entry sets programName, so the last
            // started one in array order wins, and it arms parseEndTime. The first later entry
            // then gives the gap to the next program.
            if (mLivestreamSchedule != null && mLivestreamSchedule.length() > 0) {
                for(int i = 0; i < mLivestreamSchedule.length(); ++i) {
                    try {
                        JSONObject schedule = mLivestreamSchedule.getJSONObject(i);
                        if (!schedule.getBoolean("blackout")) {
                            starttime = schedule.getString("startTime");
                            if(Integer.parseInt(starttime) < syncbakDateTime) {
                                parseEndTime = true;
                                programName = schedule.getString("name");
                            } else if(parseEndTime) {
                                parseEndTime = false;

                                // Example: now is 1000 and entries start at 400, 900 and 1200. The
                                // name comes from 900 and the gap is 200, so the next call is set
                                // for 200 seconds. An entry at 1800 would give 800, which falls
                                // back to the regular timer.
                                float interval = Integer.parseInt(starttime) - syncbakDateTime;

                                if (interval < 600 && interval > 0) {
                                    nextAdCtxCall = interval;
                                    player.stopAdContextTimers();
                                    player.manualAdContextCall(interval);
                                } else {
                                    player.stopAdContextTimers();
                                    player.startAdContextTimer();
                                }
                            }
                            Log.e("Info 5", "start time: " + starttime + " program name: " + programName);
                        }
                    } catch (JSONException e){
                        // A bad entry is logged and skipped, and the scan goes on with the next
                        // one.
                        Log.e("GDM", "There was an error in SendAdContext. Error: " + e.getMessage());
                    }
                }
            } else {
                Log.e("GDM", "There was an error in SendAdContext. Error: mLivestreamSchedule is null");
            }
            // A missing schedule still sends the context, with an empty program name.
            PackageManager pm = player.getPackageManager();

            try {
                String packageName = pm.getPackageInfo(player.getPackageName(), 0).packageName;
                String advertid;
                // Fragment joined into the body: the ID with isDevicePrivate false when tracking
                // is allowed, otherwise an empty ID with true.
                if(!isDevicePrivate) {
                    advertid = "\"advertiserId\": \"" + advertisingIdClient + "\", \"isDevicePrivate\": false";
                } else {
                    advertid = "\"advertiserId\": \"\",\"isDevicePrivate\": true";
                }
                Log.e("Info 6", "advertiser ID: " + advertid + " isDevicePrivate: " + isDevicePrivate);
                String postBodyString;
                  // programName is JSON-quoted; the other values are inserted without JSON
                  // escaping, so a quote in any of them would make the body invalid JSON.
                  postBodyString = "{\"programName\": " + JSONObject.quote(programName) + ", \"appName\": \"" + appName + "\", \"bundleId\": \"" + packageName + "\", \"appVersion\": \"" + mVersion + "\", \"platform\": \"Android\", " + advertid + "}";

                // The body is part of the signature, so it must not change after this call.
                HttpURLConnection sendRequest = generateSyncbakRequest("/v3/adctx", mDeviceTimeOffset, postBodyString, activityReference);
                // Any status below 300 counts as success. Failures are only logged, with no
                // dialog, and the chain still goes on to onPostExecute.
                if (sendRequest != null && sendRequest.getResponseCode() < 300) {
                    Log.e("Info 7" , "Send Ad context response code: 200 -- postBody: " + postBodyString);
                } else if (sendRequest == null) {
                    Log.e("GDM", "There was an error in SendAdContext. The request could not be created. postBody: " + postBodyString);
                } else {
                    Log.e("GDM", "There was an error in SendAdContext. Status Code: " + sendRequest.getResponseCode()
                           + " Response Message: " + sendRequest.getResponseMessage() + " postBody: " + postBodyString);
                }
                if (sendRequest != null) {
                    sendRequest.disconnect();
                }
            } catch (IOException | PackageManager.NameNotFoundException e) {
                Log.e("GDM", "There was an error in SendAdContext. Error: " + e.getMessage());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Clearing the flag puts the next SetDeviceTimeOffset run on the stream path unless
            // startSendAdContext sets the flag again.
            mSendAdContextFlag = false;

            final ViewVideoPlayer player = activityReference.get();
            // Only the stream path reaches here with the flag set. The player gets the URL found
            // earlier, which may be empty if the stream list was empty.
            if (mBuildPlayerFlag && player != null) {
                mBuildPlayerFlag = false;

                player.buildLivePlayer(mVidUrlHD);
            }
        }
    }

    /**
     * getStreamURLForNetwork AsyncTask gets the channel name of the TV station/network and
     * uses it to finds the URL of the station's video stream.
     */
    public static class GetStreamURLForNetwork extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewVideoPlayer> activityReference;

        GetStreamURLForNetwork(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            int rCode;

            try {
                // First signed call. It returns the channel list, from which the network's
                // station, media and schedule URL are taken.
                HttpURLConnection channelsRequest = generateSyncbakRequest("/v3/channels", mDeviceTimeOffset, null, activityReference);
                String affiliate;
                String scheduleURL = "";
                String stationID = "";
                String mediaId = "";

                if (channelsRequest != null) {
                    if (channelsRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.e("info 2" , "Syncbak request result: " + channelsRequest.getResponseMessage());
                        BufferedInputStream in = new BufferedInputStream(channelsRequest.getInputStream());
                        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

                        StringBuilder total = new StringBuilder();
                        String line;

                        while ((line = r.readLine()) != null) {
                            total.append(line);
                        }

                        JSONObject json = new JSONObject(total.toString().trim());
                        JSONArray channels = json.getJSONArray("channels");

                        for (int i = 0; i < channels.length(); ++i) {
                            JSONObject channel = channels.getJSONObject(i);
                            affiliate = channel.getString("networkAffiliation");

                            // Substring match on the affiliation. Every matching channel
                            // overwrites the previous values, so the last match wins.
                            if (affiliate.contains(mNetwork)) {
                                stationID = channel.getString("stationId");
                                mediaId = channel.getString("mediaId");
                                // scheduleUrls arrives as a string holding JSON, so it is parsed a
                                // second time to read its "v3" entry.
                                JSONObject scheduleURLObj = new JSONObject(channel.getString("scheduleUrls"));
                                scheduleURL = scheduleURLObj.getString("v3");
                            }
                        }

                        Log.e("Info 3" , "schedule URL: " + scheduleURL + " -- stationID: " + stationID + " -- Media ID: " + mediaId);
                        // All three values must be found and the schedule URL must contain "http".
                        // Otherwise the task ends with code 120.
                        if (scheduleURL.contains("http") && !stationID.isEmpty() && !mediaId.isEmpty()) {

                            // The schedule URL is fetched as is, without signing headers.
                            HttpURLConnection scheduleRequest = (HttpURLConnection) new URL(scheduleURL).openConnection();

                            if (scheduleRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedInputStream in2 = new BufferedInputStream(scheduleRequest.getInputStream());
                                BufferedReader r2 = new BufferedReader(new InputStreamReader(in2));
                                StringBuilder total2 = new StringBuilder();

                                String line2;
                                while ((line2 = r2.readLine()) != null) {
                                    total2.append(line2);
                                }

                                scheduleRequest.disconnect();

                                JSONObject jsonSchedule = new JSONObject(total2.toString());
                                // Stored for SendAdContext, which runs later in this chain.
                                mLivestreamSchedule = jsonSchedule.getJSONArray("schedule");

                                // The stream lookup is signed like the channel call. Both IDs go
                                // in the query, which is part of the signed path.
                                String streamUrl = "/v3/streams?stationId=" + stationID + "&mediaId=" + mediaId;

                                HttpURLConnection streamsRequest = generateSyncbakRequest(streamUrl, mDeviceTimeOffset, null, activityReference);

                                if (Objects.requireNonNull(streamsRequest).getResponseCode() == HttpURLConnection.HTTP_OK) {

                                    BufferedInputStream in3 = new BufferedInputStream(streamsRequest.getInputStream());
                                    BufferedReader r3 = new BufferedReader(new InputStreamReader(in3));
                                    StringBuilder total3 = new StringBuilder();
                                    String line3;

                                    while ((line3 = r3.readLine()) != null) {
                                        total3.append(line3);
                                    }

                                    streamsRequest.disconnect();

                                    JSONObject jsonStream = new JSONObject(total3.toString());
                                    JSONArray gatewayStreams = jsonStream.getJSONArray("streams");

                                    // The last stream listed wins; no streams leaves the URL empty.
                                    String videoUrl = "";
                                    for (int i = 0; i < gatewayStreams.length(); ++i) {
                                        JSONObject stream = gatewayStreams.getJSONObject(i);
                                        videoUrl = stream.getString("url");
                                    }
                                    mVidUrlHD = videoUrl;
                                    Log.e("Info 4" , "stream URL: " + mVidUrlHD);
                                } else {
                                    // Each failure branch puts its own code (110 to 135) in the
                                    // dialog text, so the message shows which step failed.
                                    rCode = 110;
                                    Log.e("GDM", "There was an error in GetStreamURLForNetwork. streamsRequest Return code: " + streamsRequest.getResponseCode() + " Response message: " + streamsRequest.getResponseMessage());
                                    showErrorDialog(activityReference,"GetStreamURLForNetwork - streamsRequest - Error Code: " + rCode + " - Response Code: " + streamsRequest.getResponseCode() + " Response message: " + streamsRequest.getResponseMessage());
                                    streamsRequest.disconnect();
                                    cancel(true);}

                            } else {
                                rCode = 115;
                                Log.e("GDM", "There was an error in GetStreamURLForNetwork. scheduleRequest Return code: " + scheduleRequest.getResponseCode() + " Response message: " + scheduleRequest.getResponseMessage());
                                showErrorDialog(activityReference,"GetStreamURLForNetwork - scheduleRequest- Error Code: " + rCode + " - Response Code: " + scheduleRequest.getResponseCode() + " Response message: " + scheduleRequest.getResponseMessage());
                                scheduleRequest.disconnect();
                                cancel(true);
                            }
                        } else {
                            showErrorDialog(activityReference,"Could not match affiliates. Response Code: " + 120);
                            cancel(true);
                        }
                    } else {
                        rCode = 125;
                        Log.e("GDM", "There was an error in GetStreamURLForNetwork. channelsRequest Return code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());
                        showErrorDialog(activityReference,"GetStreamURLForNetwork - channelsRequest - Error Code: " + rCode + " - Response Code: " + channelsRequest.getResponseCode() + " Response message: " + channelsRequest.getResponseMessage());
                        cancel(true);
                    }
                    // Reached after both the success branch and the error branches; cancelled
                    // branches also pass here before returning.
                    channelsRequest.disconnect();

                } else {
                    rCode = 130;
                    Log.e("GDM", "There was an error in GetStreamURLForNetwork channelsRequest was null. Cannot continue.");
                    showErrorDialog(activityReference,"GetStreamURLForNetwork - Error Code: " + rCode + " - channelsRequest was null.");
                    cancel(true);
                }

            } catch (IOException | JSONException e) {
                // Network or JSON errors at any step, including a missing key in a response, end
                // in code 135.
                rCode = 135;
                Log.e("GDM", "There was an error in GetStreamURLForNetwork. Error: " + e.getMessage());
                showErrorDialog(activityReference,"GetStreamURLForNetwork - Error Code: " + rCode + " - Error: " + e.getMessage());
                cancel(true);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Setting the flag makes the next offset pass go to SetAdIdClient, so the ad context
            // is sent before the player is built. The stream URL is kept for that final step.
            mSendAdContextFlag = true;
            new SetDeviceTimeOffset(activityReference.get()).execute();
        }
    }

    /**
     * SetAdIdClient AsyncTask determines whether the device has set Android Ad tracking status to 'private' or 'public'.
     */
    public static class SetAdIdClient extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewVideoPlayer> activityReference;

        SetAdIdClient(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Private is the default, so a missing player, an exception or limited tracking all
            // leave the ID unsent.
            isDevicePrivate = true;

            final ViewVideoPlayer player = activityReference.get();
            if (player != null) {
                try {
                    // Google Play services lookup. It runs here because it must not run on the
                    // main thread.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(player);
                    if(!(info.isLimitAdTrackingEnabled())) {

                        isDevicePrivate = false;
                        advertisingIdClient = info.getId();
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    Log.e("GDM", "There was an error in SetAdIdClient. Error: " + e.getMessage());
                }

                // Clears any ID left from an earlier run whenever this run ends private.
                if (isDevicePrivate) {
                    advertisingIdClient = "";
                }

                return true;
            } else {
                // Without a player the task is cancelled, so SendAdContext is never started.
                cancel(true);
                showErrorDialog(activityReference,"SetAdIdClient - The activityReference context object is null");
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Always followed by the ad context post, which reads the isDevicePrivate and
            // advertisingIdClient values set above.
            new SendAdContext(activityReference.get()).execute();
        }
    }
}

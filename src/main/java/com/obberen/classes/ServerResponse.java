/*
 * Sends a form-encoded POST and keeps the outcome in public fields: isSuccess, the trimmed
 * response body, errorMsg and an unreachable flag. The platform id is appended when missing. A
 * checksum field built from SHA1 and MD5 is appended next, then the body is written and the reply
 * is read line by line into setResponse. cancel raises a volatile flag that is checked after the
 * upload and again before a response is accepted. The three public static strings need values
 * before any failure, because setErrorMessage calls contentEquals on the message it receives.
 */
package com.obberen.classes;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

public class ServerResponse {
    private static final String TAG = "ServerResponse";

    public static String string_webserver_error_comm;
    public static String string_webserver_error_no_internet;
    public static String string_webserver_comm_cancelled;

    private final int C_DEFAULT_TIMEOUT_CONNECT = 15000;
    private final int C_DEFAULT_TIMEOUT_READ = 14000;

    /**
     * Volatile so that a cancel raised on another thread is seen by the thread running the
     * request.
     */
    private volatile boolean isCanceled = false;
    public boolean isSuccess = false;
    public String response = "";
    public String errorMsg = "";
    /**
     * Set only by setErrorMessage, when the message equals the no-internet string.
     */
    private boolean isServerUnreachable = false;

    public void requestServerResult_POST(String url, String vars) {
        requestServerResult_once(url, vars, C_DEFAULT_TIMEOUT_CONNECT, C_DEFAULT_TIMEOUT_READ);
    }

    public boolean getResult_IsServerUnreachable() {
        return isServerUnreachable;
    }

    public void cancel() {
        isCanceled = true;
    }

    private void requestServerResult_once(String uri, String vars, int timeOutConnect, int timeOutRead) {

        // Any occurrence of "platf" anywhere in vars, even inside another name or value,
        // suppresses the append.
        if (vars.indexOf("platf") == -1) {
            vars += "&platf=" + Consts.C_PLATFORM_ID.toString();
        }

        requestServerResult_internal(uri, vars, timeOutConnect, timeOutRead);
    }

    private boolean requestServerResult_internal(String url, String vars, int timeOutConnect, int timeOutRead) {
        // All result fields are reset first, so a reused instance never keeps a previous outcome.
        isSuccess = false;
        isServerUnreachable = false;
        response = "";
        errorMsg = "";

        // The checksum covers vars as they stand, platform id included, and is appended after them
        // as "ckm=..."; callers read the fields, since requestServerResult_once ignores this
        // method's return value.
        vars += (!vars.isEmpty() ? "&" : "") + util_GetUrlChecksum(vars);

        int log_vars_len = 100;

        Log.i(TAG, "URI = " + url);
        Log.i(TAG, "POST data len=" + vars.length() + ", data sample: " + vars.substring(0, Math.min(log_vars_len, vars.length())) + "...");

        URL uri;
        HttpURLConnection request;

        try {
            uri = new URL(url);
            request = (HttpURLConnection) uri.openConnection();
        } catch (IOException e) {
            Log.e(TAG, e);
            setErrorMessage(string_webserver_error_no_internet);
            return false;
        }

        request.setConnectTimeout(timeOutConnect);
        request.setReadTimeout(timeOutRead);

        request.setDoInput(true);
        request.setDoOutput(true);

        try {
            byte[] postData = vars.getBytes("UTF-8");
            request.setRequestMethod("POST");
            request.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            request.setRequestProperty("Content-Length", Integer.toString(postData.length));

            // Try-with-resources needs API 19 on Android, so older versions close the stream by
            // hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try (DataOutputStream wr = new DataOutputStream(request.getOutputStream())) {
                    wr.write(postData);
                }
            } else {
                @SuppressWarnings("resource")
                DataOutputStream wr = new DataOutputStream(request.getOutputStream());
                wr.write(postData);
                wr.close();
            }

        } catch (Exception e) {
            Log.e(TAG, e);

            // Here only an unknown host counts as no internet and sets isServerUnreachable; every
            // other failure is a communication error.
            if (e instanceof UnknownHostException) {
                setErrorMessage(string_webserver_error_no_internet);
            } else {
                setErrorMessage(string_webserver_error_comm);
            }
            return false;
        }

        // A cancel raised during the upload stops the request before the reply is read, leaving
        // isSuccess false and no error message.
        if (this.isCanceled) return false;

        InputStream in;
        Scanner scanner;

        // HttpURLConnection throws from getInputStream for error statuses such as 404 or 500, so
        // those land in the catch as communication errors.
        try {
            in = request.getInputStream();
            scanner = new java.util.Scanner(in, "UTF-8");

        } catch (IOException e) {
            String sError = e.getMessage();
            Log.e(TAG, e);
            setErrorMessage(string_webserver_error_comm);
            // An unreachable network replaces the message with the no-internet text, which also
            // sets isServerUnreachable.
            if (sError != null && sError.contains("ENETUNREACH")) {
                setErrorMessage(string_webserver_error_no_internet);
                return false;
            }

            return true;
        }

        StringBuilder response = new StringBuilder();
        while (scanner.hasNextLine()) {
            // Each line gets its newline back, and setResponse trims the result, so a one-line
            // reply "OK" is stored as "OK".
            response.append(scanner.nextLine()).append("\n");
        }
        scanner.close();
        this.setResponse(response.toString());

        return false;
    }

    public void setErrorMessage(String errorMsg) {
        Log.e(TAG, "setErrorMessage: " + errorMsg);
        if (errorMsg.contentEquals(ServerResponse.string_webserver_error_no_internet)) {
            isServerUnreachable = true;
        }

        this.errorMsg = errorMsg;
    }

    private void setResponse(String response) {
        // A cancel that arrives during the read still wins: the body is dropped and the cancelled
        // message is stored.
        if (this.isCanceled) {
            this.setErrorMessage(ServerResponse.string_webserver_comm_cancelled);
            return;
        }

        if (response == null) {
            Log.w(TAG, "setResponse: NULL !");
            this.setErrorMessage(ServerResponse.string_webserver_error_comm);
        } else if (response.length() == 0) {
            Log.w(TAG, "setResponse: EMPTY !");
            this.setErrorMessage(ServerResponse.string_webserver_error_comm);
        } else {
            this.isSuccess = true;
            this.response = response.trim();

            int len = this.response.length();

            if (len <= 500) {
                Log.i(TAG, "SUCCESS: len = " + len + ", response = (" + this.response + ")");
            } else {
                Log.i(TAG, "SUCCESS: len = " + len + ", response = (" + response.substring(0, 500) + "... and more)");
            }
        }
    }

    public static String MD5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Ups, no algorithm 1 available.", e);
        }
        digest.update(s.getBytes(), 0, s.length());
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a gives 31 hex
        // characters and is padded back to 32.
        String result = new BigInteger(1, digest.digest()).toString(16);
        result = leftPadZero(result, 32);

        if (result.length() != 32) {
            throw new RuntimeException("alg 1 error !!!!");
        }

        return result;
    }

    /**
     * Builds exactly fill zeros and prepends them, so ("abc", 5) gives "00abc"; a string already
     * len long or longer is returned unchanged.
     */
    public static String leftPadZero(String str, int len) {
        int fill = len - str.length();

        if (fill <= 0) return str;

        StringBuilder result = new StringBuilder("0");

        for (int i = 1; i < fill; i++) {
            result.insert(0, "0");
        }

        return result + str;
    }

    public static String SHA1(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Ups, no algorithm 2 available.", e);
        }
        digest.update(s.getBytes(), 0, s.length());
        String result = new BigInteger(1, digest.digest()).toString(16);
        result = leftPadZero(result, 40);

        if (result.length() != 40) {
            throw new RuntimeException("alg 2 error !!!!");
        }

        return result;
    }

    public static String util_UrlEncode(String str) {
        if (str == null) {
            return "";
        }

        String uri;
        try {
            uri = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }

        // URLEncoder leaves '*' unencoded and turns spaces into '+'; the asterisk is encoded here
        // as %2A.
        uri = uri.replace("*", "%2A");
        return uri;

    }

    private static int getUrlSalt() {
        int value = 0;

        for (int i = 1; i <= 6; i++) {
            value += 100;
        }

        value += 50;
        value += Integer.valueOf("4");

        return value;
    }

    public static String util_GetUrlChecksum(String sUrl) {
        // Empty input becomes "none", which keeps substring(3) below in range; any other input
        // needs at least three characters.
        sUrl = sUrl.isEmpty() ? "none" : sUrl;

        String platformStr = Consts.C_PLATFORM_ID.toString();
        String baseStr = SHA1(platformStr + getUrlSalt());
        // The hashed string joins the input, the input without its first three characters, and the
        // SHA1 of the platform id plus salt; its MD5 hex digest is the checksum value.
        baseStr = sUrl + sUrl.substring(3) + baseStr;

        String hash = MD5(baseStr);
        String ckm = "ckm=" + ServerResponse.util_UrlEncode(hash);
        return ckm;
    }

}

/*
 * Sends a user's download records to the server through HttpClient: list, update of a status, and
 * delete, each as a request to the base address with the endpoint name added. Every request
 * carries uid and token. Update and delete can log their outcome through LogCallback instead of
 * returning it.
 */
package common.app.core;

import app.push.Logger;
import common.app.core.util.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's download records on the server.
 */
public class StatRecorder {
    public static final String BASE_URL = "http://api.portal.example/index/download/";

    /**
     * The answer reaches the caller's callback unparsed.
     */
    public static void getDownloadList(String uid, String token, HttpClient.HttpCallback callback) {
        HttpClient.request(BASE_URL + "list", params(uid, token), callback);
    }

    public static void updateRecord(String uid, String token, int id, String status, HttpClient.HttpCallback callback) {
        Map<String, String> params = params(uid, token);
        params.put("id", String.valueOf(id));
        params.put("status", status);
        HttpClient.request(BASE_URL + "update", params, callback);
    }

    /**
     * Sends the update without handing the answer back; success and failure are only logged,
     * tagged with the id and status.
     */
    public static void recordStatus(String uid, String token, int id, String status) {
        updateRecord(uid, token, id, status, new LogCallback("download/update " + id + " " + status));
    }

    public static void deleteRecord(String uid, String token, int id) {
        Map<String, String> params = params(uid, token);
        params.put("id", String.valueOf(id));
        HttpClient.request(BASE_URL + "delete", params, new LogCallback("download/delete " + id));
    }

    /**
     * A new map each call, so adding id or status to one request leaves the others unchanged.
     */
    public static Map<String, String> params(String uid, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        return params;
    }

    public static class LogCallback implements HttpClient.HttpCallback {
        public String request;

        public LogCallback(String request) {
            this.request = request;
        }

        @Override
        public void onSuccess(String data) {
            Logger.log(request + ": " + data);
        }

        @Override
        public void onError(String error) {
            Logger.logError(request + ": " + error);
        }
    }
}

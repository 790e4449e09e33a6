package com.cyrolio.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** connection-tolerante methoden, um entfernten inhalt holen zu können */
public class RemoteContentUtils {

    private static final String TAG = RemoteContentUtils.class.getName();
    private static final int SOCKET_TIMEOUT_MILLIS = 5000;

    /**
     * wann immer remote-content nicht geholt werden kann (keine verbindung), wird alle x sekunden
     * ein neuer versuch gestartet.
     */
    private static final int REMOTE_CONTENT_TRY_AGAIN_SEC = 10;
    /**
     * Static and shared by all requests: true while the progress dialog is up and retries are
     * delayed, cleared by a successful response or the progress dialog's close button.
     */
    private static boolean inTryLoop = false;

    private static RequestQueue requestQueue;

    /**
     * typ des remote-contents. es wird eine String- und String-Map-Response (JSON) unterstützt.
     */
    public static enum RemoteContentType {
        STRING, JSON
    }

    /**
     * gibt an, wie wichtig kontent für die app ist. es bestimmt, wie die app auf einen fehler
     * beim connection der remote-content-holung reagiert.
     */
    public static enum RemoteContentImportantLevel {
        /** für das funktionieren der app hoch-wichtig */
        REQUIRED_FOR_APP,
        /** für das funktionieren einer task wichtig */
        REQUIRED_FOR_TASK,
        /** optional, wenn der inhalt nicht gebraucht werden kann, kommt nur eine benachrichtigung */
        OPTIONAL
    }

    /**
     * Only one dialog exists at a time for all requests; every new dialog closes the previous one
     * first.
     */
    private static AlertDialog currentDialog = null;

    private static void closeCurrentDialog() {
        if (currentDialog != null) {
            // cancel() can throw IllegalArgumentException when the dialog's window is already
            // gone; it is ignored so the reference is still cleared.
            try {
                currentDialog.cancel();
            } catch (IllegalArgumentException e) {
            }
            currentDialog = null;
        }
    }

    /**
     * Not cancelable, so the close button is the only way out: it ends the retry loop and, for
     * REQUIRED_FOR_APP, exits the app.
     */
    private static void showRemoteContentProgressDialog(final Context context, final Class rStringClass, final RemoteContentImportantLevel importantLevel) {
        closeCurrentDialog();
        currentDialog = new ProgressDialog(context);
        currentDialog.setTitle(SystemUtils
                .getString(context, rStringClass, "remote_content_error_title_no_connection"));
        ((ProgressDialog) currentDialog).setMessage(SystemUtils.getString(context, rStringClass, "remote_content_try_connect"));
        currentDialog.setCancelable(false);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                inTryLoop = false;
                if (importantLevel == RemoteContentImportantLevel.REQUIRED_FOR_APP) {
                    SystemUtils.exitOnError();
                }
            }
        };
        currentDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                SystemUtils.getString(context, rStringClass, "btn_close"), onClickListener);
        currentDialog.show();
    }

    /**
     * zeigt einen daueralarm an, wenn remote-content nicht geholt werden konnte.
     *
     * @param context               activity-context
     * @param rStringClass          R.string.class (in der aufrufenden activity / klasse)
     *                              die eigentliche fehlerbeschreibung wird in einem dialog angezeigt.
     * @param url                   resouren-url
     * @param method                http-methode
     * @param params                request-parameter
     * @param authValues            authentication-feld (2-elementiges array), wenn kein
     *                              authentication erforderlich ist, dann bitte {@code null}
     * @param remoteContentType     typ des remote-content
     * @param importantLevel        wichtigkeit des inhalts (siehe zugehörige enum-beschreibung)
     * @param listener              success-listener (wird nicht immer aufgerufen)
     * @param errorListener         einfacher error-listener, wird bei jeder (unbehandelten) exception aufgerufen
     */
    private static void showErrorDialog(final Context context, final Class rStringClass, final String url,
                                        final int method, final Bundle params,
                                        final String[] authValues,
                                        final RemoteContentType remoteContentType,
                                        final RemoteContentImportantLevel importantLevel,
                                        @SuppressWarnings("rawtypes") final Response.Listener listener,
                                        final Response.ErrorListener errorListener) {
        // kein dauer-alarm für optionalen content (und natuerlich nur, wenn die resourcen gegeben sind)
        if (importantLevel != RemoteContentImportantLevel.OPTIONAL && rStringClass != null) {
            // Every text comes from string resources looked up through rStringClass, which is why
            // nothing is shown without it. Any open dialog, a running progress dialog included, is
            // closed first.
            closeCurrentDialog();
            AlertDialog.Builder currentDialogBuilder = new AlertDialog.Builder(context)
                    .setTitle(SystemUtils
                            .getString(context, rStringClass, "remote_content_error_title_no_connection"))
                    .setIcon(android.R.drawable.ic_dialog_alert);

            // Only REQUIRED_FOR_APP offers leaving the app; the other levels just close the
            // dialog.
            if (importantLevel == RemoteContentImportantLevel.REQUIRED_FOR_APP) {
                currentDialogBuilder.setMessage(SystemUtils.getString(context, rStringClass,
                        "remote_content_error_msg_no_connection_app",
                        SystemUtils.getString(context, rStringClass, "btn_close_app"),
                        SystemUtils.getString(context, rStringClass, "btn_try_again")));
                currentDialogBuilder.setNegativeButton(
                        SystemUtils.getString(context, rStringClass, "btn_close_app"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SystemUtils.exitOnError();
                            }
                        });
            } else {
                currentDialogBuilder.setMessage(SystemUtils.getString(context, rStringClass,
                        "remote_content_error_msg_no_connection_task",
                        SystemUtils.getString(context, rStringClass, "btn_cancel"),
                        SystemUtils.getString(context, rStringClass, "btn_try_again")));
                currentDialogBuilder.setNegativeButton(
                        SystemUtils.getString(context, rStringClass, "btn_cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                closeCurrentDialog();
                            }
                        });
            }

            currentDialogBuilder.setPositiveButton(
                    SystemUtils.getString(context, rStringClass, "btn_try_again"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The first press opens the progress dialog and starts the loop before
                            // retrying, so even this first retry waits the full delay.
                            if (!inTryLoop) {
                                showRemoteContentProgressDialog(context, rStringClass, importantLevel);
                                inTryLoop = true;
                            }
                            tryAgainGetRemoteContent(context, rStringClass, url, method, params, authValues, remoteContentType, null, listener, errorListener);
                        }
                    });
            currentDialog = currentDialogBuilder.create();
            // show() can fail when the context's window is no longer there; the failure is only
            // logged.
            try {
                currentDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "error", e);
            }
        }
    }

    private static void tryAgainGetRemoteContent(final Context context, final Class rStringClass, final String url,
                                                 final int method, final Bundle params,
                                                 final String[] authValues,
                                                 final RemoteContentType remoteContentType,
                                                 final RemoteContentImportantLevel importantLevel,
                                                 @SuppressWarnings("rawtypes") final Response.Listener listener,
                                                 final Response.ErrorListener errorListener) {
        Log.d(TAG, String.format("try again get remote-content of %s", url));
        // While the loop is on, each attempt starts 10 * 1000 = 10000 ms later on the looper of
        // the calling thread; otherwise it starts immediately.
        if (inTryLoop) {
            // wir warten x sekunden, bis der versuch neu gestartet wird.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getRemoteContent(context, rStringClass, url, method, params, authValues, remoteContentType, importantLevel, listener, errorListener);
                }
            }, REMOTE_CONTENT_TRY_AGAIN_SEC * 1000);
        } else {
            getRemoteContent(context, rStringClass, url, method, params, authValues, remoteContentType, importantLevel, listener, errorListener);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void getRemoteContent(final Context context, String url,
                                         final int method, final Bundle params,
                                         final String[] authValues,
                                         final RemoteContentType remoteContentType,
                                         final Response.Listener listener, final Response.ErrorListener errorListener) {
        // Without a context nothing is sent and no listener is ever called.
        if (context != null) {
            // One request queue serves every call; its dispatcher threads live as long as the app.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            Request<?> req = null;

            if (remoteContentType == RemoteContentType.STRING) {
                // For STRING the parameters go into the URL, URL-encoded, e.g. params a=1 and b=x y
                // give "url?a=1&b=x%20y"; the order follows the bundle's key set.
                if (params != null && !params.isEmpty()) {
                    StringBuilder paramStrBuilder = new StringBuilder("?");
                    Set<String> keys = params.keySet();
                    boolean first = true;
                    for (String key : keys) {
                        if (first) {
                            first = false;
                        } else {
                            paramStrBuilder.append("&");
                        }
                        paramStrBuilder.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(params.get(key))));
                    }
                    url = url + paramStrBuilder.toString();
                }

                // Basic auth needs at least two values; a shorter array silently sends an
                // unauthenticated request.
                if (authValues != null && authValues.length >= 2) {
                    req = new BaseAuthStringRequest(method, url, authValues[0], authValues[1], listener, errorListener);
                } else {
                    req = new StringRequest(method, url, listener, errorListener);
                }
            } else if (remoteContentType == RemoteContentType.JSON) {
                JSONObject jsonObject = null;
                // For JSON a body is sent only with POST; with other methods the parameters are
                // dropped. A key that cannot be put is logged and skipped.
                if (method == Request.Method.POST && params != null && !params.isEmpty()) {
                    jsonObject = new JSONObject();
                    Set<String> keys = params.keySet();
                    for (String key : keys) {
                        try {
                            jsonObject.put(key, params.get(key));
                        } catch (JSONException e) {
                            Log.e(TAG, "error", e);
                        }
                    }
                }
                req = new JsonObjectRequest(method, url, jsonObject, listener, errorListener);
            }

            assert req != null;
            // Each attempt times out after 5000 ms, with Volley's default retry count and backoff.
            req.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MILLIS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            Log.v(TAG, String.format("try to get remote-content: %s", url));
            requestQueue.add(req);
        }
    }

    /**
     * holt remote-content mittels request-queue.
     *
     * @param context               activity-context
     * @param rStringClass          R.string.class (in der aufrufenden activity / klasse)
     * @param url                   resouren-url
     * @param method                http-methode (Request.Method)
     * @param params                request-parameter, bei STRING als query-string angehängt,
     *                              bei JSON nur für Method.POST als body verwendet.
     * @param authValues            authentication-feld (2-elementiges array), wenn kein
     *                              authentication erforderlich ist, dann bitte {@code null}
     * @param remoteContentType     typ des remote-content
     * @param importantLevel        wichtigkeit des inhalts (siehe zugehörige enum-beschreibung)
     * @param listener              success-listener (wird nicht immer aufgerufen)
     * @param errorListener         einfacher error-listener, wird bei jeder (unbehandelten) exception aufgerufen
     */
    @SuppressWarnings("rawtypes")
    public static void getRemoteContent(final Context context, final Class rStringClass, final String url,
                                        final int method, final Bundle params,
                                        final String[] authValues,
                                        final RemoteContentType remoteContentType,
                                        RemoteContentImportantLevel importantLevel,
                                        @SuppressWarnings("rawtypes") final Response.Listener listener,
                                        final Response.ErrorListener errorListener) {

        // error-listener, der je nach wichtigkeit einen neuen versuch startet oder einen fehler-dialog zeigt.
        // nach einer erfolgreichen antwort wird er deaktiviert.
        class DialogErrorListener implements Response.ErrorListener {
            /**
             * Switched off by the first successful response of this call; after that, errors are
             * only logged.
             */
            boolean active = true;
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, String.format("volley-error (%s): %s", url, error.toString()));
                Log.w(TAG, "error", error);

                if (active) {
                    if (importantLevel == null) {
                        // The retry is passed a null level, so its own failures come back into
                        // this branch and keep the loop going instead of reopening the error
                        // dialog, until the progress dialog's close button ends the loop.
                        if (inTryLoop) {
                            tryAgainGetRemoteContent(context, rStringClass, url, method, params, authValues, remoteContentType, null, listener, errorListener);
                        }
                    }
                    else if (importantLevel != RemoteContentImportantLevel.OPTIONAL) {
                        showErrorDialog(context, rStringClass, url, method, params, authValues, remoteContentType, importantLevel, listener, errorListener);
                    }
                    // The caller's error listener is called only while no retry loop runs, so it
                    // is not called for each failed retry in the loop.
                    if (!inTryLoop && errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            }
        }

        final DialogErrorListener dialogErrorListener = new DialogErrorListener();
        Response.Listener extendedListener = null;

        if (remoteContentType == RemoteContentType.STRING) {
            extendedListener = new Response.Listener<String>() {
                public void onResponse(String response) {
                    Log.v(TAG, String.format("having response: get remote content of %s: %s", url, response));
                    // Success ends the loop and closes whatever dialog is open, even one raised by
                    // another request, since both are static.
                    inTryLoop = false;
                    closeCurrentDialog();
                    dialogErrorListener.active = false;
                    if (listener != null) {
                        listener.onResponse(response);
                    }
                }
            };
        } else if (remoteContentType == RemoteContentType.JSON) {
            extendedListener = new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject jsonObject) {
                    Log.v(TAG, String.format("having response: get remote content of %s: %s", url, jsonObject.toString()));
                    inTryLoop = false;
                    closeCurrentDialog();
                    dialogErrorListener.active = false;
                    if (listener != null) {
                        listener.onResponse(jsonObject);
                    }
                }
            };
        }

        getRemoteContent(context, url, method, params, authValues, remoteContentType, extendedListener, dialogErrorListener);
    }

    /**
     * String request that adds HTTP Basic authentication to every call.
     */
    private static class BaseAuthStringRequest extends StringRequest {

        private String username;
        private String password;

        public BaseAuthStringRequest(int method, String url, String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);

            this.username = username;
            this.password = password;
        }

        public BaseAuthStringRequest(String url, String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);

            this.username = username;
            this.password = password;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>();
            // NO_WRAP keeps the value on one line, as a header needs; e.g. user "u" and password
            // "p" give "Basic dTpw".
            String auth = "Basic "
                    + Base64.encodeToString((username + ":" + password).getBytes(),
                    Base64.NO_WRAP);
            headers.put("Authorization", auth);

            Log.v(TAG, String.format("auth-headers: %s", "Authorization"));

            return headers;
        }

    }
}

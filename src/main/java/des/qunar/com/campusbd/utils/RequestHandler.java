/*
 * Moves OkHttp's callbacks, which arrive on a background thread, to annotated methods of a target
 * object. Every outcome, success or error, is first posted to the main looper. It is then matched
 * by reflection against the annotation values, using the request's tag. Only the first matching
 * public method, in getMethods order, runs. That order is not fixed, so when two methods of one
 * target match the same request, which one runs is not defined.
 */
package des.qunar.com.campusbd.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import des.qunar.com.campusbd.annotition.RequestErrorHandleMethod;
import des.qunar.com.campusbd.annotition.RequestHandleMethod;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * OkHttp callback for a ServerApi call. On the main thread it hands the JSON answer to the target's
 * public method annotated @RequestHandleMethod whose value is the request's URL as ServerApi names
 * it, or that URL's path; the method takes one org.json.JSONObject. A network error, a status other
 * than 2xx or a body that is not JSON goes instead to the target's public method annotated
 * @RequestErrorHandleMethod with an empty or matching value, which takes one Exception; a target
 * without one ignores the error.
 */
public class RequestHandler implements Callback {
    private Context context;
    private Object target;
    private Handler mainHandler;

    public RequestHandler(Context context, Object target) {
        this.context = context;
        this.target = target;
        // getMainLooper lets this handler be built on any thread while results still run on the
        // main thread.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onFailure(Request request, IOException e) {
        // The tag is the URL string that ServerApi.post set, not the URL actually requested, which
        // may point to another server.
        dispatchError((String) request.tag(), e);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        String url = (String) response.request().tag();
        if (!response.isSuccessful()) {
            // Closing the unread body frees the connection, so OkHttp can reuse it.
            response.body().close();
            // For example, a 404 with the message "Not Found" reaches the error method as
            // IOException "HTTP 404 Not Found".
            dispatchError(url, new IOException("HTTP " + response.code() + " " + response.message()));
            return;
        }
        try {
            // string() reads the whole body and closes it. A JSON array or plain text fails in the
            // JSONObject constructor and takes the error path.
            dispatch(url, new JSONObject(response.body().string()));
        } catch (Exception e) {
            // A body that cannot be read or is not a JSON object.
            dispatchError(url, e);
        }
    }

    private void dispatch(final String url, final JSONObject result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // getMethods lists only public methods, inherited ones included, so private or
                // package-level handlers are never found.
                for (Method method : target.getClass().getMethods()) {
                    RequestHandleMethod annotation = method.getAnnotation(RequestHandleMethod.class);
                    if (annotation != null && matches(annotation.value(), url)) {
                        invoke(method, result);
                        // Stops at the first match. When nothing matches, the result is dropped
                        // without any notice.
                        return;
                    }
                }
            }
        });
    }

    private void dispatchError(final String url, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Method method : target.getClass().getMethods()) {
                    RequestErrorHandleMethod annotation = method.getAnnotation(RequestErrorHandleMethod.class);
                    if (annotation != null
                            && (annotation.value().isEmpty() || matches(annotation.value(), url))) {
                        invoke(method, error);
                        return;
                    }
                }
            }
        });
    }

    private static boolean matches(String value, String url) {
        // When the tag's path is "/gp_cutOrderUpdate", both the full tag and "/gp_cutOrderUpdate"
        // match. getPath leaves out the query, so a query in the tag does not get in the way.
        return value.equals(url) || value.equals(Uri.parse(url).getPath());
    }

    private void invoke(Method method, Object arg) {
        try {
            // A handler that throws, or takes another parameter type, has its exception printed
            // here. The exception never reaches OkHttp or the main looper.
            method.invoke(target, arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

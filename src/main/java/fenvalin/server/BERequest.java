/*
 * Adapts Volley's JsonRequest so each reply reaches the listener as the plain body string, with
 * only an Accept header sent and a per-request expiry value kept.
 */
package fenvalin.server;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper pentru modelul
 */
public class BERequest extends JsonRequest {

    /**
     * Minutes value supplied at construction; BEHandler passes 60.
     */
    int minutesUntilExpire;

    public BERequest(int method, String url, String requestBody, Response.Listener listener, Response.ErrorListener errorListener, int minutesUntilExpire) {
        super(method, url, requestBody, listener, errorListener);
        this.minutesUntilExpire = minutesUntilExpire;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returning a new map replaces any default headers with just Accept: application/json.
        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        return params;
    }

    @Override
    protected Response<?> parseNetworkResponse(NetworkResponse wrappedResponse) {
        if (wrappedResponse == null) return null;
        // Decodes the body with the platform default charset, not a charset named in the response
        // headers.
        String responseString = new String(wrappedResponse.data);
        // GET and every other method end the same way: success with the body string and a cache
        // entry parsed from the reply headers.
        switch (this.getMethod()) {
            case Method.GET: {
                return Response.success(responseString,
                        HttpHeaderParser.parseCacheHeaders(wrappedResponse));
            }
            default: {
                return Response.success(responseString,
                        HttpHeaderParser.parseCacheHeaders(wrappedResponse));
            }
        }
    }

    @Override
    public int compareTo(Object o) {
        // Casts to Request, so comparing with any other type throws ClassCastException.
        return super.compareTo((Request) o);
    }

}

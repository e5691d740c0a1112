/*
 * Volley string request for the redirect-info fetch. It keeps the caller's method, URL and
 * listeners but sends its own fixed headers.
 */
package image.to.pdf

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

class RedirectRequest(private val fetch: BaseActivity.RedirectInfoFetch, private val url: String, method: Int, requestUrl: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, requestUrl, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        // Volley calls this when sending. A fresh map replaces any default headers and supplies a
        // key header and a JSON content type.
        val params = HashMap<String, String>()
        params["X-SecretKey"] = "YOUR_SECRET_KEY"
        params["Content-Type"] = "application/json"
        return params
    }

}

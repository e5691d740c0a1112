/*
 * A single shared Volley error listener that only logs the failure and changes no state.
 */
package image.to.pdf

import com.android.volley.Response
import com.android.volley.VolleyError

object RedirectErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Utils.log("playfab error response : $error")
    }
}

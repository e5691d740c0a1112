/*
 * Handles the title-data reply for RedirectInfoFetch. It records when a fetch happened and parses
 * the body. For code 200, it copies redirect flags and cross-promotion settings into the
 * activity's mSP preferences and sets the activity's mForceRedirect. The two settings blocks run
 * in separate try blocks, so a bad redirect entry does not stop the promotion block.
 */
package image.to.pdf

import com.android.volley.Response

import org.json.JSONObject

class RedirectResponseListener internal constructor(private val fetch: BaseActivity.RedirectInfoFetch) :
    Response.Listener<String> {

    override fun onResponse(response: String?) {
        Utils.log("playfab success response : $response")
        // The timestamp is written before parsing, so replies that are not JSON, or not code 200,
        // still count as a fetch.
        fetch.activity.mSP.edit().putLong("lastfetch_info", System.currentTimeMillis()).commit()

        // A body that is not JSON, such as an error page, stores nothing more.
        val resp = try {
            JSONObject(response)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        if (resp.has("code") && resp.getInt("code") == 200) {
            try {
                val data = resp.getJSONObject("data").getJSONObject("Data")
                if (data.has("gameredirectconfig")) {
                    val gameConfigStr = data.getString("gameredirectconfig")
                    // The config arrives as a JSON string inside Data and must be parsed again.
                    // For example, suspended false and forceupdate true give mForceRedirect true.
                    val gameConfig = JSONObject(gameConfigStr)
                    val target = gameConfig.getString("targetapp")
                    val isSuspended = gameConfig.getBoolean("suspended")
                    val isForceUpdate = gameConfig.getBoolean("forceupdate")
                    // All three reads happen before the editor opens. A missing field throws first
                    // and leaves the stored values and mForceRedirect unchanged.
                    val edit = fetch.activity.mSP.edit()
                    edit.putBoolean("forceupdate", isForceUpdate)
                    edit.putBoolean("suspended", isSuspended)
                    edit.putString("targetApp", target)
                    edit.commit()
                    Utils.log(("target : $target suspended : " + isSuspended + " force : " + isForceUpdate))
                    fetch.activity.mForceRedirect = isSuspended || isForceUpdate
                } else {
                    fetch.activity.mForceRedirect = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Data is read again here so that a failure in the block above does not skip this one.
            try {
                val data = resp.getJSONObject("data").getJSONObject("Data")
                if (data.has("crosspromotiondata")) {
                    val crossDataStr = data.getString("crosspromotiondata")
                    val crossData = JSONObject(crossDataStr)
                    val show_ad = crossData.getBoolean("showad")
                    val frequency = crossData.getInt("frequency")
                    val pic_url = crossData.getString("picurl")
                    val title = crossData.getString("title")
                    val `package` = crossData.getString("package")
                    val app_url = crossData.getString("androidappurl")
                    // All six values go out in one commit, and the package name is stored under
                    // promo_package.
                    val edit = fetch.activity.mSP.edit()
                    edit.putInt("frequency", frequency)
                    edit.putBoolean("showad", show_ad)
                    edit.putString("androidappurl", app_url)
                    edit.putString("picurl", pic_url)
                    edit.putString("title", title)
                    edit.putString("promo_package", `package`)
                    edit.commit()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }
}

/*
 * Turns a clicked Branch deep link into an opened session. readBranchLink receives the link JSON
 * and stores any profile fields it carries on CurrentUser. When the user has no session token yet,
 * it first loads the user to obtain private and public tokens, and only then opens the session.
 * openSessionFromLink either hands an intent built from the base API URL and the link token to the
 * presenter, when SessionManager already holds a session, or starts SessionActivity with a
 * shortened token.
 */
package ch.albenor.pathshare.helpers

import android.content.Intent
import android.net.Uri
import android.util.Log
import ch.albenor.pathshare.session.CurrentUser
import ch.albenor.pathshare.session.SessionManager
import ch.albenor.pathshare.ui.activities.HomeActivity
import ch.albenor.pathshare.ui.activities.SessionActivity
import com.android.volley.Response
import io.branch.referral.Branch
import org.json.JSONException
import org.json.JSONObject

class BranchLinkHandler(val activity: HomeActivity) {

    /**
     * Loads the current user from the server and only starts sync and opens the linked session
     * after both tokens are parsed; a response missing either key stops silently, while a network
     * error shows the activity's error.
     */
    private fun requestTokens(json: JSONObject) {
        val currentUser = CurrentUser.getInstance()
        currentUser.load(Response.Listener { response ->
            try {
                currentUser.privateToken = response.getString("private_token")
                currentUser.publicToken = response.getString("public_token")
                activity.presenter.startSync()
                openSessionFromLink(json, activity)
            } catch (ignored: JSONException) { }
        }, Response.ErrorListener { activity.showError() })
    }

    /**
     * A key missing from the link data reads as null; with all three missing nothing is saved.
     */
    private fun saveUserProfile(json: JSONObject) {
        val name = json.optString("username", null)
        val phone = json.optString("phone", null)
        val type = json.optString("user_type", null)

        if (name == null && phone == null && type == null) {
            return
        }

        val currentUser = CurrentUser.getInstance()
        // Once any key is present, all three are written, so a missing one overwrites an earlier
        // value with null.
        currentUser.name = name
        currentUser.phone = phone
        currentUser.type = type
        currentUser.setShowSpeed(true)
    }

    fun readBranchLink() {
        val branch = Branch.getInstance()
        branch.initSession(Branch.BranchReferralInitListener { json, error ->
            if (error != null) {
                Log.e("BRANCH SDK", error.message)
            } else if (json != null) {
                // only react when the app was opened through a clicked link
                if (!json.has("+clicked_branch_link")) return@BranchReferralInitListener
                // has() is checked first because getBoolean throws JSONException on a missing key.
                if (!json.getBoolean("+clicked_branch_link")) return@BranchReferralInitListener
                val currentUser = CurrentUser.getInstance()
                if (!currentUser.hasSessionToken()) {
                    saveUserProfile(json)
                    requestTokens(json)
                } else {
                    saveUserProfile(json)
                    openSessionFromLink(json, activity)
                }

            }
        }, activity.intent.data, activity)
    }

    private fun openSessionFromLink(json: JSONObject, activity: HomeActivity) {
        val sessionManager = SessionManager.getInstance()
        if (sessionManager.hasSessionToken()) {
            val intent = Intent()
            val token =  json.optString("session_token", null)
            if (token != null) {
                intent.data = Uri.parse(AppConfig.INSTANCE.getBaseApiUrl() + "/" + token)
                activity.presenter.onNewIntent(intent)
            }
        } else {
            val token =  json.optString("session_token", null)
            if (token != null) {
                val intent = Intent(activity, SessionActivity::class.java)
                // Passes only the first six characters, the same cut SessionManager.shortToken
                // makes; the token needs at least six characters.
                val shortToken = token.substring(0, 6)
                intent.putExtra("session_token", shortToken)
                activity.startActivity(intent)
            }
        }
    }

}

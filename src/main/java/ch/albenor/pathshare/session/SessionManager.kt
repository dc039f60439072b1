/*
 * Holds the single active sharing session: its tokens, name and time window persisted in the
 * "session" SharedPreferences, plus in-memory participants, invitations, map state and
 * destination. Each persisted property reads lazily, filling its backing field from preferences
 * whenever it is null, and setters write the value through to the preferences. Derived getters
 * build the remaining time text, share message, short token and expiry check, while notifyUpdated
 * and endSession post wrapper events on the shared event bus. clearSession empties the preferences
 * before nulling the fields, because a null field falls back to the stored value.
 */
package ch.albenor.pathshare.session

import android.content.Context
import android.content.SharedPreferences
import ch.albenor.pathshare.Application
import ch.albenor.pathshare.R
import ch.albenor.pathshare.helpers.AccuracyModeParser
import ch.albenor.pathshare.helpers.AppConfig
import ch.albenor.pathshare.helpers.EventBusHolder
import ch.albenor.pathshare.sdk.location.TrackingMode
import ch.albenor.pathshare.wrappers.SourceHolder
import ch.albenor.pathshare.wrappers.ValueHolderFirst
import ch.albenor.pathshare.wrappers.ValueHolderSecond
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.Locale

class SessionManager private constructor() {

    companion object {

        private val instance: SessionManager = SessionManager()

        @Synchronized
        fun getInstance(): SessionManager {
            return instance
        }

        /**
         * Opened once when the companion loads; Application.getInstance() must already be non-null
         * or the !! throws.
         */
        private val prefs: SharedPreferences
        private val editor: SharedPreferences.Editor

        init {
            val app = Application.getInstance()!!
            prefs = app.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)
            editor = prefs.edit()
        }

    }

    // main session fields, persisted in the preferences and loaded lazily
    var token: String? = null
        get() {
            // A null field means not yet loaded, so the first read after start or after a null
            // assignment goes back to the preferences.
            if (field == null) {
                field = prefs.getString("token", null)
            }
            return field
        }
        set(value) {
            editor.putString("token", value)
            editor.commit()
            field = value
        }
    var name: String? = null
        get() {
            if (field == null) {
                field = prefs.getString("name", null)
            }
            return field
        }
        set(value) {
            editor.putString("name", value)
            editor.commit()
            field = value
        }
    var channelToken: String? = null
        get() {
            if (field == null) {
                field = prefs.getString("channel_token", null)
            }
            return field
        }
        set(value) {
            editor.putString("channel_token", value)
            editor.commit()
            field = value
        }
    var encryptionToken: String? = null
        get() {
            if (field == null) {
                field = prefs.getString("encryption_token", null)
            }
            return field
        }
        set(value) {
            editor.putString("encryption_token", value)
            editor.commit()
            field = value
        }
    var startedAt: Date? = null
        get() {
            if (field == null) {
                // Never yields null: a missing key becomes Date(0), the epoch.
                field = Date(prefs.getLong("started_at", 0L))
            }
            return field
        }
        set(value) {
            editor.putLong("started_at", value?.time ?: 0L)
            editor.commit()
            field = value
        }
    var expiresAt: Date? = null
        get() {
            if (field == null) {
                field = Date(prefs.getLong("expires_at", 0L))
            }
            return field
        }
        set(value) {
            // Unlike startedAt, a null expiry leaves the stored value in place, so the next read
            // reloads it.
            if (value != null) {
                editor.putLong("expires_at", value.time)
                editor.commit()
            }
            field = value
        }
    var destination: LocationHolder? = null
    var duration: Int = 5

    /**
     * Keyed by each participant's sessionToken, so adding a second participant with the same token
     * replaces the first; mutableMapOf keeps insertion order for getParticipants.
     */
    private val participants: MutableMap<String, Participant> = mutableMapOf()
    private val invitations: MutableList<Invitation> = mutableListOf<Invitation>()

    val version: Int? get() = 1

    val mapState = MapState()
    val sender = SessionSender()

    private fun clearSessionFields() {
        token = null
        name = null
        channelToken = null
        encryptionToken = null
        expiresAt = null
        startedAt = null
    }

    private fun clearInvitations() {
        invitations.clear()
    }

    private fun clearParticipants() {
        participants.clear()
    }

    fun clearSession() {
        // Preferences are cleared first so that the lazy getters, consulted after
        // clearSessionFields nulls each field, find nothing to reload.
        editor.clear().commit()
        clearSessionFields()
        clearParticipants()
        clearInvitations()
        mapState.clear()
    }

    fun addParticipant(user: Participant) {
        // Participants without a session token are not stored.
        val token = user.sessionToken ?: return
        participants[token] = user
    }

    fun removeParticipant(user: Participant) {
        if (!participants.keys.contains(user.sessionToken)) {
            return
        }
        participants.remove(user.sessionToken)
    }

    fun getParticipant(token: String) : Participant? {
        return participants[token]
    }

    fun addInvitation(invitation : Invitation) {
        invitations.add(invitation)
    }

    fun getParticipants() : MutableList<Participant> {
        return participants.values.toMutableList()
    }

    fun getParticipantsTitle(): String {
        val title = Application.getInstance()!!.getString(R.string.session_participants_title_android)
        return String.format(title, getParticipants().size)
    }

    /**
     * Negative once the expiry has passed, and also for a cleared session, whose expiresAt reads
     * as the epoch.
     */
    val millisRemaining: Long
        get() {
            if (expiresAt != null) {
                return expiresAt!!.time - System.currentTimeMillis()
            }
            return 0
        }

    val remainingTimeText: String
        get() {
            // With 5,400,000 ms left: seconds 5400, minutes 90, hours 1, minutesRemaining 30,
            // giving "01:30"; with 45,000 ms minutes is 0 and the result is "00:00:45", where
            // seconds is below 60 and needs no reduction.
            val seconds = millisRemaining / 1000
            val minutes = seconds/60
            val hours = minutes/60

            val minutesRemaining = minutes - hours*60

            return if (minutes > 0) {
                String.format(Locale.getDefault(), "%02d", hours) + ":" +
                        String.format(Locale.getDefault(), "%02d", minutesRemaining)
            } else {
                String.format(Locale.getDefault(), "%02d", hours) + ":" +
                        String.format(Locale.getDefault(), "%02d", minutes) + ":" +
                        String.format(Locale.getDefault(), "%02d", seconds)
            }
        }

    val shareMessage: String get() {
        val shareLink = AppConfig.INSTANCE.getBaseApiUrl() + "/" + shortToken
        // Picks the named template when a non-empty name exists; the link is the base API URL plus
        // the six-character short token.
        return if (name == null || name!!.isEmpty()) {
            String.format(Application.getInstance()!!.getString(R.string.session_share_share_message_android), shareLink)
        } else {
            String.format(Application.getInstance()!!.getString(R.string.session_share_share_message_with_name_android), name, shareLink)
        }
    }

    val shortToken: String? get() {
        return if (this.hasSessionToken()) {
            // Assumes a stored token of at least six characters.
            token!!.substring(0, 6)
        } else {
            null
        }
    }

    val sessionTitle: String get() {
        return if (name == null || name!!.isEmpty()) "Pathshare" else name!!
    }


    val isExpired: Boolean
        get() {
            val now = java.util.Date()
            // expiresAt never reads as null here, so a session with no stored expiry counts as
            // expired.
            return now.after(expiresAt)
        }

    fun notifyUpdated() {
        EventBusHolder.getEventBus().post(ValueHolderSecond(this))
    }

    fun endSession() {
        // The end event is posted before clearing, while the session still carries its token and
        // participants.
        EventBusHolder.getEventBus().post(ValueHolderFirst(this))
        clearSession()
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        val session = JSONObject()
        try {
            // A null name leaves the key out, since org.json's put removes the mapping for a null
            // value; the result has the shape {"session": {"name", "duration"}}.
            session.put("name", name)
            session.put("duration", duration)
            json.put("session", session)
        } catch (ignored: JSONException) {
        }
        return json
    }

    fun hasSessionToken(): Boolean {
        // Both a missing and an empty token count as no session.
        val token = token ?: return false
        return !token.isEmpty()
    }

    fun setChannelOccupied(flag: Boolean?) {
        if(flag != null) {
            editor.putBoolean("channel_occupied", flag)
            editor.commit()
        }
    }

    inner class SessionSender {
        /**
         * A null mode is ignored; otherwise the parsed TrackingMode is posted in a SourceHolder on
         * the event bus.
         */
        fun setAccuracyMode(mode: String?) {
            if (mode == null) return
            val accuracyMode: TrackingMode = AccuracyModeParser.parseAccuracy(mode)
            EventBusHolder.getEventBus().post(SourceHolder(accuracyMode))
        }
    }

}

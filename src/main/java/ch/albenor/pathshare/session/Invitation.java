/*
 * Carries the creator, creator token, key and expiry of an invitation; the private fields are set
 * only through these setters, so expiresAt must arrive already converted to a java.util.Date.
 */
package ch.albenor.pathshare.session;

import java.util.Date;

/**
 * An invitation received on the session's channel (event.create).
 */
public class Invitation {
    private String createdBy;
    private String creatorToken;
    private String key;
    private Date expiresAt;

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatorToken(String creatorToken) {
        this.creatorToken = creatorToken;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }
}

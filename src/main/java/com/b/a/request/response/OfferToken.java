/*
 * Holds a server-issued offer token with its offer id, reference and a map of extra string data.
 * Instances are built while offers are parsed and are sent back in validation requests. Identity
 * is based on reference and token only.
 */
package com.b.a.request.response;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class OfferToken implements Serializable {
    private String id;

    private String reference;

    private Map<String, String> data = new HashMap<>();

    private String token;

    /**
     * The id, reference and token must not be null. The entries of data are copied into this
     * object's own map, and null data leaves the map empty.
     */
    protected OfferToken(String id, String reference, String token, Map<String, String> data) {
        if (id == null) {
            throw new NullPointerException("id==null");
        }
        if (reference == null) {
            throw new NullPointerException("reference==null");
        }
        if (token == null) {
            throw new NullPointerException("token==null");
        }

        this.id = id;
        this.reference = reference;
        this.token = token;

        if (data != null) {
            this.data.putAll(data);
        }
    }

    /**
     * Equality uses only the reference and the token, not the id or the data. Passing null returns
     * false. hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof OfferToken) {
            OfferToken promotionToken = (OfferToken) o;
            return promotionToken.reference.equals(reference) && promotionToken.token.equals(token);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the two fields used by equals, so equal tokens give equal hashes. The int
        // arithmetic wraps on overflow.
        return 31 * reference.hashCode() + token.hashCode();
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getData() {
        // Returns the internal map itself, so changes made through it change this token.
        return data;
    }
}

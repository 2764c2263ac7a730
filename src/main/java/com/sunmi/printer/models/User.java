/*
 * Read-only response object that Gson fills by JSON key; it exposes only getters.
 */
package com.sunmi.printer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Usuario devuelto por auth/login y auth/register, con su token de sesión.
 */
public class User {

    @SerializedName("id")
    private String id;

    @SerializedName("email")
    private String email;

    @SerializedName("username")
    private String username;

    /**
     * Session token; UserEntity has no column for it, so it is not kept in the Room cache.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("subscription")
    private String subscription;

    @SerializedName("subscription_expiry")
    private String subscriptionExpiry;

    /**
     * A missing is_super_admin key leaves it false.
     */
    @SerializedName("is_super_admin")
    private boolean isSuperAdmin;

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getSubscription() {
        return subscription;
    }

    public String getSubscriptionExpiry() {
        return subscriptionExpiry;
    }

    public boolean isSuperAdmin() {
        return isSuperAdmin;
    }
}

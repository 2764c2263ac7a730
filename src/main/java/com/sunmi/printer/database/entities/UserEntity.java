/*
 * Room row for the signed-in user, written by DatabaseRepository.saveUser and removed by clearAll.
 * Its fields match the API's User with two differences: it has no token column, and it adds an
 * active flag that saveUser takes as a separate argument.
 */
package com.sunmi.printer.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Usuário da sessão, guardado localmente após login ou registro
 */
@Entity(tableName = "users")
public class UserEntity {

    /**
     * Primary key taken from the API user id; the empty default keeps this non-null column filled
     * on a freshly built object.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "user_id")
    private String userId = "";

    @ColumnInfo(name = "user_email")
    private String userEmail;

    @ColumnInfo(name = "username")
    private String username;

    @ColumnInfo(name = "subscription")
    private String subscription;

    /**
     * Expiry kept as the string the API sent; no date parsing happens here.
     */
    @ColumnInfo(name = "subscription_expiry")
    private String subscriptionExpiry;

    /**
     * Room stores both booleans as integer 0 or 1.
     */
    @ColumnInfo(name = "is_active")
    private boolean isActive;

    @ColumnInfo(name = "is_super_admin")
    private boolean isSuperAdmin;

    @NonNull
    public String getUserId() {
        return userId;
    }

    public void setUserId(@NonNull String userId) {
        this.userId = userId;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public String getSubscriptionExpiry() {
        return subscriptionExpiry;
    }

    public void setSubscriptionExpiry(String subscriptionExpiry) {
        this.subscriptionExpiry = subscriptionExpiry;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isSuperAdmin() {
        return isSuperAdmin;
    }

    public void setSuperAdmin(boolean superAdmin) {
        isSuperAdmin = superAdmin;
    }
}

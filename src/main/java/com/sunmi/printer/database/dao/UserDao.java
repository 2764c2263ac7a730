/*
 * Declares Room queries on the users table, covering lookup by id or by email and a current-user
 * read based on the is_active flag.
 */
package com.sunmi.printer.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sunmi.printer.database.entities.UserEntity;

/**
 * DAO para operações com usuários
 */
@Dao
public interface UserDao {
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(UserEntity user);
    
    @Update
    void updateUser(UserEntity user);
    
    @Delete
    void deleteUser(UserEntity user);
    
    @Query("SELECT * FROM users WHERE user_id = :userId LIMIT 1")
    UserEntity getUserById(String userId);
    
    @Query("SELECT * FROM users WHERE user_email = :email LIMIT 1")
    UserEntity getUserByEmail(String email);
    
    /**
     * There is no ORDER BY, so if several rows have is_active = 1 the one returned is unspecified,
     * and nothing here limits active users to one. Returns null when no user is active.
     */
    @Query("SELECT * FROM users WHERE is_active = 1 LIMIT 1")
    UserEntity getCurrentUser();
    
    @Query("SELECT COUNT(*) FROM users")
    int getUserCount();
    
    @Query("DELETE FROM users")
    void deleteAll();
}

/*
 * Declares Room queries on the devices table, and Room generates their implementation. Rows are
 * written as whole entities or by id, and updateStatus changes one column without loading the
 * entity.
 */
package com.sunmi.printer.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.sunmi.printer.database.entities.DeviceEntity;

import java.util.List;

/**
 * DAO para operações com dispositivos
 */
@Dao
public interface DeviceDao {
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDevice(DeviceEntity device);
    
    /**
     * This uses the default abort strategy, unlike insertDevice, so a key that is already present
     * makes this call throw instead of replacing the row.
     */
    @Insert
    void insertAll(List<DeviceEntity> devices);
    
    @Update
    void updateDevice(DeviceEntity device);
    
    @Delete
    void deleteDevice(DeviceEntity device);
    
    @Query("DELETE FROM devices WHERE id = :id")
    void deleteById(String id);
    
    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM devices WHERE id = :id")
    DeviceEntity getDeviceById(String id);
    
    @Query("SELECT * FROM devices")
    List<DeviceEntity> getAllDevices();
    
    @Query("SELECT * FROM devices WHERE status = :status")
    List<DeviceEntity> getDevicesByStatus(String status);
    
    @Query("SELECT COUNT(*) FROM devices")
    int getDeviceCount();
    
    @Query("DELETE FROM devices")
    void deleteAll();
    
    /**
     * When the id is absent, this affects zero rows and raises no error.
     */
    @Query("UPDATE devices SET status = :status WHERE id = :id")
    void updateStatus(String id, String status);
}

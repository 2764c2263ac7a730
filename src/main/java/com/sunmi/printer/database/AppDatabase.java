/*
 * Declares the Room schema of three tables, one per entity, and hands out their DAOs; Room
 * generates the concrete class, which DatabaseRepository builds. At version 1, any column change
 * needs a higher version before Room will open an existing file.
 */
package com.sunmi.printer.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.sunmi.printer.database.dao.DeviceDao;
import com.sunmi.printer.database.dao.PrintJobDao;
import com.sunmi.printer.database.dao.UserDao;
import com.sunmi.printer.database.entities.DeviceEntity;
import com.sunmi.printer.database.entities.PrintJobEntity;
import com.sunmi.printer.database.entities.UserEntity;

/**
 * Banco de dados Room local (usuário, cache de dispositivos e trabalhos de impressão)
 */
@Database(entities = {UserEntity.class, DeviceEntity.class, PrintJobEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract UserDao userDao();

    public abstract DeviceDao deviceDao();

    public abstract PrintJobDao printJobDao();
}

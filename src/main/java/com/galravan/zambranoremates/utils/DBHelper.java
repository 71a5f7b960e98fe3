/*
 * Keeps the downloaded auctions and past results in a local SQLite database through ORMLite, with
 * one table per type. crearBase fills the tables and schedules a reminder for each upcoming
 * auction, and vaciarBase drops and recreates both tables. The two getters hand out cached DAOs,
 * which close discards. Raising DATABASE_VERSION makes onUpgrade drop both tables and rebuild them
 * empty.
 */
package com.galravan.zambranoremates.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galravan.zambranoremates.dominio.Remate;
import com.galravan.zambranoremates.dominio.ResultadoRemate;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Base de datos
 * DATABASE_VERSION: subir uno al actualizar la db (borra todo)
 */

public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "cosmosremateszambrano.db";
	private static final int DATABASE_VERSION = 3;
	
	private RuntimeExceptionDao<Remate, Integer> rematesRuntimeDao = null;
    private RuntimeExceptionDao<ResultadoRemate, Integer> resultadoRematesRuntimeDao = null;

	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DBHelper.class.getName(), "onCreate");

            TableUtils.createTable(connectionSource, Remate.class);
            TableUtils.createTable(connectionSource, ResultadoRemate.class);

		} catch (SQLException e) {
			Log.e(DBHelper.class.getName(), "Can't create database", e);
			// Rethrown unchecked so that opening the database fails instead of going on without
			// tables.
			throw new RuntimeException(e);
		}

	}

	public void vaciarBase(){
		try {
			
			// The true argument ignores errors, so a table that does not exist yet does not stop
			// the rebuild. A failure while creating is only printed and can leave a table missing.
			TableUtils.dropTable(getConnectionSource(),Remate.class,true);
            TableUtils.dropTable(getConnectionSource(),ResultadoRemate.class,true);

			TableUtils.createTable(getConnectionSource(), Remate.class);
            TableUtils.createTable(getConnectionSource(), ResultadoRemate.class);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void crearBase(List<Remate> listaRemates,
                          List<ResultadoRemate> listaResultados, Context context){
		try {
			RuntimeExceptionDao<Remate, Integer> rematesDao = getRematesRuntimeDao();
            RuntimeExceptionDao<ResultadoRemate, Integer> resultadosDao = getResultadoRemateRuntimeDao();

            // Alarms are cancelled and the saved live URL is blanked before any insert. Reminders
            // are then set one per upcoming auction, and none for past results.
            Utils.cancelAllAlarms(context);
            Utils.guardarEnSharedPreferences(context, "", "UrlRecentVivo");

			if(listaRemates!=null){
				for (int i = 0; i < listaRemates.size(); i++) {
                    // createIfNotExists keeps an existing row with the same id instead of
                    // overwriting it.
                    rematesDao.createIfNotExists(listaRemates.get(i));
                    Utils.remind(context, listaRemates.get(i));
				}
			}

            if(listaResultados!=null){
                for (int i = 0; i < listaResultados.size(); i++) {
                    resultadosDao.createIfNotExists(listaResultados.get(i));
                }
            }
			
		} catch (Exception e) {
			// Passed on, so that the caller does not take a failed rebuild for a saved one.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(DBHelper.class.getName(), "onUpgrade");
			// Errors are ignored while dropping, so an upgrade goes ahead even if a table is
			// absent; onCreate then builds empty tables.
			TableUtils.dropTable(getConnectionSource(),Remate.class,true);
            TableUtils.dropTable(getConnectionSource(),ResultadoRemate.class,true);
			
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DBHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		super.close();
        // The cached DAOs are cleared so that the getters fetch new ones from the helper after it
        // is reopened.
        resultadoRematesRuntimeDao = null;
		rematesRuntimeDao = null;
	}
	
	/**
	 * Created on the first call and reused until close.
	 */
	public RuntimeExceptionDao<Remate, Integer> getRematesRuntimeDao() {
		if (rematesRuntimeDao == null) {
			rematesRuntimeDao = getRuntimeExceptionDao(Remate.class);
		}
		return rematesRuntimeDao;
	}

    public RuntimeExceptionDao<ResultadoRemate, Integer> getResultadoRemateRuntimeDao() {
        if (resultadoRematesRuntimeDao == null) {
            resultadoRematesRuntimeDao = getRuntimeExceptionDao(ResultadoRemate.class);
        }
        return resultadoRematesRuntimeDao;
    }
	
}

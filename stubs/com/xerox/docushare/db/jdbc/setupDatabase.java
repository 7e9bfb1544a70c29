// Stand-in for the host server's database set-up class: only the member the upgrade tool calls.
package com.xerox.docushare.db.jdbc;

import java.sql.Connection;

public class setupDatabase {

    /** A new connection on each call, from the settings that DatabaseJDBC reads. */
    public static Connection getJDBCConnection() throws Exception {
        DatabaseJDBC database = new DatabaseJDBC(true);
        database.startDrivers();
        return database.getRealConnection();
    }
}

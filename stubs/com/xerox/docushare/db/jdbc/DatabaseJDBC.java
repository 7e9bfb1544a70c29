// Stand-in for the host server's database class: only the members the upgrade tool calls. It opens
// a real JDBC connection from url, user and password in <install>/config/database.properties.
package com.xerox.docushare.db.jdbc;

import com.xerox.docushare.impl.util.DSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseJDBC {

    private final Properties settings = new Properties();

    /** The flag is taken for the host server's form of the call; the stand-in has no use for it. */
    public DatabaseJDBC(boolean flag) {
    }

    /** Reads the connection settings; the drivers on the classpath register themselves. */
    public void startDrivers() throws IOException {
        File path = new File(System.getProperty(DSUtil.INSTALL_PROPERTY), "config" + File.separator + "database.properties");
        try (InputStream in = new FileInputStream(path)) {
            settings.load(in);
        }
    }

    /** A new connection on each call. */
    public Connection getRealConnection() throws SQLException {
        return DriverManager.getConnection(settings.getProperty("url"),
                settings.getProperty("user"), settings.getProperty("password"));
    }
}

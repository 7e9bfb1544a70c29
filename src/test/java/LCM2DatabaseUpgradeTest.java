/*
 * Runs the upgrade tool as a user would, as a child process of dsLCM2dbupgrade.sh, then checks
 * what it printed, its log and the tables it left behind. Before each test, preUpgradeTables gives
 * the child a fresh install folder holding database settings and cron settings, and reloads the
 * pre-2.0 tables. The run helper passes that folder as DS_HOME and the computed zone as TZ. The
 * sql, hasColumn, column and query helpers read the database through the same settings, so they
 * inspect what the child wrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xerox.docushare.db.jdbc.setupDatabase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program through dsLCM2dbupgrade.sh, as a user does, against the local PostgreSQL that
 * stubs/postgres.sh sets up; each test starts from the pre-2.0 tables of stubs/lcm1.sql.
 */
class LCM2DatabaseUpgradeTest {

    /**
     * JUnit makes a fresh folder for each test, so the logs and config written in one test never
     * reach the next.
     */
    @TempDir
    Path install;

    /**
     * The child's time zone, chosen so that its clock reads about noon: the next run dates then
     * don't hang on the hour the tests run at.
     */
    private final ZoneId zone = ZoneId.of(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour()));

    @BeforeEach
    void preUpgradeTables() throws Exception {
        // The test's own connections, made by setupDatabase through DatabaseJDBC, read their
        // settings under this folder; the copy below gives the child the same file, so both sides
        // reach one database.
        System.setProperty("com.xerox.docushare.install", "stubs/install");
        Files.createDirectories(install.resolve("config"));
        Files.copy(Path.of("stubs/install/config/database.properties"), install.resolve("config/database.properties"));
        // With the cron job at 23:10, the quiet upgrades below expect next run times of 23:30.
        cron("23", "10");
        // The whole script goes to the database in a single execute call.
        sql(Files.readString(Path.of("stubs/lcm1.sql")));
    }

    @Test
    void usageForNoOrTooManyArguments() throws Exception {
        // Two argument lists are tried: none at all, and four arguments; both must give the usage
        // text.
        for (String[] args : List.of(new String[0], new String[] {"upgrade", "quiet", "-doRecipient", "more"})) {
            String out = run("", args);
            assertTrue(out.contains("Usage: LCM2DatabaseUpgrade"), out);
            assertTrue(out.contains("Log file can be found at " + install + "/logs/LCM2DatabaseUpgrade.log"), out);
        }
    }

    @Test
    void refusesWhileTheMonitorAnswers() throws Exception {
        Process monitor = new ProcessBuilder("java", "-cp", "target/classes",
                "com.xerox.docushare.monitor.MonitorServiceStandIn").redirectErrorStream(true).start();
        try {
            // The monitor prints its first line only after binding, so waiting for that line keeps
            // the tool from checking too early.
            new BufferedReader(new InputStreamReader(monitor.getInputStream())).readLine();
            String out = run("", "upgrade", "quiet");
            assertTrue(out.contains("is running .. no database upgrading allowed"), out);
            // Refusing must leave the schema untouched.
            assertFalse(hasColumn("next_run_date"));
        } finally {
            monitor.destroy();
            // Waiting for the monitor to exit frees the registry port before the next test starts
            // a monitor.
            monitor.waitFor();
        }
    }

    @Test
    void asksBeforeUpgradingUnlessQuiet() throws Exception {
        // Without "quiet" the tool asks before it starts; the "n" answer must end the run before
        // any column is added.
        String out = run("n\n", "upgrade");
        assertTrue(out.contains("Do you want continue run this tool (y/n)"), out);
        assertTrue(out.contains("You chose not run this tool, the program terminated."), out);
        assertFalse(hasColumn("next_run_date"));

        // The tables are still the pre-2.0 ones, because the declined run changed nothing.
        out = run("y\n", "upgrade");
        assertTrue(out.contains("Update NextRunDate Completed!"), out);
    }

    @Test
    void quietUpgradeOfPreTwoTables() throws Exception {
        String out = run("", "upgrade", "quiet");
        assertTrue(out.contains("Update NextRunDate Completed!"), out);
        for (String column : List.of("additional_criteria1", "additional_criteria5", "email_option",
                "next_run_date", "last_immediate_run_date", "user_handles", "group_handles")) {
            assertTrue(hasColumn(column), column);
        }
        // Only one column is selected, so query files the single value under the null key.
        assertEquals("32", query("SELECT character_maximum_length FROM information_schema.columns"
                + " WHERE table_name = 'dslifecyclemanager' AND column_name = 'event_property_name'").get(null));

        Map<String, String> users = column("user_handles");
        Map<String, String> groups = column("group_handles");
        assertEquals("User-12", users.get("Daily user report"));
        assertEquals("Group-7", groups.get("Weekly group cleanup"));
        // "Monthly archive" has no user or group to merge, so both of its handle columns stay
        // null.
        assertEquals(null, users.get("Monthly archive"));
        assertEquals(null, groups.get("Monthly archive"));

        // The child's clock reads about noon in this zone, so this date is the child's "today"
        // even when UTC is on another day.
        LocalDate today = LocalDate.now(zone);
        Map<String, String> next = column("next_run_date");
        // Worked case with cron 23:10: a daily policy runs today at 23:30, a weekly one a week on,
        // and a monthly one a month on. The unscheduled policy gets no date, and the content event
        // policy is set to daily.
        assertEquals(today + " 23:30:00", next.get("Daily user report"));
        assertEquals(today.plusWeeks(1) + " 23:30:00", next.get("Weekly group cleanup"));
        assertEquals(today.plusMonths(1) + " 23:30:00", next.get("Monthly archive"));
        assertEquals(null, next.get("Unscheduled"));
        assertEquals(today + " 23:30:00", next.get("Content event"));
        assertEquals("daily", column("periodicity").get("Content event"));

        assertTrue(Files.readString(install.resolve("logs/LCM2DatabaseUpgrade.log")).contains("Upgrade End"));
    }

    @Test
    void secondRunFindsTheSchemaCurrentAndChangesNothing() throws Exception {
        run("", "upgrade", "quiet");
        // The values that a real upgrade would fill are cleared; the null checks below show that
        // the second run wrote nothing.
        sql("UPDATE dsLifecycleManager SET next_run_date = NULL, user_handles = NULL");
        String out = run("", "upgrade", "quiet");
        assertTrue(out.contains("database schema is latest already."), out);
        assertFalse(out.contains("Failed"), out);
        assertEquals(null, column("next_run_date").get("Daily user report"));
        assertEquals(null, column("user_handles").get("Daily user report"));
    }

    @Test
    void onlyWidensWhenTheNewColumnsAreThere() throws Exception {
        // With next_run_date and additional_criteria1 already present, the run must still widen
        // the columns, yet add no handle columns.
        sql("ALTER TABLE dsLifecycleManager ADD next_run_date timestamp, ADD additional_criteria1 varchar(500)");
        String out = run("", "upgrade", "quiet");
        assertTrue(out.contains("Completed upgrade 2.0"), out);
        assertFalse(out.contains("Failed"), out);
        assertEquals("32", query("SELECT character_maximum_length FROM information_schema.columns"
                + " WHERE table_name = 'dslifecyclemanager' AND column_name = 'notification_property_name'").get(null));
        assertFalse(hasColumn("user_handles"));
    }

    @Test
    void recipientAndNextRuntimeStepsAlone() throws Exception {
        // The target columns exist beforehand, so each single step can run on its own.
        sql("ALTER TABLE dsLifecycleManager ADD next_run_date timestamp, ADD user_handles varchar(2048),"
                + " ADD group_handles varchar(2048)");
        // The recipient step fills handles but leaves next_run_date alone; the next-runtime step
        // then fills it without undoing the merge.
        String out = run("", "upgrade", "quiet", "-doRecipient");
        assertTrue(out.contains("Merge Recipient Completed!"), out);
        assertEquals("User-3", column("user_handles").get("Content event"));
        assertEquals(null, column("next_run_date").get("Content event"));

        out = run("", "upgrade", "quiet", "-doNextRuntime");
        assertTrue(out.contains("Update next rumtime Completed!"), out);
        assertEquals(LocalDate.now(zone) + " 23:30:00", column("next_run_date").get("Content event"));
        assertEquals("Group-7", column("group_handles").get("Weekly group cleanup"));
    }

    @Test
    void nextRuntimeFailsWithoutCronSettings() throws Exception {
        sql("ALTER TABLE dsLifecycleManager ADD next_run_date timestamp");
        // An empty settings file has neither cron key, so the step must fail and write no dates.
        Files.writeString(install.resolve("config/LifecycleManager.properties"), "");
        String out = run("", "upgrade", "quiet", "-doNextRuntime");
        assertTrue(out.contains("Update next rumtime Failed"), out);
        assertEquals(null, column("next_run_date").get("Daily user report"));
    }

    @Test
    void cronMinutePastTheHalfHourWrapsToMidnightTomorrow() throws Exception {
        sql("ALTER TABLE dsLifecycleManager ADD next_run_date timestamp");
        // Worked case with cron 23:45: the daily policy moves to tomorrow at 00:00. The weekly one
        // stays a week from today, also at 00:00.
        cron("23", "45");
        run("", "upgrade", "quiet", "-doNextRuntime");
        LocalDate today = LocalDate.now(zone);
        Map<String, String> next = column("next_run_date");
        assertEquals(today.plusDays(1) + " 00:00:00", next.get("Daily user report"));
        assertEquals(today.plusWeeks(1) + " 00:00:00", next.get("Weekly group cleanup"));
    }

    @Test
    void endsWhenThereIsNoLifecycleManagerTable() throws Exception {
        sql("DROP TABLE dsLifecycleManager");
        String out = run("", "upgrade", "quiet");
        assertTrue(out.contains("The 'dsLifecycleManager' table does not exist in the database"), out);
    }

    @Test
    void otherFirstArgumentGivesTheFixUsage() throws Exception {
        // Any first argument other than "upgrade" gives the fix usage, both on screen and in the
        // log, and no upgrade begins.
        String out = run("", "repair");
        assertTrue(out.contains("fix:"), out);
        assertFalse(out.contains("Upgrade Begin"), out);
        assertTrue(Files.readString(install.resolve("logs/LCM2DatabaseUpgrade.log")).contains("fix:"));
    }

    private void cron(String hours, String minutes) throws Exception {
        // Each call replaces the whole file, so only the two keys written here are present.
        Files.writeString(install.resolve("config/LifecycleManager.properties"),
                "timeForCronJobThreadInHours=" + hours + "\ntimeForCronJobThreadInMin=" + minutes + "\n");
    }

    /** Runs dsLCM2dbupgrade.sh with the given standard input; returns what it printed. */
    private String run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("./dsLCM2dbupgrade.sh"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("DS_HOME", install.toString());
        // TZ sets the child's zone, so its notion of today matches the zone field's date.
        builder.environment().put("TZ", zone.getId());
        Process process = builder.start();
        // Standard input is closed after writing, so a prompt reading it sees end of input instead
        // of waiting.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so the child cannot block on a full pipe; the exit
        // code is never checked.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }

    private void sql(String statements) throws Exception {
        // Each call opens and closes its own connection.
        try (Connection connection = setupDatabase.getJDBCConnection(); Statement statement = connection.createStatement()) {
            statement.execute(statements);
        }
    }

    private boolean hasColumn(String name) throws Exception {
        // The table name is given in lower case, the form under which PostgreSQL records an
        // unquoted name.
        return !query("SELECT column_name FROM information_schema.columns"
                + " WHERE table_name = 'dslifecyclemanager' AND column_name = ?", name).isEmpty();
    }

    /** Each policy's value of the column, as text. */
    private Map<String, String> column(String name) throws Exception {
        // The column name is joined into the SQL as it is. The cast gives a timestamp as text in
        // the "yyyy-mm-dd hh:mm:ss" form compared above, and a SQL NULL becomes a Java null.
        return query("SELECT policy_title, CAST(" + name + " AS text) FROM dsLifecycleManager");
    }

    /** The first column's value to the second's; a one-column query's value stands under null. */
    private Map<String, String> query(String select, String... parameters) throws Exception {
        // A HashMap accepts the null key used for one-column results.
        Map<String, String> rows = new HashMap<>();
        try (Connection connection = setupDatabase.getJDBCConnection();
                PreparedStatement statement = connection.prepareStatement(select)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setString(i + 1, parameters[i]);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // Later rows overwrite earlier ones that share a key, so a one-column query keeps
                // only the last value, and a repeated policy title keeps its last row.
                if (rs.getMetaData().getColumnCount() == 1) {
                    rows.put(null, rs.getString(1));
                } else {
                    rows.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return rows;
    }
}

/*
 * Upgrades the dsLifecycleManager schema from the command line, then fills the new columns with
 * data. main refuses to run while the monitor service answers a ping, asks for confirmation unless
 * told to be quiet, and probes the catalog through isTableExist, isColumnExist, isWideEnough and
 * isTypeColumnExist before applying only the ALTER batches those probes show are needed. Each
 * batch or query picks a statement set by the product name in dbName, which getConnection sets, so
 * a step must connect before any dialect branch reads it. In the full path the schema steps run
 * before doRecipient and doNextRuntime, because those two write user_handles, group_handles and
 * next_run_date, which runUpdate adds.
 */
import com.xerox.docushare.connect.DSConnect;
import com.xerox.docushare.db.jdbc.DatabaseJDBC;
import com.xerox.docushare.db.jdbc.setupDatabase;
import com.xerox.docushare.impl.util.DSLogger;
import com.xerox.docushare.impl.util.DSUtil;
import com.xerox.docushare.lifecyclemanager.util.DateUtils;
import com.xerox.docushare.monitor.MonitorServiceControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RMISecurityManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

/**
 * One instance per run; the static connection and dbName are shared by every method, and the three
 * timestamp fields are filled by getNextRuntime for doNextRuntime to bind.
 */
public class LCM2DatabaseUpgrade {
	
	/**
	 * Read at class load so the usage text in main can print the log path before any instance
	 * exists, and read again in the constructor; if the property is unset the path is built from
	 * the text "null".
	 */
	public static String dsHome = System.getProperty("com.xerox.docushare.install");
	/**
	 * Target of every message sent through log, which also echoes each message to standard output.
	 */
	public DSLogger _dscLog = DSLogger.getInstance(LCM2DatabaseUpgrade.class);
	/**
	 * File name only; the constructor and main join it to the install directory's logs folder.
	 */
	public static final String logFileName = "LCM2DatabaseUpgrade.log";

    /*
     * ALTER TABLE SQLs to change the DB to LCM 2.0
     * Added next_run_date, last_immediate_run_date, user_handles and group_handles. 
     */
	
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_SQL = new String[] {
    		"ALTER TABLE dsLifecycleManager ADD next_run_date datetime;",
    		"ALTER TABLE dsLifecycleManager ADD last_immediate_run_date datetime;",
    		"ALTER TABLE dsLifecycleManager ADD user_handles varchar(2048);",
    		"ALTER TABLE dsLifecycleManager ADD group_handles varchar(2048);",
    		"ALTER TABLE dsLifecycleManager ALTER COLUMN additional_criteria nvarchar(500);",
    		"ALTER TABLE dsLifecycleManager ALTER COLUMN description nvarchar(500);"
    };

    /**
     * Widened to 32 to match the threshold main passes to isWideEnough; the PostgreSQL and Oracle
     * sets below make the same change in their own syntax.
     */
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_WIDEN_COLUMNS_SQL = new String[] {
    		"ALTER TABLE dsLifecycleManager ALTER COLUMN notification_property_name varchar(32);",
    		"ALTER TABLE dsLifecycleManager ALTER COLUMN event_property_name varchar(32);"
    };
    
    /**
     * Adds the same four columns as the default set, but with timestamp instead of datetime, and
     * leaves out the two nvarchar changes.
     */
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_POSTGRES = new String[] {
    		"ALTER TABLE dsLifecycleManager ADD next_run_date timestamp;",
    		"ALTER TABLE dsLifecycleManager ADD last_immediate_run_date timestamp;",
    		"ALTER TABLE dsLifecycleManager ADD user_handles varchar(2048);",
    		"ALTER TABLE dsLifecycleManager ADD group_handles varchar(2048);"			
    };
    
    /**
     * PostgreSQL changes a column's type only through ALTER COLUMN ... TYPE, hence a separate
     * widen set.
     */
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_WIDEN_COLUMNS_POSTGRES = new String[] {
		"ALTER TABLE dsLifecycleManager ALTER COLUMN notification_property_name TYPE varchar(32);",
		"ALTER TABLE dsLifecycleManager ALTER COLUMN event_property_name TYPE varchar(32);"  			
    };

    /**
     * A single ADD(...) statement for all four columns, so its batch reports one result rather
     * than four; the Oracle statements here carry no trailing semicolon.
     */
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_ORACLE = new String[] {
    		"ALTER TABLE dsLifecycleManager "
    				+ "ADD(next_run_date timestamp, last_immediate_run_date timestamp, "
    				+ "user_handles varchar(2048), group_handles varchar(2048))"
    };
    
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_WIDEN_COLUMNS_ORACLE = new String[] {
    		"ALTER TABLE dsLifecycleManager MODIFY (notification_property_name varchar(32))",
    		"ALTER TABLE dsLifecycleManager MODIFY (event_property_name varchar(32))"
    };

    /**
     * Run by runAdditionalUpdate when main finds no additional_criteria1 column; email_option is
     * added in the same batch, so its presence is inferred from that one probe.
     */
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_ADDITIONAL_SQL = new String[] {
            "ALTER TABLE dsLifecycleManager ADD additional_criteria1 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria2 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria3 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria4 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria5 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD email_option varchar(10);"
    };

    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_ADDITIONAL_POSTGRES = new String[] {
            "ALTER TABLE dsLifecycleManager ADD COLUMN additional_criteria1 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria2 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria3 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria4 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD additional_criteria5 varchar(500) NULL;",
            "ALTER TABLE dsLifecycleManager ADD email_option varchar(10);"
    };

    /**
     * Again one combined statement, so a failure is logged as a single [FAILED] entry covering all
     * six columns.
     */
    private final String[] ALTER_TABLE_LIFE_CYCLE_MANAGER_ADDITIONAL_ORACLE = new String[] {
            "ALTER TABLE dsLifecycleManager "
                    + "ADD(additional_criteria1 varchar(500) NULL, additional_criteria2 varchar(500) NULL"
                    + ",additional_criteria3 varchar(500) NULL, additional_criteria4 varchar(500) NULL"
                    + ",additional_criteria5 varchar(500) NULL, email_option varchar(10))"
    };

	/**
	 * Used only on products that are neither PostgreSQL nor Oracle; main and
	 * previewOrRunNowModifyColumns both check this.
	 */
	private final String[] ALTER_TABLE_PREVIEW_OR_RUN_NOW_MODIFY_COLUMNS_SQL = new String[] {
        "ALTER TABLE dsLCM_Run_Now_Results ALTER COLUMN policy_title nvarchar(256);",
        "ALTER TABLE dsLCM_Preview_Results ALTER COLUMN policy_title nvarchar(256);"
 };
    
    /**
     * Reads the single combined handle column that doRecipient routes into user_handles or
     * group_handles; the Oracle form below differs only by the missing semicolon.
     */
    private final String SELECT_USER_GROUP_HANDLE = "SELECT policy_title, user_group_handle FROM dsLifecycleManager;";
    private final String SELECT_USER_GROUP_HANDLE_ORACLE = "SELECT policy_title, user_group_handle FROM dsLifecycleManager";

    /**
     * event_alert_both is read so doNextRuntime can force a daily periodicity for event policies.
     */
    private final String SELECT_PERIOD = "SELECT policy_title, periodicity, event_alert_both from dsLifecycleManager;";
    private final String SELECT_PERIOD_ORACLE = "SELECT policy_title, periodicity, event_alert_both from dsLifecycleManager";

    /**
     * Both updates match rows by policy_title, so every row sharing a title receives the same
     * value.
     */
    private final String UPDATE_USER_HANDLE = "UPDATE dsLifecycleManager SET user_handles = ? WHERE policy_title = ?";
    private final String UPDATE_GROUP_HANDLE = "UPDATE dsLifecycleManager SET group_handles = ? WHERE policy_title = ?";

    
    /**
     * PostgreSQL stores unquoted names in lower case and Oracle in upper case, which is why those
     * variants wrap the parameter in lower() or upper().
     */
    private final String CHECK_IF_TABLE_EXISTS_SQL = "SELECT table_name FROM INFORMATION_SCHEMA.TABLES where table_name=?";
    private final String CHECK_IF_TABLE_EXISTS_POSTGRES = "SELECT tablename FROM pg_catalog.pg_tables WHERE tablename = lower(?)";
    private final String CHECK_IF_TABLE_EXISTS_ORACLE = "select table_name from user_tables where table_name=upper(?)";
    /**
     * The column probes hard-code the table name in each product's case: mixed for the default,
     * lower for PostgreSQL, upper for Oracle.
     */
    private final String CHECK_IF_COLUMN_EXISTS = "SELECT column_name FROM information_schema.columns WHERE table_name = 'dsLifecycleManager' and column_name = ?";
    private final String CHECK_IF_COLUMN_EXISTS_POSTGRES = "SELECT column_name FROM information_schema.columns WHERE table_name = 'dslifecyclemanager' and column_name = ?";
    private final String CHECK_IF_COLUMN_EXISTS_ORACLE = "SELECT column_name FROM user_tab_columns WHERE table_name = 'DSLIFECYCLEMANAGER' and column_name = upper(?)";
    /**
     * Width probes return the declared character length in column 2; only isWideEnough uses them,
     * and the non-Oracle form serves every product except Oracle.
     */
    private final String CHECK_COLUMN_WIDTH = "SELECT data_type, character_maximum_length FROM information_schema.columns WHERE table_name = 'dslifecyclemanager' and column_name = ?";
    private final String CHECK_COLUMN_WIDTH_ORACLE = "SELECT data_type, char_length FROM user_tab_columns WHERE table_name = 'DSLIFECYCLEMANAGER' and column_name = upper(?)";
    /**
     * Unlike the other probes the table name is a parameter here; isTypeColumnExist compares
     * column 1, the type name, with the wanted type.
     */
    private final String CHECK_COLUMN_TYPE = "SELECT data_type, character_maximum_length FROM information_schema.columns WHERE table_name = ? and column_name = ?";
    private final String CHECK_COLUMN_TYPE_ORACLE = "SELECT data_type, char_length FROM user_tab_columns WHERE table_name = upper(?) and column_name = upper(?)";
    
    /**
     * Value of event_alert_both that makes doNextRuntime rewrite a non-daily periodicity to daily.
     */
    private static final String LIFECYCLEMANAGER_EVENT = "lifeCycleManager.event";
    private static final String EVENT_ALERT_BOTH = "event_alert_both";
    private static final String DAILY = "daily";
    
    /**
     * Status codes returned by each step; main switches on them, and no step returns any other
     * value.
     */
    private static final int RESULT_SUCCEED = 1;
    private static final int RESULT_FAILED = 2;
    
    /**
     * Set only by getConnection from the driver's product name, so it is null until the first
     * connection is made. Every dialect branch looks for "POSTGRESQL" or "ORACLE" in the
     * upper-cased name; any other product takes the *_SQL statements.
     */
    private static String  dbName;
    /**
     * Shared by every step of a run. runUpdate, runAdditionalUpdate, widenColumns and
     * previewOrRunNowModifyColumns close it in their finally blocks, so each helper first checks
     * for null or closed and reconnects through getConnection before use.
     */
    private static Connection c = null;
    /**
     * Computed once by getNextRuntime and shared by every row doNextRuntime updates; they stay
     * null if the date work inside getNextRuntime throws.
     */
    private Timestamp dailyDateTS = null;
    private Timestamp dateAfterAWeekTS = null;
    private Timestamp dateAfterAMonthTS = null;
    
    /**
     * Attaches a file appender under the install's logs folder so everything log writes is also
     * kept on disk; if the appender cannot be created the error goes to the existing logger and
     * the tool runs without the file.
     */
    public LCM2DatabaseUpgrade () {
    		try {
        	dsHome = System.getProperty("com.xerox.docushare.install");
        	
        	FileAppender fa = new FileAppender(new PatternLayout("%d{dd MMM yyyy HH:mm:ss} %-5p [%t]: %m%n"), dsHome + File.separator + "logs" + File.separator + logFileName);
        	_dscLog.addAppender(fa);

    		}
    		catch (Exception e) {
            _dscLog.error("Failed to append log4j file");
            return;
        }
    }
    
    /**
     * Every progress and error message goes through here so it reaches both the log file and the
     * console.
     */
    public void log(String logMsg){
    	_dscLog.info(logMsg);
    	System.out.println(logMsg);
    }
    
    /**
     * The first argument must be upgrade or -upgrade; an optional second quiet or -quiet skips the
     * prompt, and an optional third doRecipient or doNextRuntime runs only that data step. With no
     * arguments or more than three, usage is printed and the process exits with status 0.
     */
    public static void main(String[] args) {
		String param0 = null;
    	if (args.length == 0 || args.length > 3) {
			System.out.println("\nUsage: LCM2DatabaseUpgrade \n\n");
			System.out.println("Log file can be found at " + dsHome + File.separator + "logs" + File.separator + logFileName + "\n");
			System.out.println("Upgrade:");
			System.out.println("\t\tUpdate DocuShare database to suppore LCM 2.0");
			System.out.println("\n\tImportant Notice: Please backup the database before using this tool!");
			System.out.println("\n\tImportant Notice: Please restart DocuShare after successfully running this tool!");
			System.exit(0);
    	}

    	// Checked before any database work so the schema is never altered while the server
    	// answers; an unreachable monitor counts as not running.
    	if (docushareRunning() ) {
			System.out.println("\n\n    DocuShare is running .. no database upgrading allowed\n\n");
			System.exit(0);
    	}

    	// Created after the running check, so a refused run writes nothing to the log file.
    	LCM2DatabaseUpgrade  utility = new LCM2DatabaseUpgrade();
    	param0 = args[0];
    	
    	if (param0.equalsIgnoreCase("upgrade") || param0.equalsIgnoreCase("-upgrade")) {
    		// Quiet mode skips the prompt; the empty branch is the continue path.
    		if (args.length > 1 && (args[1].equalsIgnoreCase("quiet") || args[1].equalsIgnoreCase("-quiet"))) {
    			
    		}
    		else {
    			InputStreamReader inputStreamReader = new InputStreamReader(System.in);
    	    	System.out.println("Please backup database before using this tool!");
    			System.out.println("Do you want continue run this tool (y/n) : ");
    			
    			int i = 0;
    			try {
    				// Reads one character; anything but y or Y stops the tool, including end of
    				// input (-1) and a read error, which leaves i at 0.
    				i = inputStreamReader.read();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			char decision = (char) i; 
    			if ((decision == 'y') || (decision == 'Y'))
    			{
    				
    			}
    			else
    			{
    				System.out.println("You chose not run this tool, the program terminated.");
    				System.exit(0);
    			}
    		}
		
			// Determine if upgrading or just doing Recipient Merge or next runtime Update
			if (args.length == 3) {
    			// With three arguments only the named data step runs and the schema probes are
    			// skipped; a third argument that matches neither name runs nothing.
    			if (args[2].equalsIgnoreCase("doRecipient") || args[2].equalsIgnoreCase("-doRecipient")) {
        			utility.log("Start Run 'dsLCM2dbupgrade.bat upgrade quiet -doRecipient'");
               		switch (utility.doRecipient()) {
	            	case RESULT_SUCCEED:
	            		System.out.println("\nMerge Recipient Completed!");
	            		break;
	            	case RESULT_FAILED:
	            		System.out.println("\nMerge Recipient Failed. For more information, please check log file.");
	            		break;
	            	}
    				utility.log("End Run 'dsLCM2dbupgrade.bat upgrade quiet -doRecipient'");
    			}
    			else if (args[2].equalsIgnoreCase("doNextRuntime") || args[2].equalsIgnoreCase("-doNextRuntime")) {
        			utility.log("Start Run 'dsLCM2dbupgrade.bat upgrade quiet -doNextRuntime'");
               		switch (utility.doNextRuntime()) {
               		case RESULT_SUCCEED:
	            		System.out.println("\nUpdate next rumtime Completed!");
	            		break;
	            	case RESULT_FAILED:
	            		System.out.println("\nUpdate next rumtime Failed. For more information, please check log file.");
	            		break;
	            	}
    				utility.log("End Run 'dsLCM2dbupgrade.bat upgrade quiet -doNextRuntime'");	
    			}
    			// Exits here whatever the third argument was, so a three-argument run never
    			// reaches the schema steps.
    			System.exit(0);
    		}

			// The first call that connects, so dbName is set from here on; if connecting fails the
			// probe reports false and the tool logs that the table is missing.
			if (utility.isTableExist("dsLifecycleManager")) {
			// All probes are taken before any ALTER runs, so the later decisions reflect the
			// schema as it was at start.
			Boolean isNextRunDateThere = utility.isColumnExist("next_run_date");
			// 32 matches the varchar(32) the widen statements set; a probe that returns no row or
			// fails counts as not wide enough, so widening is attempted.
			Boolean isWideEnough = utility.isWideEnough( "notification_property_name", 32 );

			// Check if policy_title of the Run Now/Preview tables must be changed to NVARCHAR
            Boolean isAdditionalFieldsThere = utility.isColumnExist("additional_criteria1");
            // The policy_title type change is tried only when both result tables exist and the
            // product is neither PostgreSQL nor Oracle.
            if( utility.isTableExist("dsLCM_Run_Now_Results") && utility.isTableExist("dsLCM_Preview_Results")
            		&& !( dbName.toUpperCase().contains("POSTGRESQL") )
                    && !( dbName.toUpperCase().contains("ORACLE") ) ) {
            	
            	boolean isRun_Now_PolicyTitle_NVARCHAR = true;
            	boolean isPreview_Table_PolicyTitle_NVARCHAR = true;
            	utility.log("\n Checking Upgrade for dsLCM_Run_Now_Results and dsLCM_Preview_Results tables doe Database: " + dbName);
            	String typeName = "nvarchar";
            	// isTypeColumnExist also returns false on a missing row or a failed query, so
            	// either case leads to the ALTER.
            	isRun_Now_PolicyTitle_NVARCHAR = utility.isTypeColumnExist( "dsLCM_Run_Now_Results", "policy_title", typeName );
            	isPreview_Table_PolicyTitle_NVARCHAR = utility.isTypeColumnExist( "dsLCM_Preview_Results", "policy_title", typeName );

            	if( isRun_Now_PolicyTitle_NVARCHAR ) utility.log("\n dsLCM_Run_Now_Results contains policy_title of type NVARCHAR ");
            	if( isPreview_Table_PolicyTitle_NVARCHAR ) utility.log("\n dsLCM_Preview_Results contains  policy_title of type NVARCHAR");

            	// If either column is not nvarchar, both statements run, including the one for the
            	// table that already has the type.
            	if( !isRun_Now_PolicyTitle_NVARCHAR || !isPreview_Table_PolicyTitle_NVARCHAR ) {
            		utility.log("\n Upgrading dsLCM_Run_Now_Results and dsLCM_Preview_Results to change  table column policy_title to type NVARCHAR" );
                		switch ( utility.previewOrRunNowModifyColumns() ) {
                		case RESULT_SUCCEED:
		            		System.out.println("\nChanging policyTitle to NVARCHAR completed");
		            		break;
		            	case RESULT_FAILED:
		            		System.out.println( "\nChanging policyTitle to NVARCHAR failed. For more information, please check the log file." );
		            		// A failed type change ends the run before any dsLifecycleManager
		            		// column is altered.
		            		System.exit(0);
		            		break;
		            	}
                	}
            	}

			// Runs regardless of the widen and next_run_date checks below, so the additional
			// columns are added even on a schema those checks call current.
			if( !isAdditionalFieldsThere) {
				switch (utility.runAdditionalUpdate()) {
                case RESULT_SUCCEED:
                    System.out.println("\nUpdate Additional Columns Completed!");

                    break;
                case RESULT_FAILED:
                    System.out.println("\nUpdate Schema Failed. For more information, please check log file.");
                    System.exit(0);
                    break;
                }
            }

			// Both remaining schema changes are already present, so the run ends here without
			// doRecipient or doNextRuntime; the additional-column and policy_title steps above
			// have already run if needed.
			if (isWideEnough && isNextRunDateThere){
				utility.log("\nnext_run_date exists");
				utility.log("\nProperty Columns are wide enough");
				utility.log("\ndatabase schema is latest already.");
				System.exit(0);
			}
			
			// Upgrade begins here...
			utility.log("Upgrade Begin");

			// When next_run_date already exists, widening is the only remaining schema step, so
			// the run ends after it without the data steps.
			if (!isWideEnough){
				utility.log("Widening Columns");
				switch (utility.widenColumns()) {
					case RESULT_SUCCEED:
						System.out.println("\nWidening completed");
	    	        	break;
		            case RESULT_FAILED:
		            	System.out.println( "\nColumn widening failed. For more information, please check the log file." );
		            	System.exit(0);
		            	break;
				}
				if (isNextRunDateThere) {
					utility.log("Completed upgrade 2.0");
					System.exit(0);
				}			
		}

        	// Reached only when next_run_date is missing; adds it together with the handle columns
        	// that the two data steps below write into.
        	switch (utility.runUpdate()) {
	        case RESULT_SUCCEED:
	        	System.out.println("\nUpdate Schema Completed!");
	        	break;
	        case RESULT_FAILED:
	        	System.out.println("\nUpdate Schema Failed. For more information, please check log file.");
	        	System.exit(0);
	        	break;
	        default:
	        }

	        // A failed merge is reported but does not stop doNextRuntime; only schema failures
	        // exit early.
	        switch (utility.doRecipient()) {
	        case RESULT_SUCCEED:
	        	System.out.println("\nMerge Recipient Completed!");
	        	break;
	        case RESULT_FAILED:
	        	System.out.println("\nMerge Recipient Failed. For more information, please check log file.");
	        	break;
	        default:
	        }

	        // Bases every next_run_date on the cron time in the properties file; see
	        // getNextRuntime.
	        switch (utility.doNextRuntime()) {
            case RESULT_SUCCEED:
                System.out.println("\nUpdate NextRunDate Completed!");
                break;
            case RESULT_FAILED:
                System.out.println("\nUpdate NextRunDate Failed. For more information, please check log file.");
                break;
            default:
	        }

	        utility.log("\nUpgrade End");
			utility.log("\nLog file can be found at " + dsHome + File.separator + "logs" + File.separator + logFileName);
			utility.log("\n\tImportant Notice: Please restart DocuShare after successfully running this tool!");
			}
			else {
				// No other step runs without the lifecycle table; the process still exits with
				// status 0.
				utility.log("\nThe 'dsLifecycleManager' table does not exist in the database, exit this tool. ");
			}
			
        }
		else {
			// Any first argument other than upgrade lands here; this usage text goes through log,
			// unlike the earlier usage, which prints only to the console.
			utility.log("\nUsage: LCM2DatabaseUpgrade \n");
			utility.log("fix:");
			utility.log("\n\tImportant Notice: Please backup the database before using this tool!");
			utility.log("\n\tImportant Notice: Please restart DocuShare after successfully running this tool!");
        	System.exit(0);
    	}
		
		System.exit(0);
    }
    /**
     * Executes the alter table SQL statements.
     *
     * @return RESULT_SUCCEED if the update was successful, otherwise RESULT_FAILED.
     */
    private int runUpdate(){
    	Statement stmt = null;
    	ResultSet rs = null;
    	Connection conn = null;
    	boolean updateSucceeded = true; 
		try {
			// Reconnects if an earlier step closed the shared connection; getConnection also sets
			// dbName, which the branch below depends on.
			if (c == null || c.isClosed()) 
				c = getConnection(); 
			
			log("\n [DataBase Name]: " + dbName);
			
			conn = c;
			stmt = conn.createStatement();
			
			String[] inserts = null;

			// Anything that is not PostgreSQL or Oracle takes the nvarchar/datetime set.
			if (dbName.toUpperCase().contains("POSTGRESQL"))
			{
				inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_POSTGRES;
			}
			else if (dbName.toUpperCase().contains("ORACLE"))
			{
				inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_ORACLE;
			}
			else {
				inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_SQL;
			}
			
			// All statements go in one batch, so executeBatch returns one entry per statement in
			// the order of inserts, which lets the loop below name each failure.
			for (String newCol : inserts) {
					stmt.addBatch(newCol); 
			}
			
			// A driver may instead throw BatchUpdateException when a statement fails, which lands
			// in the catch below rather than in the per-statement check.
			int[] result = stmt.executeBatch();
			
			// Only EXECUTE_FAILED counts as a failure; SUCCESS_NO_INFO and any update count,
			// including the 0 that DDL statements normally report, are logged as successful.
			for (int i = 0; i < result.length; i++) {
				if(result[i] == Statement.EXECUTE_FAILED ){
					// the command failed
					updateSucceeded = false;
					log("\n [FAILED]: " + inserts[i]);
				}
				else {
					log("\n [SUCCESSFUL]: " + inserts[i]);
				}
			} //end for
			if (updateSucceeded){
				// no failures
				return RESULT_SUCCEED;
			}
			else{
				// update failed 
				return RESULT_FAILED;
			}
		} 
		catch ( Exception e ) {
			log("\n [runUpdate] ERROR: runUpdate caught exception: " + e);
			e.printStackTrace();
			// The rollback has its own try, so a rollback error is only logged and the method
			// still returns RESULT_FAILED.
			try{
				conn.setAutoCommit(false);
				conn.rollback();
				conn.setAutoCommit(true);
			}
			catch ( Exception ex ) {
				log("\n [runUpdate] ERROR: runUpdate caught exception in roll back: " + ex);
				ex.printStackTrace();
			}
			// some problem hit
			return RESULT_FAILED;
		}
		finally {
			try {
				if (rs != null)
					rs.close();
				
				if (stmt != null)
					stmt.close();

				if (conn != null)
					conn.close();
			}
			catch (Exception e) {
				log("\n [runUpdate] ERROR: runUpdate caught exception in finally section: " + e);
			}
		}
    }

    /**
     * Executes the alter table SQL statements for the additional columns.
     *
     * @return RESULT_SUCCEED if the update was successful, otherwise RESULT_FAILED.
     */
    private int runAdditionalUpdate(){
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        boolean updateSucceeded = true;
        try {
            // Same flow as runUpdate with the additional-column sets; its log tags also read
            // runUpdate, so the two are told apart in the log only by the statements printed.
            if (c == null || c.isClosed())
                c = getConnection();

            log("\n [DataBase Name]: " + dbName);

            conn = c;
            stmt = conn.createStatement();

            String[] inserts = null;

            if (dbName.toUpperCase().contains("POSTGRESQL"))
            {
                inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_ADDITIONAL_POSTGRES;
            }
            else if (dbName.toUpperCase().contains("ORACLE"))
            {
                // Oracle takes one combined statement, so result has one entry and a failure is
                // logged against the whole ADD(...) text.
                inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_ADDITIONAL_ORACLE;
            }
            else {
                inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_ADDITIONAL_SQL;
            }

            for (String newCol : inserts) {
                stmt.addBatch(newCol);
            }

            int[] result = stmt.executeBatch();

            // Index i maps back to inserts[i] because the batch was built in array order.
            for (int i = 0; i < result.length; i++) {
                if(result[i] == Statement.EXECUTE_FAILED ){
                    // the command failed
                    updateSucceeded = false;
                    log("\n [FAILED]: " + inserts[i]);
                }
                else {
                    log("\n [SUCCESSFUL]: " + inserts[i]);
                }
            } //end for
            if (updateSucceeded){
                // no failures
                return RESULT_SUCCEED;
            }
            else{
                // update failed
                return RESULT_FAILED;
            }
        }
        catch ( Exception e ) {
            log("\n [runUpdate] ERROR: runUpdate caught exception: " + e);
            e.printStackTrace();
            try{
                conn.setAutoCommit(false);
                conn.rollback();
                conn.setAutoCommit(true);
            }
            catch ( Exception ex ) {
                log("\n [runUpdate] ERROR: runUpdate caught exception in roll back: " + ex);
                ex.printStackTrace();
            }
            // some problem hit
            return RESULT_FAILED;
        }
        finally {
            try {
                if (rs != null)
                    rs.close();

                if (stmt != null)
                    stmt.close();

                if (conn != null)
                    conn.close();
            }
            catch (Exception e) {
                log("\n [runUpdate] ERROR: runUpdate caught exception in finally section: " + e);
            }
        }
    }

    /**
     * Executes the alter table SQL statements that widen the property columns.
     *
     * @return RESULT_SUCCEED if the update was successful, otherwise RESULT_FAILED.
     */
    private int widenColumns(){
    	
    	log("Widening columns");
    	
    	Statement stmt = null;
    	Connection conn = null;
    	boolean updateSucceeded = true; 
		try {
			// main calls this after runAdditionalUpdate or previewOrRunNowModifyColumns may
			// already have closed the shared connection, hence the check.
			if (c == null || c.isClosed()) 
				c = getConnection(); 

			log("\n [DataBase Name]: " + dbName);
			
			conn = c;
			stmt = conn.createStatement();
			
			String[] inserts = null;
			
			// PostgreSQL needs ALTER COLUMN ... TYPE and Oracle needs MODIFY, which is why each
			// product has its own widen set.
			if (dbName.toUpperCase().contains("POSTGRESQL"))
			{
				inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_WIDEN_COLUMNS_POSTGRES;
			}
			else if (dbName.toUpperCase().contains("ORACLE"))
			{
				inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_WIDEN_COLUMNS_ORACLE;
			}
			else {
				inserts = ALTER_TABLE_LIFE_CYCLE_MANAGER_WIDEN_COLUMNS_SQL;
			}
			
			for (String newCol : inserts) {
					stmt.addBatch(newCol); 
			}
			
			int[] result = stmt.executeBatch();
			
			for (int i = 0; i < result.length; i++) {
				if(result[i] == Statement.EXECUTE_FAILED ){
					// the command failed
					updateSucceeded = false;
					log("\n [FAILED]: " + inserts[i]);
				}
				else {
					log("\n [SUCCESSFUL]: " + inserts[i]);
				}
			} //end for
			if (updateSucceeded){
				// no failures
				return RESULT_SUCCEED;
			}
			else{
				// update failed 
				return RESULT_FAILED;
			}
		} 
		catch ( Exception e ) {
			log("\n [widenColumns] ERROR: Exception caught: " + e);
			e.printStackTrace();
			try{
				// conn is still null when getConnection throws, so the rollback is skipped in that
				// case.
				if (conn != null) {
					conn.setAutoCommit(false);
					conn.rollback();
					conn.setAutoCommit(true);
				}
			}
			catch ( Exception ex ) {
				log("\n [widenColumns] ERROR: Exception caught while trying to rollback: " + ex);
				ex.printStackTrace();
			}
			// some problem hit
			return RESULT_FAILED;
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();

				if (conn != null)
					conn.close();
			}
			catch (Exception e) {
				log("\n [widenColumns] ERROR: Exception caught in the finally block: " + e);
			}
		}
	}
    
    /**
     * Changes policy_title of the Run Now and Preview result tables to nvarchar(256).
     * Only applied when the database is neither PostgreSQL nor Oracle.
     * @return RESULT_SUCCEED if the update was successful, otherwise RESULT_FAILED.
     */
    private int previewOrRunNowModifyColumns(){
    	log("previewOrRunNow Modify columns");
    	
    	Statement stmt = null;
    	Connection conn = null;
    	boolean updateSucceeded = true;
    	
		try {
			if (c == null || c.isClosed()) 
				c = getConnection(); 

			log("\n [DataBase Name]: " + dbName);
			
			conn = c;
			stmt = conn.createStatement();
			
			// The dialect check repeats main's guard; on PostgreSQL or Oracle nothing is executed
			// and the method reports success because updateSucceeded stays true.
			String[] inserts = ALTER_TABLE_PREVIEW_OR_RUN_NOW_MODIFY_COLUMNS_SQL;
			
			if( !dbName.toUpperCase().contains("POSTGRESQL") && !dbName.toUpperCase().contains("ORACLE") ) {
			for (String newCol : inserts) {
					stmt.addBatch(newCol); 
			}
			
			int[] result = stmt.executeBatch();
			
			for (int i = 0; i < result.length; i++) {
				if(result[i] == Statement.EXECUTE_FAILED ){
					// the command failed
					updateSucceeded = false;
					log("\n [FAILED]: " + inserts[i]);
				}
				else {
					log("\n [SUCCESSFUL]: " + inserts[i]);
				}
			} }//end for
			
			if (updateSucceeded){
				// no failures
				return RESULT_SUCCEED;
			}
			else{
				// update failed 
				return RESULT_FAILED;
			}
		} 
		catch ( Exception e ) {
			log("\n [previewOrRunNow Modify Columns] ERROR: Exception caught: " + e);
			e.printStackTrace();
			try{
				if (conn != null) {
					conn.setAutoCommit(false);
					conn.rollback();
					conn.setAutoCommit(true);
				}
			}
			catch ( Exception ex ) {
				log("\n [previewOrRunNow Modify Columns] ERROR: Exception caught while trying to rollback: " + ex);
				ex.printStackTrace();
			}
			// some problem hit
			return RESULT_FAILED;
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();

				if (conn != null)
					conn.close();
			}
			catch (Exception e) {
				log("\n [previewOrRunNow Modify Columns] ERROR: Exception caught in the finally block: " + e);
			}
		}
    }
    
    /**
     * Checks the type of given table column
     * @param tableName The name of the table where the check is to be done
     * @param colName the name of the column whose type is to be checked
     * @param typeName the name of the data type against which the column name is matched
     * @return true if the column is of the given type
     */
    private boolean isTypeColumnExist(String tableName, String colName, String typeName) {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	boolean isColExist = false;
    	try {
	    	if (c == null || c.isClosed()) 
	    		c = getConnection(); 
	    	
	    	String pst;
			// main calls this only on products other than PostgreSQL and Oracle, so from there the
			// information_schema form is the one used.
			if(dbName.toUpperCase().contains("ORACLE"))
				pst = CHECK_COLUMN_TYPE_ORACLE;
			else
			pst = CHECK_COLUMN_TYPE;
				
			stmt = c.prepareStatement(pst);
			stmt.setString(1, tableName);
			stmt.setString(2, colName);
		    rs = stmt.executeQuery();		 
		    // Only the first row is checked and case is ignored, so NVARCHAR matches nvarchar; the
		    // length sits in column 2 and is not compared, so an nvarchar column of any width
		    // counts.
		    if (rs.next()) {
		    	  String str = rs.getString(1);
		    	  log("DataType of column " + colName + " is " + str);
			  if(str.equalsIgnoreCase(typeName)){
				  isColExist = true;
			  }
		    }
		    else {
		    	log("Could not retrieve data to check if the column " + colName 
		    			+ " is of Type " + typeName);
		    	isColExist = false;
		    }
		    return isColExist;

    	}
		catch ( Exception e ) {
			// A failed query returns false, which main treats as needing the ALTER.
			log("[isTypeColumnExist] Exception in isTypeColumnExist() for column name : " + colName + e);
			return isColExist;
		}
		finally {
			try {
				if (rs != null)
					rs.close();

				if (stmt != null)
					stmt.close();

			}
			catch (Exception e) {
				log("\n [isTypeColumnExist] ERROR: caught exception in the finally section: " + e);
				e.printStackTrace();
	    }
	}
    }

    /**
     * Pings the monitor service over RMI; any exception from connecting or pinging is taken to
     * mean the server is down.
     */
    private static boolean docushareRunning ()
    {
        boolean isDocushareRunning = false;

        // Installed before the connect call and only when no manager is set, so an existing
        // manager is kept.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager( new RMISecurityManager() );
        }

    	MonitorServiceControl msc = null;
        // A successful ping of the monitor service means DocuShare is running.

        try {
            msc = (MonitorServiceControl) DSConnect.connect("monitor", 0);
            // Only whether the call throws matters; its result is not read.
            msc.pingMonitor("123");
            isDocushareRunning = true;
        }
        catch (Exception e) {
        }
            
        return isDocushareRunning;
    }

    /**
     * Merge mailing list handles to user_handles or group_handles
     * @return RESULT_SUCCEED if the merge was successful, otherwise RESULT_FAILED.
     */
    private int doRecipient(){

        ResultSet rs = null;
        Connection conn = null;
    	PreparedStatement userStmt = null;
    	PreparedStatement groupStmt = null;
        PreparedStatement ps = null;
        boolean execResult = true;
        
		try {
			if (c == null || c.isClosed()) 
			{
				c = getConnection(); 
			}
			
			conn = c;
			// Both update statements are prepared up front and batched separately, so each row is
			// routed to one of them and each runs as one batch after the scan.
			userStmt = conn.prepareStatement(UPDATE_USER_HANDLE);
			groupStmt = conn.prepareStatement(UPDATE_GROUP_HANDLE);
			
			// PostgreSQL and the default share the form with a semicolon; only Oracle drops it.
			String selectHandle = SELECT_USER_GROUP_HANDLE;
			
			if (dbName.toUpperCase().contains("POSTGRESQL"))
			{
				selectHandle = SELECT_USER_GROUP_HANDLE;
			}
			else if (dbName.toUpperCase().contains("ORACLE"))
			{
				selectHandle = SELECT_USER_GROUP_HANDLE_ORACLE;
			}
			
	        ps = conn.prepareStatement(selectHandle);
	        
	        rs = ps.executeQuery();
	        
	        //Genereate update command
	        log("\n [doRecipient] Start to merge mailing handle. ");
	        // Rows whose handle is null or the literal text "NULL" are skipped and add nothing to
	        // either batch.
	        while (rs.next()) 
	        {
	        	String policyTitle = rs.getString("policy_title");
	        	String userGrpHandle = rs.getString("user_group_handle");
	        	log("\n [doRecipient]  policyTitle:" + policyTitle + " userGrpHandle:" + userGrpHandle);
	        	if(userGrpHandle != null && !userGrpHandle.equalsIgnoreCase("NULL"))
	        	{
		        	String updateS = null;
		        	PreparedStatement updateStmt = null;
		            // The prefix test is case-sensitive: "User-12" goes to user_handles, while
		            // "user-12", "Group-3" or any other non-null value goes to group_handles.
		            if (userGrpHandle.startsWith("User"))
		            {
		            	updateS = UPDATE_USER_HANDLE;
		            	updateStmt = userStmt;
		            }
		            else
		            {
		            	updateS = UPDATE_GROUP_HANDLE;
		            	updateStmt = groupStmt;
		            }
		            log("\n [doRecipient] updateS: " + updateS + " [" + userGrpHandle + ", " + policyTitle + "]");
		            // The whole combined value is copied unchanged, and user_group_handle itself
		            // is left as it was.
		            updateStmt.setString(1, userGrpHandle);
		            updateStmt.setString(2, policyTitle);
		            updateStmt.addBatch(); 
	        	}
	        }
	        
        //Execute update
        	int[] userResult = userStmt.executeBatch();
        	int[] groupResult = groupStmt.executeBatch();
			
			// A failure in either batch makes the merge report failure, but both batches have
			// already executed by then.
			for (int k : userResult) {
				if(k == Statement.EXECUTE_FAILED ){
					// the command failed
					execResult = false;
				}
			} 
			for (int k : groupResult) {
				if(k == Statement.EXECUTE_FAILED ){
					// the command failed
					execResult = false;
				}
			} 
			if (execResult){
				// no failures
				return RESULT_SUCCEED;
			}
			else{
				// update failed 
				return RESULT_FAILED;
			}
		} 
		catch ( Exception e ) {
			log("\n [doRecipient] ERROR: doRecipient caught exception: " + e);
			try{
				conn.setAutoCommit(false);
				conn.rollback();
				conn.setAutoCommit(true);
			}
			catch ( Exception ex ) {
				log("\n [doRecipient] ERROR: doRecipient caught exception in roll back: " + ex);
			}
			// some problem hit
			return RESULT_FAILED;
		}
		finally {
			// The connection is left open, unlike in the schema steps, so doNextRuntime can reuse
			// it in the full upgrade path.
			try {
				if (rs != null)
					rs.close();
				
				if (userStmt != null)
					userStmt.close();

				if (groupStmt != null)
					groupStmt.close();

				if (ps != null)
					ps.close();
			}
			catch (Exception e) {
				log("\n [doRecipient] ERROR: doRecipient caught exception in finally section: " + e);
			}
		}
    }
    
    /**
     * To establish the connection to the database
     */
    private Connection getConnection () throws Exception {
    	// Up to five replacement attempts, 500 ms apart, while isValid fails; isValid(0) waits
    	// with no timeout, and after five retries (about 2.5 s of sleeping) the loop stops and
    	// getMetaData is called on whatever c holds.
    	int count = 5;
		try {
	    	  c = setupDatabase.getJDBCConnection();
	    	  while(!c.isValid(0) && count>0)
			  {
				  Thread.sleep(500);
				  count--;
				  // doInitConnection assigns c directly, which is why the loop re-tests c rather
				  // than a local.
				  doInitConnection();
			  }
	    	  
	    	  dbName = c.getMetaData().getDatabaseProductName();
	    	  
		} catch (InterruptedException e) {
			// Only an interrupted sleep is handled here; any other exception propagates to the
			// step that asked for a connection.
			log("[getConnection] ERROR: InterruptedException: " + e.getMessage());
			e.printStackTrace();
		}
		return c;
    }
    
    /**
     * Replaces the shared connection with a new one from DatabaseJDBC; any failure is rethrown,
     * ends getConnection and lands in the caller's catch.
     */
    private void doInitConnection() throws Exception{

		try {
			DatabaseJDBC databasejdbc = new DatabaseJDBC(true);
			databasejdbc.startDrivers();
			c = databasejdbc.getRealConnection();
		}
		catch (Exception e) {
			log("[doInitConnection] ERROR: createDBConnection from Database get exception: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
    }
    
    /**
     * Checks if a column exists in dsLifecycleManager
     * @param colName the name of the column
     * @return true if the column exists
     */
    public boolean isColumnExist(String colName) {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	boolean isColExist = false;
    	try {
	    	if (c == null || c.isClosed()) 
	    		c = getConnection(); 
	    	
			String pst;
			// The table name is fixed inside each query, so this probe only looks at
			// dsLifecycleManager.
			if(dbName.toUpperCase().contains("POSTGRESQL"))
				pst = CHECK_IF_COLUMN_EXISTS_POSTGRES;
			else if(dbName.toUpperCase().contains("ORACLE"))
				pst = CHECK_IF_COLUMN_EXISTS_ORACLE;
			else
			pst = CHECK_IF_COLUMN_EXISTS;
				
			stmt = c.prepareStatement(pst);
			stmt.setString(1, colName);
		    rs = stmt.executeQuery();		 
		    // Needs both a row and a case-insensitive name match; for example Oracle's stored
		    // NEXT_RUN_DATE still matches "next_run_date", and no row means missing.
		    if (rs.next() && rs.getString(1).equalsIgnoreCase(colName)) {
		    	  log("Returning true: " + colName + " exists");
				  isColExist = true;
		    }
		    else {
		    	log("Returning false: " + " " + colName + " exists");
		    	isColExist = false;
		    }
		    return isColExist;

    	}
		catch ( Exception e ) {
			// Any failure, including a failed connection, reports the column as missing, which
			// makes main try to add it.
			log("[isColumnExist] Exception in isColumnExist() for column name : " + colName + e);
			return isColExist;
		}
		finally {
			try {
				if (rs != null)
					rs.close();

				if (stmt != null)
					stmt.close();

			}
			catch (Exception e) {
				log("\n [isColumnExist] ERROR: caught exception in finally section: " + e);
				e.printStackTrace();
	    }
	}
    }
    /**
     * Checks if a dsLifecycleManager column is at least the given width
     * @param colName the name of the column
     * @param length the required width
     * @return true if the column is wide enough
     */
    private boolean isWideEnough( String colName, int length ) {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	boolean isWideEnough = false;
    	try {
	    	if (c == null || c.isClosed()) 
	    		c = getConnection(); 
	    	
			String pst;
			// Only Oracle has its own width query; PostgreSQL and the default share the
			// information_schema form.
			if(dbName.toUpperCase().contains("ORACLE"))
				pst = CHECK_COLUMN_WIDTH_ORACLE;
			else
			pst = CHECK_COLUMN_WIDTH;
				
				
			stmt = c.prepareStatement(pst);
			stmt.setString(1, colName);
		    rs = stmt.executeQuery();		 
		    if (rs.next()) {
		    	  // getInt returns 0 for a SQL NULL length, which counts as too narrow; with the
		    	  // threshold 32, varchar(20) reads 20 and fails while varchar(32) passes.
		    	  int i = rs.getInt(2);
		    	  log("Width of column " + colName + " is " + i );
				  if(i >= length)
					  isWideEnough = true;
		    }
		    else {
		    	log("Could not retrieve data to check if the column " + colName 
		    			+ " needs to be widened. Going to try to widen anyway.");
		    	isWideEnough = false;
		    }
		    return isWideEnough;

    	}
		catch ( Exception e ) {
			log("[isWideEnough] Exception in isWideEnough() for column name : " + colName + e);
			return isWideEnough;
		}
		finally {
			try {
				if (rs != null)
					rs.close();

				if (stmt != null)
					stmt.close();

			}
			catch (Exception e) {
				log("\n [isWideEnough] ERROR: caught exception in the finally section: " + e);
				e.printStackTrace();
	    }
	}
    }

	/**
	 * Checks if a table exists in the database
	 * @param tableName the name of the table
	 * @return true if the table exists
	 */
	public boolean isTableExist( String tableName ) {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	boolean isTableExist = false;
    	try {
	    	// Logs dbName after connecting so every run records which dialect branch the later
	    	// steps take.
	    	if (c == null || c.isClosed()) 
	    		c = getConnection(); 
			log("\n [DataBase Name]: " + dbName);

			String pst;
			if(dbName.toUpperCase().contains("POSTGRESQL"))
				pst = CHECK_IF_TABLE_EXISTS_POSTGRES;
			else if(dbName.toUpperCase().contains("ORACLE"))
				pst = CHECK_IF_TABLE_EXISTS_ORACLE;
			else
			pst = CHECK_IF_TABLE_EXISTS_SQL;
				
			
			stmt = c.prepareStatement(pst);
			stmt.setString(1, tableName);
			log("Statement query: "+stmt.toString());
		    rs = stmt.executeQuery();		 
		    // The returned name must equal the requested one ignoring case, so PostgreSQL's
		    // lower-case and Oracle's upper-case storage still match.
		    if (rs.next() && rs.getString(1).equalsIgnoreCase(tableName)) {
		    	log("rs.getString(1) ="+rs.getString(1));    
		    	log("Returning true from table: " + tableName + " exists");
				isTableExist = true;
		    }
		    else {
		    	log("rs.getString(1) ="+rs.getString(1));    
		    	log("Returning false from table: " + " " + tableName + " exists");
		    	isTableExist = false;
		    }
		    return isTableExist;

    	}
		catch ( Exception e ) {
			// A failure to connect lands here too and reads as a missing table.
			log("Exception in isTableExist() for table name : " + tableName + e);
			return isTableExist;
		}
		finally {
			try {
				if (rs != null)
					rs.close();

				if (stmt != null)
					stmt.close();

			}
			catch (Exception e) {
				log("\n [isTableExist] ERROR: caught exception in finally section: " + e);
	    }
	}
    }

	/**
	 * Calculates the next run date time (to the proper
	 * minute, which is either 0 or 30) as determined by the cron job time in the properties file
	 *
	 * @see DateUtils
	 */
	private void getNextRuntime() {

		// A missing key or unreadable file gives null and parseInt throws; these lines are outside
		// the try below, so the exception reaches doNextRuntime's catch.
		int hour = Integer.parseInt(getParameter("timeForCronJobThreadInHours"));
		int min = Integer.parseInt(getParameter("timeForCronJobThreadInMin"));
		log("\n [getNextRuntime] Time in properties file " + hour + ": " + min);

		// Rounds the minute up to the next half hour: 10:15 becomes 10:30, 10:45 becomes 11:00,
		// and 23:45 wraps to 0:00 through the modulo; exactly 0 or 30 is kept.
		if (min != 0 && min != 30) {
			if (min <= 30) {
				min = 30;
			} else {
				min = 0;
				hour++;
				hour = (hour)%24;
			}
		}

		// Built without zero padding, e.g. "9:0", which the HH:mm parser below still accepts.
		String runTime = hour + ":" + min;
		
		try{
			SimpleDateFormat localFormat = new SimpleDateFormat("HH:mm");
			Date propertiesTime = null;
			Date localTime = null;
			
			// Formatting and re-parsing the current time puts both values on the same epoch date,
			// so they compare by time of day only.
			String localCurrentTime = localFormat.format(new Date());
			log("\n [getNextRuntime] currentTimeString " + localCurrentTime);
			localTime = localFormat.parse(localCurrentTime); 

			propertiesTime = localFormat.parse(runTime);

			Date currentDate = DateUtils.getCurrentDate();

			// condition is used to deal with the case when the current
			// time and the next run date are on either side of midnight
			Date nextDailyRunDate;
			// If the run time is still ahead today the daily run is today, otherwise tomorrow,
			// equal times included; with run time 14:30, now 14:10 gives today 14:30 and now 14:40
			// gives tomorrow 14:30.
			if (propertiesTime.after(localTime)) {
				nextDailyRunDate = currentDate;
			} else {
				nextDailyRunDate = DateUtils.getTomorrowsDate(currentDate);
			}
			
			// Weekly and monthly dates count from today whether or not today's run time has
			// passed.
			Date dateAfterAWeek = DateUtils.getDateAfterAWeek(currentDate);
			Date dateAfterAMonth = DateUtils.getDateAfterAMonth(currentDate);

			// combineDateTime puts the parsed hour and minute onto each of the three dates.
			dailyDateTS = new Timestamp(combineDateTime(nextDailyRunDate, propertiesTime).getTime());
			dateAfterAWeekTS = new Timestamp(combineDateTime(dateAfterAWeek, propertiesTime).getTime());
			dateAfterAMonthTS = new Timestamp(combineDateTime(dateAfterAMonth, propertiesTime).getTime());
		}
		catch(Exception e)
		{
			log("\n [getNextRuntime] met exception: " + e);
		}
		
	}

	/**
	 * Returns a new Date object with date and time equivalent to the
	 * date and time values of the input parameters.
	 */
	private static Date combineDateTime (Date dateValue, Date timeValue) {

	    Calendar calDate = Calendar.getInstance();
	    calDate.setTime(dateValue);

	    Calendar calTime = Calendar.getInstance();
	    calTime.setTime(timeValue);

	    // Seconds and milliseconds also come from timeValue; a value parsed from HH:mm has 0 for
	    // both, so the result lands exactly on the minute.
	    calDate.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
	    calDate.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
	    calDate.set(Calendar.SECOND, calTime.get(Calendar.SECOND));
	    calDate.set(Calendar.MILLISECOND, calTime.get(Calendar.MILLISECOND));

	    return calDate.getTime();
	}

	/**
	 * Loads the whole properties file on every call, so getNextRuntime reads it twice; returns
	 * null when the file cannot be found or read, or the key is absent.
	 */
	public String getParameter(String key) {
		
		InputStream fis = null;
		Properties props = null;
		try {
			String configPath = DSUtil.getConfigLocation("com.xerox.docushare.lifecyclemanager.config", "LifecycleManager.properties");
			fis = new FileInputStream(configPath);
			props = new Properties();
			props.load(fis);
			fis.close();
		} catch (Exception e) {
			log("Can't read the properties file: LifecycleManager.properties. ");
			return null;
		}
		
		try {
			return props.getProperty(key);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Sets next_run_date for each policy with a usable periodicity from the timestamps
	 * getNextRuntime computes, and may rewrite periodicity to daily for event policies; all rows
	 * are read by one query and written in one batch keyed by policy_title.
	 */
	private int doNextRuntime(){

        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement ps = null;
        PreparedStatement selectStmt = null;
        boolean execResult = true;
        
		try {
			if (c == null || c.isClosed()) 
			{
				c = getConnection(); 
			}
			
			conn = c;
			
			String selectNextRunTime = null;
			
			if (dbName.toUpperCase().contains("POSTGRESQL"))
			{
				// PostgreSQL and the default share the query with a semicolon; only Oracle
				// differs.
				selectNextRunTime = SELECT_PERIOD;
			}
			else if (dbName.toUpperCase().contains("ORACLE"))
			{
				selectNextRunTime = SELECT_PERIOD_ORACLE;
			}
			else
			{
				selectNextRunTime = SELECT_PERIOD;
			}
			
	        selectStmt = conn.prepareStatement(selectNextRunTime);
	        
	        rs = selectStmt.executeQuery();
	        
	        //Get next runtime
	        log("\n [doNextRuntime] Start update next runtime. ");
	        log("\n [doNextRuntime] First, get next runtime. ");
	        
			// Called once, before any parameter is bound, since every row uses the timestamps it
			// computes.
			getNextRuntime();
			
			//Genereate update command
	        ps = conn.prepareStatement("UPDATE dsLifecycleManager SET next_run_date = ? , periodicity = ? WHERE policy_title = ?");			
	        while (rs.next()) 
	        {
	        	String policyTitle = rs.getString("policy_title");
	        	
	        	String periodicity = rs.getString("periodicity");
	        	log("\n policyTitle:" + policyTitle + " periodicity:" + periodicity);
	        	
	        	// Rows whose periodicity is null or the literal text "NULL" get no update and are
	        	// only logged.
	        	if (periodicity != null && !periodicity.equalsIgnoreCase("NULL")) {

                    // An event policy with any periodicity other than daily is switched to daily
                    // in both the stored value and the timestamp chosen below; for example event
                    // with weekly becomes daily with next_run_date set to dailyDateTS.
                    if( LIFECYCLEMANAGER_EVENT.equalsIgnoreCase( rs.getString(EVENT_ALERT_BOTH) ) && !DAILY.equalsIgnoreCase(periodicity) ) {
                        log("Setting periodicity to daily for the Send Content Rule event.");
                        periodicity = DAILY;
                        ps.setString(2, DAILY);
                    } else ps.setString(2, periodicity);

                    // Case is ignored, so "Weekly" or "WEEKLY" take the weekly timestamp.
                    if (periodicity.equalsIgnoreCase("daily") ) {
                        ps.setTimestamp(1,dailyDateTS);
                    }
                    else if(periodicity.equalsIgnoreCase("weekly")) {
                        ps.setTimestamp(1,dateAfterAWeekTS);
                    }
                    else if(periodicity.equalsIgnoreCase("monthly")) {
                        ps.setTimestamp(1,dateAfterAMonthTS);
                    }

                    // policy_title is the key, so every row sharing a title gets the values bound
                    // for the last such row in the batch.
                    ps.setString(3, policyTitle);
                    ps.addBatch();
                }
                else
	        	{
                    log("Warning : periodicity for policy " + policyTitle + " is " + periodicity + ". Not setting the Next Run Date.");

	        	}
	        }
	        
        //Execute update
        	int[] result = ps.executeBatch();
        	// Logs the raw counts; a count of 0 means no row matched the title, which still counts
        	// as success here.
        	log("[doNextRuntime] executeBatch() results : " + Arrays.toString(result));
			for (int i : result) {

				if(i == Statement.EXECUTE_FAILED ){
					// the command failed
					execResult = false;
				}
			} 
			if (execResult){
				// no failures
				return RESULT_SUCCEED;
			}
			else{
				// update failed 
				return RESULT_FAILED;
			}
		} 
		catch ( Exception e ) {
			log("\n ERROR: [doNextRuntime] caught exception: " + e);
			try{
				conn.setAutoCommit(false);
				conn.rollback();
				conn.setAutoCommit(true);
			}
			catch ( Exception ex ) {
				log("\n ERROR: [doNextRuntime] caught exception in roll back: " + ex);
			}
			// some problem hit
			return RESULT_FAILED;
		}
		finally {
			try {
				if (rs != null)
					rs.close();
				
				// The connection is not closed here; in every path from main the process exits
				// after this step.
				if (selectStmt != null)
					selectStmt.close();

				if (ps != null)
					ps.close();
			}
			catch (Exception e) {
				log("\n ERROR: [doNextRuntime] caught exception in finally section: " + e);
			}
		}
    }
}

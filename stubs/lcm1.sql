-- The lifecycle manager's tables as they stand before 2.0, with a few policies: the tables that
-- LCM2DatabaseUpgrade reads, in a stand-in for the host server's database. Loading it again
-- starts them afresh.
DROP TABLE IF EXISTS dsLifecycleManager, dsLCM_Run_Now_Results, dsLCM_Preview_Results;

CREATE TABLE dsLifecycleManager (
    policy_title varchar(256) NOT NULL,
    description varchar(500),
    periodicity varchar(20),
    event_alert_both varchar(64),
    user_group_handle varchar(2048),
    additional_criteria varchar(500),
    notification_property_name varchar(20),
    event_property_name varchar(20)
);

CREATE TABLE dsLCM_Run_Now_Results (policy_title varchar(256));
CREATE TABLE dsLCM_Preview_Results (policy_title varchar(256));

INSERT INTO dsLifecycleManager (policy_title, description, periodicity, event_alert_both, user_group_handle) VALUES
    ('Daily user report', 'to one user', 'daily', 'alert', 'User-12'),
    ('Weekly group cleanup', 'to a group', 'weekly', 'alert', 'Group-7'),
    ('Monthly archive', 'no recipient', 'monthly', 'both', 'NULL'),
    ('Unscheduled', 'no periodicity', NULL, 'alert', NULL),
    ('Content event', 'sent on the event', 'weekly', 'lifeCycleManager.event', 'User-3');

-- EMMA 3.7.1 schema for PostgreSQL: DB type 5 (ib.emma.db.postgresql handlers, pgjdbc).
-- The same tables and status rules as sql/mariadb.sql; the routines named by db.cf spname.* (defaults sp_em_*) are
-- functions: pgjdbc runs '{ call f(?) }' as 'select * from f(?)', so the update-style ones return void and the six
-- selects ('{ ? = call f(?) }') return a refcursor, read inside the caller's transaction.
-- Every parameter the handlers bind with setString is varchar (mt_pr too), setInt integer, setTimestamp timestamp.
-- Load as the EMMA user, e.g.  psql -h 127.0.0.1 -U emma -d emma -q -v ON_ERROR_STOP=1 -f sql/postgresql.sql
-- Loading it again is harmless: tables are created only when missing, functions are replaced.
--
-- msg_status of MT rows: '1' waiting, '2' queued (waiting for the report), '3' final, '9' hold (not collected).
-- A collect call claims the waiting rows for its emma_id; waiting rows older than their ttl (or db.ttl)
-- minutes are finished with '2000' (time-out), with their waiting broadcast clients. Finished rows move to monthly log tables
-- em_smt_log_YYYYMM / em_smt_client_log_YYYYMM / em_mmt_log_YYYYMM / em_mmt_client_log_YYYYMM (month of reg_date),
-- created when missing. A broadcast master moves once all its client rows are final.

SET client_min_messages = warning;

-- ------------------------------------------------------------------------------------------------
-- helpers
-- ------------------------------------------------------------------------------------------------
-- message key (varchar) -> mt_pr; NULL when it is not a number (no row matches, as in MariaDB)
CREATE OR REPLACE FUNCTION sp_em_pr(p_key varchar) RETURNS bigint LANGUAGE sql IMMUTABLE AS $$
	SELECT CASE WHEN p_key ~ '^[0-9]{1,18}$' THEN p_key::bigint END
$$;

CREATE OR REPLACE FUNCTION sp_em_log_table(p_src varchar, p_log varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	IF to_regclass(p_log) IS NULL THEN
		EXECUTE format('CREATE TABLE IF NOT EXISTS %I (LIKE %I INCLUDING INDEXES)', p_log, p_src);
	END IF;
END $$;

-- CREATE INDEX IF NOT EXISTS alone would lock the table against writers on every (re)connect
CREATE OR REPLACE FUNCTION sp_em_index(p_index varchar, p_tab varchar, p_cols varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	IF to_regclass(p_index) IS NULL THEN
		EXECUTE format('CREATE INDEX IF NOT EXISTS %I ON %I (%s)', p_index, p_tab, p_cols);
	END IF;
END $$;

-- moves the rows of p_tab (alias t) matching p_where into the log table of their reg_date month;
-- marks the session (emma.log_moved) so that sp_em_*_tran_rslt_delete on it leaves the rest to the next move
CREATE OR REPLACE FUNCTION sp_em_log_move(p_tab varchar, p_where text) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_month timestamp;
	v_log varchar;
BEGIN
	PERFORM set_config('emma.log_moved', '1', false);
	FOR v_month IN EXECUTE format('SELECT DISTINCT date_trunc(''month'', t.reg_date) FROM %I t WHERE %s', p_tab, p_where) LOOP
		v_log := replace(p_tab, '_tran', '') || '_log_' || to_char(v_month, 'YYYYMM');
		PERFORM sp_em_log_table(p_tab, v_log);
		EXECUTE format('WITH m AS (DELETE FROM %I t WHERE t.reg_date >= %L AND t.reg_date < %L AND %s RETURNING t.*) '
			'INSERT INTO %I SELECT * FROM m', p_tab, v_month, v_month + interval '1 month', p_where, v_log);
	END LOOP;
END $$;

-- p_mt: em_smt / em_mmt. Final rows of this EMMA and finished broadcast masters; p_extra narrows it.
CREATE OR REPLACE FUNCTION sp_em_tran_log_move(p_mt varchar, p_emma_id varchar, p_extra text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_log_move(p_mt || '_tran', format('t.emma_id = %L AND (t.msg_status = ''3'' OR (t.broadcast_yn <> ''N'' '
		'AND t.msg_status = ''2'' AND NOT EXISTS (SELECT 1 FROM %I c WHERE c.mt_pr = t.mt_pr AND c.msg_status <> ''3'')))', p_emma_id, p_mt || '_client') || p_extra);
END $$;

CREATE OR REPLACE FUNCTION sp_em_client_log_move(p_mt varchar, p_emma_id varchar, p_extra text) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_log_move(p_mt || '_client', format('t.msg_status = ''3'' AND NOT EXISTS (SELECT 1 FROM %I m '
		'WHERE m.mt_pr = t.mt_pr AND m.emma_id <> %L)', p_mt || '_tran', p_emma_id) || p_extra);
END $$;

-- daily: rows of this EMMA still waiting for a report a day after their ttl are finished with '2000'
CREATE OR REPLACE FUNCTION sp_em_past_finish(p_mt varchar, p_client integer, p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_old text := format('m.emma_id = %L AND m.date_client_req < localtimestamp '
		'- make_interval(mins => CASE WHEN m.ttl > 0 THEN m.ttl ELSE 1440 END + 1440)', p_emma_id);
BEGIN
	IF p_client = 1 THEN
		EXECUTE format('UPDATE %I t SET msg_status = ''3'', mt_report_code_ib = ''2000'', date_mt_report = localtimestamp '
			'FROM %I m WHERE m.mt_pr = t.mt_pr AND t.msg_status = ''2'' AND %s', p_mt || '_client', p_mt || '_tran', v_old);
	ELSE
		EXECUTE format('UPDATE %I m SET msg_status = ''3'', mt_report_code_ib = ''2000'', date_mt_report = localtimestamp '
			'WHERE m.msg_status = ''2'' AND m.broadcast_yn = ''N'' AND %s', p_mt || '_tran', v_old);
	END IF;
END $$;

-- runs 'UPDATE <p_log>YYYYMM <p_tail>' on this and last month's log table (delivery reports of moved rows)
CREATE OR REPLACE FUNCTION sp_em_log_update(p_log varchar, p_tail text) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_log varchar;
BEGIN
	FOR v_m IN 0..1 LOOP
		v_log := p_log || to_char(localtimestamp - make_interval(months => v_m), 'YYYYMM');
		IF to_regclass(v_log) IS NOT NULL THEN
			EXECUTE format('UPDATE %I %s', v_log, p_tail);
		END IF;
	END LOOP;
END $$;

-- ------------------------------------------------------------------------------------------------
-- common: privilege check, ban list
-- ------------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION sp_em_common_checkprivilege() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE em_smt_tran SET msg_status = msg_status WHERE false;
	UPDATE em_smt_client SET msg_status = msg_status WHERE false;
	UPDATE em_mmt_tran SET msg_status = msg_status WHERE false;
	UPDATE em_mmt_client SET msg_status = msg_status WHERE false;
	INSERT INTO em_smo_tran (rs_id) SELECT rs_id FROM em_smo_tran WHERE false;
	INSERT INTO em_mmo_tran (rs_id) SELECT rs_id FROM em_mmo_tran WHERE false;
END $$;

-- em_banlist.service_type = list type: '0' SMS, '1' URL, '2' MMS, '3' LMS.
-- ban_type 'R' recipient number, 'C' callback regex, 'T' text regex; send_yn 'Y' send (logged), else block (E917)
CREATE OR REPLACE FUNCTION sp_em_common_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS em_banlist (
		service_type	varchar(1)		NOT NULL,
		ban_type		varchar(1)		NOT NULL,
		content			varchar(255)	NOT NULL,
		send_yn			varchar(1)		NOT NULL DEFAULT 'N',
		reg_date		timestamp		NOT NULL DEFAULT localtimestamp,
		PRIMARY KEY (service_type, ban_type, content)
	);
END $$;

CREATE OR REPLACE FUNCTION sp_em_common_banlist(p_list_type varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR SELECT ban_type, content, send_yn FROM em_banlist WHERE service_type = p_list_type ORDER BY ban_type, content;
	RETURN c;
END $$;

-- ------------------------------------------------------------------------------------------------
-- SMS / URL MT
-- ------------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION sp_em_smt_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS em_smt_tran (
		mt_pr				bigserial		PRIMARY KEY,
		mt_refkey			varchar(20),
		mt_id				varchar(20),
		priority			varchar(2)		NOT NULL DEFAULT 'S',
		date_client_req		timestamp		NOT NULL DEFAULT localtimestamp,
		content				varchar(4000),
		callback			varchar(25),
		service_type		varchar(2)		NOT NULL DEFAULT '0',
		broadcast_yn		varchar(1)		NOT NULL DEFAULT 'N',
		msg_status			varchar(1)		NOT NULL DEFAULT '1',
		recipient_num		varchar(25),
		recipient_net		smallint,
		recipient_npsend	varchar(1),
		country_code		varchar(8),
		charset				varchar(20),
		msg_type			smallint,
		crypto_yn			varchar(1),
		ttl					smallint,
		client_sub_id		varchar(40),
		origin_cid			varchar(20),
		reg_date			timestamp		NOT NULL DEFAULT localtimestamp,
		emma_id				varchar(10),
		msg_key				varchar(40),
		mt_report_code_ib	varchar(10),
		mt_report_code_net	varchar(10),
		rs_id				varchar(20),
		carrier				integer,
		date_rslt			timestamp,
		mt_res_cnt			integer,
		date_mt_sent		timestamp,
		date_mt_report		timestamp
	);
	PERFORM sp_em_index('em_smt_tran_idx1', 'em_smt_tran', 'msg_status, priority, date_client_req');
	PERFORM sp_em_index('em_smt_tran_idx2', 'em_smt_tran', 'emma_id, msg_status');
	PERFORM sp_em_index('em_smt_tran_idx3', 'em_smt_tran', 'msg_key');
	CREATE TABLE IF NOT EXISTS em_smt_client (
		mt_pr				bigint			NOT NULL,
		mt_seq				integer			NOT NULL,
		msg_status			varchar(1)		NOT NULL DEFAULT '1',
		recipient_num		varchar(25),
		change_word1		varchar(100),
		change_word2		varchar(100),
		change_word3		varchar(100),
		change_word4		varchar(100),
		change_word5		varchar(100),
		recipient_net		smallint,
		recipient_npsend	varchar(1),
		country_code		varchar(8),
		reg_date			timestamp		NOT NULL DEFAULT localtimestamp,
		msg_key				varchar(40),
		mt_report_code_ib	varchar(10),
		mt_report_code_net	varchar(10),
		rs_id				varchar(20),
		carrier				integer,
		date_rslt			timestamp,
		mt_res_cnt			integer,
		date_mt_sent		timestamp,
		date_mt_report		timestamp,
		PRIMARY KEY (mt_pr, mt_seq)
	);
	PERFORM sp_em_index('em_smt_client_idx1', 'em_smt_client', 'msg_status');
END $$;

-- p_service_type: 'SMT' (service_type '0'), 'URL' ('1'), 'SMT|URL' (both), NULL (none)
CREATE OR REPLACE FUNCTION sp_em_smt_tran_select(p_service_type varchar, p_priority varchar, p_ttl integer,
	p_emma_id varchar, p_ban_check varchar) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	v_types varchar[] := ARRAY[CASE WHEN p_service_type IN ('SMT', 'SMT|URL') THEN '0' END,
		CASE WHEN p_service_type IN ('URL', 'SMT|URL') THEN '1' END];
	c refcursor;
BEGIN
	WITH x AS (UPDATE em_smt_tran SET msg_status = '3', mt_report_code_ib = '2000', emma_id = p_emma_id, date_mt_report = localtimestamp
	 WHERE msg_status = '1' AND priority = p_priority AND service_type = ANY (v_types)
	   AND (emma_id IS NULL OR emma_id = p_emma_id)
	   AND date_client_req < localtimestamp - make_interval(mins => CASE WHEN ttl > 0 THEN ttl ELSE p_ttl END) RETURNING mt_pr)
	UPDATE em_smt_client c SET msg_status = '3', mt_report_code_ib = '2000', date_mt_report = localtimestamp
	  FROM x WHERE c.mt_pr = x.mt_pr AND c.msg_status = '1';
	UPDATE em_smt_tran SET emma_id = p_emma_id WHERE mt_pr IN (SELECT mt_pr FROM em_smt_tran
	 WHERE msg_status = '1' AND priority = p_priority AND service_type = ANY (v_types)
	   AND emma_id IS NULL AND date_client_req <= localtimestamp
	 ORDER BY mt_pr LIMIT 500 FOR UPDATE SKIP LOCKED);
	OPEN c FOR SELECT t.mt_pr, t.mt_refkey, t.content, t.broadcast_yn, t.callback, t.recipient_num, t.recipient_net, t.recipient_npsend,
		t.country_code, t.date_client_req, t.reg_date, t.charset, t.msg_type, t.crypto_yn, t.service_type, t.ttl,
		t.client_sub_id, b.ban_type, b.send_yn, t.origin_cid
	  FROM em_smt_tran t
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = t.service_type AND b.ban_type = 'R' AND b.content = t.recipient_num
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND t.service_type = ANY (v_types)
	   AND t.emma_id = p_emma_id AND t.date_client_req <= localtimestamp
	 ORDER BY t.mt_pr LIMIT 500;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_client_select(p_mt_pr varchar, p_service_type varchar, p_ban_check varchar)
	RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR SELECT c.mt_pr, c.mt_seq, c.recipient_num, c.recipient_net, c.recipient_npsend, c.country_code,
		c.change_word1, c.change_word2, c.change_word3, c.change_word4, c.change_word5, b.ban_type, b.send_yn
	  FROM em_smt_client c
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = p_service_type AND b.ban_type = 'R' AND b.content = c.recipient_num
	 WHERE c.mt_pr = sp_em_pr(p_mt_pr) AND c.msg_status = '1'
	 ORDER BY c.mt_seq LIMIT 100;
	RETURN c;
END $$;

-- p_table_divi 'M' <p_mt>_tran / 'D' <p_mt>_client; p_flag and p_send_date are not used
CREATE OR REPLACE FUNCTION sp_em_mt_update(p_mt varchar, p_table_divi varchar, p_mt_pr varchar, p_mt_seq integer,
	p_msg_status varchar, p_report_code varchar, p_msg_key varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('UPDATE %I SET msg_status = $1, mt_report_code_ib = COALESCE(NULLIF($2, ''''), mt_report_code_ib), '
		'msg_key = $3, date_mt_sent = localtimestamp WHERE mt_pr = sp_em_pr($4)%s',
		p_mt || CASE WHEN p_table_divi = 'D' THEN '_client' ELSE '_tran' END,
		CASE WHEN p_table_divi = 'D' THEN ' AND mt_seq = $5' ELSE '' END)
	USING p_msg_status, p_report_code, p_msg_key, p_mt_pr, p_mt_seq;
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_update(p_table_divi varchar, p_flag varchar, p_mt_pr varchar, p_mt_seq integer,
	p_msg_status varchar, p_report_code varchar, p_send_date varchar, p_msg_key varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_mt_update('em_smt', p_table_divi, p_mt_pr, p_mt_seq, p_msg_status, p_report_code, p_msg_key);
END $$;

-- report of a row (p_recipient_order 0: <p_mt>_tran, else the client row with that mt_seq); p_net_code '' -> NULL
CREATE OR REPLACE FUNCTION sp_em_rslt_update(p_tab varchar, p_report_code varchar, p_net_code varchar, p_rs_id varchar,
	p_client_msg_key varchar, p_recipient_order integer, p_carrier integer, p_date_rslt timestamp, p_mt_res_cnt integer)
	RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	EXECUTE format('UPDATE %I SET msg_status = ''3'', mt_report_code_ib = $1, mt_report_code_net = NULLIF($2, ''''), rs_id = $3, '
		'carrier = $4, date_rslt = $5, mt_res_cnt = $6, date_mt_report = localtimestamp WHERE mt_pr = sp_em_pr($7)%s',
		p_tab, CASE WHEN p_tab LIKE '%client' THEN ' AND mt_seq = $8' ELSE '' END)
	USING p_report_code, p_net_code, p_rs_id, p_carrier, p_date_rslt, p_mt_res_cnt, p_client_msg_key, p_recipient_order;
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_tran_rslt_update(p_report_code varchar, p_net_code varchar, p_rs_id varchar,
	p_client_msg_key varchar, p_recipient_order integer, p_carrier integer, p_date_rslt timestamp, p_mt_res_cnt integer)
	RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_rslt_update('em_smt_tran', p_report_code, p_net_code, p_rs_id, p_client_msg_key, p_recipient_order,
		p_carrier, p_date_rslt, p_mt_res_cnt);
	-- a broadcast master refused before sending (e.g. E918) finishes its waiting recipients with its code
	UPDATE em_smt_client SET msg_status = '3', mt_report_code_ib = p_report_code, date_mt_report = localtimestamp
	 WHERE mt_pr = sp_em_pr(p_client_msg_key) AND msg_status = '1';
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_client_rslt_update(p_report_code varchar, p_net_code varchar, p_rs_id varchar,
	p_client_msg_key varchar, p_recipient_order integer, p_carrier integer, p_date_rslt timestamp, p_mt_res_cnt integer)
	RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_rslt_update('em_smt_client', p_report_code, p_net_code, p_rs_id, p_client_msg_key, p_recipient_order,
		p_carrier, p_date_rslt, p_mt_res_cnt);
END $$;

-- delivery reports: the row may already be in a log table
CREATE OR REPLACE FUNCTION sp_em_smt_tran_dlr_rslt_update(p_client_msg_key varchar, p_date_rslt timestamp,
	p_report_code varchar, p_recipient_order integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE em_smt_tran SET msg_status = '3', mt_report_code_ib = p_report_code, date_rslt = p_date_rslt, date_mt_report = localtimestamp
	 WHERE mt_pr = sp_em_pr(p_client_msg_key);
	IF NOT FOUND THEN
		PERFORM sp_em_log_update('em_smt_log_', format('SET mt_report_code_ib = %L, date_rslt = %L WHERE mt_pr = sp_em_pr(%L)',
			p_report_code, p_date_rslt, p_client_msg_key));
	END IF;
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_client_dlr_rslt_upd(p_client_msg_key varchar, p_date_rslt timestamp,
	p_report_code varchar, p_recipient_order integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE em_smt_client SET msg_status = '3', mt_report_code_ib = p_report_code, date_rslt = p_date_rslt, date_mt_report = localtimestamp
	 WHERE mt_pr = sp_em_pr(p_client_msg_key) AND mt_seq = p_recipient_order;
	IF NOT FOUND THEN
		PERFORM sp_em_log_update('em_smt_client_log_', format('SET mt_report_code_ib = %L, date_rslt = %L '
			'WHERE mt_pr = sp_em_pr(%L) AND mt_seq = %s', p_report_code, p_date_rslt, p_client_msg_key, p_recipient_order));
	END IF;
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_tran_log_move(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_tran_log_move('em_smt', p_emma_id, '');
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_client_log_move(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_client_log_move('em_smt', p_emma_id, '');
END $$;

-- past: the master's call finishes its broadcast recipients too (called before theirs), so that it moves in the same run
CREATE OR REPLACE FUNCTION sp_em_smt_tran_log_move_past(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_past_finish('em_smt', 0, p_emma_id);
	PERFORM sp_em_past_finish('em_smt', 1, p_emma_id);
	PERFORM sp_em_tran_log_move('em_smt', p_emma_id, '');
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_client_log_move_past(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_past_finish('em_smt', 1, p_emma_id);
	PERFORM sp_em_client_log_move('em_smt', p_emma_id, '');
END $$;

-- TranDeleter: final rows and finished broadcast masters are deleted without logging. LogTransfer calls it
-- after its moves on the same connection: there the moves have deleted what they logged, and rows that
-- became final meanwhile (or belong to another EMMA) are left for the next move.
CREATE OR REPLACE FUNCTION sp_em_smt_tran_rslt_delete() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	IF current_setting('emma.log_moved', true) IS DISTINCT FROM '1' THEN
		DELETE FROM em_smt_client WHERE msg_status = '3';
		DELETE FROM em_smt_tran t WHERE t.msg_status = '3'
		    OR (t.broadcast_yn <> 'N' AND t.msg_status = '2' AND NOT EXISTS (SELECT 1 FROM em_smt_client c WHERE c.mt_pr = t.mt_pr));
	END IF;
END $$;

CREATE OR REPLACE FUNCTION sp_em_smt_log_create(p_yyyymm varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_log_table('em_smt_tran', 'em_smt_log_' || p_yyyymm);
	PERFORM sp_em_log_table('em_smt_client', 'em_smt_client_log_' || p_yyyymm);
END $$;

-- ------------------------------------------------------------------------------------------------
-- MMS / LMS MT (service_type '2' MMS with attachments, '3' LMS)
-- ------------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION sp_em_mmt_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS em_mmt_tran (
		mt_pr				bigserial		PRIMARY KEY,
		mt_refkey			varchar(20),
		mt_id				varchar(20),
		priority			varchar(2)		NOT NULL DEFAULT 'S',
		msg_class			varchar(2)		NOT NULL DEFAULT '1',
		date_client_req		timestamp		NOT NULL DEFAULT localtimestamp,
		subject				varchar(200),
		content_type		smallint,
		content				text,
		attach_file_group_key	integer		NOT NULL DEFAULT 0,
		callback			varchar(25),
		service_type		varchar(2)		NOT NULL DEFAULT '3',
		broadcast_yn		varchar(1)		NOT NULL DEFAULT 'N',
		msg_status			varchar(1)		NOT NULL DEFAULT '1',
		recipient_num		varchar(25),
		recipient_net		smallint,
		recipient_npsend	varchar(1),
		country_code		varchar(8),
		charset				varchar(20),
		msg_type			smallint,
		crypto_yn			varchar(1),
		ttl					smallint,
		client_sub_id		varchar(40),
		origin_cid			varchar(20),
		reg_date			timestamp		NOT NULL DEFAULT localtimestamp,
		emma_id				varchar(10),
		msg_key				varchar(40),
		mt_report_code_ib	varchar(10),
		mt_report_code_net	varchar(10),
		rs_id				varchar(20),
		carrier				integer,
		date_rslt			timestamp,
		mt_res_cnt			integer,
		date_mt_sent		timestamp,
		date_mt_report		timestamp
	);
	PERFORM sp_em_index('em_mmt_tran_idx1', 'em_mmt_tran', 'msg_status, priority, date_client_req');
	PERFORM sp_em_index('em_mmt_tran_idx2', 'em_mmt_tran', 'emma_id, msg_status');
	PERFORM sp_em_index('em_mmt_tran_idx3', 'em_mmt_tran', 'msg_key');
	PERFORM sp_em_smt_create();
	CREATE TABLE IF NOT EXISTS em_mmt_client (LIKE em_smt_client INCLUDING ALL);
	-- attachments: file = file.path.mmsmt (emma.cf) + attach_file_subpath + attach_file_name; carrier 0 = all carriers
	CREATE TABLE IF NOT EXISTS em_mmt_file (
		attach_file_group_key	integer		NOT NULL,
		attach_file_seq			integer		NOT NULL,
		attach_file_carrier		integer		NOT NULL DEFAULT 0,
		attach_file_subpath		varchar(100),
		attach_file_name		varchar(255)	NOT NULL,
		reg_date				timestamp	NOT NULL DEFAULT localtimestamp,
		PRIMARY KEY (attach_file_group_key, attach_file_seq)
	);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_select(p_priority varchar, p_ttl integer, p_emma_id varchar, p_ban_check varchar)
	RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	WITH x AS (UPDATE em_mmt_tran SET msg_status = '3', mt_report_code_ib = '2000', emma_id = p_emma_id, date_mt_report = localtimestamp
	 WHERE msg_status = '1' AND priority = p_priority AND (emma_id IS NULL OR emma_id = p_emma_id)
	   AND date_client_req < localtimestamp - make_interval(mins => CASE WHEN ttl > 0 THEN ttl ELSE p_ttl END) RETURNING mt_pr)
	UPDATE em_mmt_client c SET msg_status = '3', mt_report_code_ib = '2000', date_mt_report = localtimestamp
	  FROM x WHERE c.mt_pr = x.mt_pr AND c.msg_status = '1';
	UPDATE em_mmt_tran SET emma_id = p_emma_id WHERE mt_pr IN (SELECT mt_pr FROM em_mmt_tran
	 WHERE msg_status = '1' AND priority = p_priority AND emma_id IS NULL AND date_client_req <= localtimestamp
	 ORDER BY mt_pr LIMIT 500 FOR UPDATE SKIP LOCKED);
	OPEN c FOR SELECT t.mt_pr, t.mt_refkey, t.subject, t.content_type, t.content, t.broadcast_yn, t.callback, t.recipient_num,
		t.recipient_net, t.recipient_npsend, t.country_code, t.date_client_req, t.reg_date, t.charset, t.msg_class,
		t.attach_file_group_key, t.msg_type, t.crypto_yn, t.service_type, t.ttl, t.client_sub_id, b.ban_type, b.send_yn, t.origin_cid
	  FROM em_mmt_tran t
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = t.service_type AND b.ban_type = 'R' AND b.content = t.recipient_num
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND t.emma_id = p_emma_id AND t.date_client_req <= localtimestamp
	 ORDER BY t.mt_pr LIMIT 500;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_client_select(p_mt_pr varchar, p_service_type varchar, p_ban_check varchar)
	RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR SELECT c.mt_pr, c.mt_seq, c.recipient_num, c.recipient_net, c.recipient_npsend, c.country_code,
		c.change_word1, c.change_word2, c.change_word3, c.change_word4, c.change_word5, b.ban_type, b.send_yn
	  FROM em_mmt_client c
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = p_service_type AND b.ban_type = 'R' AND b.content = c.recipient_num
	 WHERE c.mt_pr = sp_em_pr(p_mt_pr) AND c.msg_status = '1'
	 ORDER BY c.mt_seq LIMIT 100;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_update(p_table_divi varchar, p_flag varchar, p_mt_pr varchar, p_mt_seq integer,
	p_msg_status varchar, p_report_code varchar, p_send_date varchar, p_msg_key varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_mt_update('em_mmt', p_table_divi, p_mt_pr, p_mt_seq, p_msg_status, p_report_code, p_msg_key);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_file_select(p_attach_file_group_key integer) RETURNS refcursor LANGUAGE plpgsql AS $$
DECLARE
	c refcursor;
BEGIN
	OPEN c FOR SELECT attach_file_carrier, attach_file_subpath, attach_file_name, attach_file_seq
	  FROM em_mmt_file WHERE attach_file_group_key = p_attach_file_group_key ORDER BY attach_file_seq;
	RETURN c;
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_rslt_update(p_report_code varchar, p_net_code varchar, p_rs_id varchar,
	p_client_msg_key varchar, p_recipient_order integer, p_carrier integer, p_date_rslt timestamp, p_mt_res_cnt integer)
	RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_rslt_update('em_mmt_tran', p_report_code, p_net_code, p_rs_id, p_client_msg_key, p_recipient_order,
		p_carrier, p_date_rslt, p_mt_res_cnt);
	-- a broadcast master refused before sending (e.g. E921) finishes its waiting recipients with its code
	UPDATE em_mmt_client SET msg_status = '3', mt_report_code_ib = p_report_code, date_mt_report = localtimestamp
	 WHERE mt_pr = sp_em_pr(p_client_msg_key) AND msg_status = '1';
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_client_rslt_update(p_report_code varchar, p_net_code varchar, p_rs_id varchar,
	p_client_msg_key varchar, p_recipient_order integer, p_carrier integer, p_date_rslt timestamp, p_mt_res_cnt integer)
	RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_rslt_update('em_mmt_client', p_report_code, p_net_code, p_rs_id, p_client_msg_key, p_recipient_order,
		p_carrier, p_date_rslt, p_mt_res_cnt);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_log_move(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_tran_log_move('em_mmt', p_emma_id, '');
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_client_log_move(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_client_log_move('em_mmt', p_emma_id, '');
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_log_move_past(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_past_finish('em_mmt', 0, p_emma_id);
	PERFORM sp_em_past_finish('em_mmt', 1, p_emma_id);
	PERFORM sp_em_tran_log_move('em_mmt', p_emma_id, '');
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_client_log_move_past(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_past_finish('em_mmt', 1, p_emma_id);
	PERFORM sp_em_client_log_move('em_mmt', p_emma_id, '');
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_tran_rslt_delete() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	IF current_setting('emma.log_moved', true) IS DISTINCT FROM '1' THEN
		DELETE FROM em_mmt_client WHERE msg_status = '3';
		DELETE FROM em_mmt_tran t WHERE t.msg_status = '3'
		    OR (t.broadcast_yn <> 'N' AND t.msg_status = '2' AND NOT EXISTS (SELECT 1 FROM em_mmt_client c WHERE c.mt_pr = t.mt_pr));
	END IF;
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmt_log_create(p_yyyymm varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_log_table('em_mmt_tran', 'em_mmt_log_' || p_yyyymm);
	PERFORM sp_em_log_table('em_mmt_client', 'em_mmt_client_log_' || p_yyyymm);
END $$;

-- ------------------------------------------------------------------------------------------------
-- SMS MO / MMS MO (msg_status '3' normal, 'E' code conversion failed)
-- ------------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION sp_em_smo_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS em_smo_tran (
		mo_pr			bigserial		PRIMARY KEY,
		rs_id			varchar(20),
		client_msg_key	varchar(100),
		mo_num			varchar(80),
		emo_num			varchar(80),
		originator		varchar(80),
		callback		varchar(80),
		msg_status		varchar(1),
		content			text,
		date_mo			timestamp,
		carrier			integer,
		ems_value		integer,
		emma_id			varchar(10),
		reg_date		timestamp		NOT NULL DEFAULT localtimestamp
	);
	PERFORM sp_em_index('em_smo_tran_idx1', 'em_smo_tran', 'date_mo');
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmo_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS em_mmo_tran (
		mo_pr			bigserial		PRIMARY KEY,
		rs_id			varchar(20),
		client_msg_key	varchar(100),
		mo_num			varchar(80),
		emo_num			varchar(80),
		originator		varchar(80),
		callback		varchar(80),
		msg_status		varchar(1),
		subject			varchar(200),
		content			text,
		date_mo			timestamp,
		carrier			integer,
		emma_id			varchar(10),
		reg_date		timestamp		NOT NULL DEFAULT localtimestamp
	);
	PERFORM sp_em_index('em_mmo_tran_idx1', 'em_mmo_tran', 'date_mo');
	PERFORM sp_em_index('em_mmo_tran_idx2', 'em_mmo_tran', 'client_msg_key');
	-- attachments saved under attach_file_subpath (yyyyMMdd/) of the MMS MO folder
	CREATE TABLE IF NOT EXISTS em_mmo_file (
		client_msg_key		varchar(100)		NOT NULL,
		mo_seq				integer			NOT NULL,
		date_mo				timestamp,
		attach_file_key		varchar(255),
		attach_file_subpath	varchar(100),
		attach_file_name	varchar(255),
		attach_file_size	integer,
		attach_file_type	varchar(20),
		reg_date			timestamp		NOT NULL DEFAULT localtimestamp,
		PRIMARY KEY (client_msg_key, mo_seq)
	);
END $$;

CREATE OR REPLACE FUNCTION sp_em_smo_log_create(p_yyyymm varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_log_table('em_smo_tran', 'em_smo_log_' || p_yyyymm);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmo_log_create(p_yyyymm varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_log_table('em_mmo_tran', 'em_mmo_log_' || p_yyyymm);
END $$;

CREATE OR REPLACE FUNCTION sp_em_smo_tran_insert(p_rs_id varchar, p_client_msg_key varchar, p_mo_num varchar,
	p_emo_num varchar, p_originator varchar, p_callback varchar, p_msg_status varchar,
	p_content varchar, p_date_mo timestamp, p_carrier integer, p_ems_value integer, p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO em_smo_tran (rs_id, client_msg_key, mo_num, emo_num, originator, callback, msg_status, content, date_mo,
		carrier, ems_value, emma_id)
	VALUES (p_rs_id, p_client_msg_key, p_mo_num, p_emo_num, p_originator, p_callback, p_msg_status, p_content, p_date_mo,
		p_carrier, p_ems_value, p_emma_id);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmo_tran_insert(p_rs_id varchar, p_client_msg_key varchar, p_mo_num varchar,
	p_emo_num varchar, p_originator varchar, p_callback varchar, p_msg_status varchar,
	p_subject varchar, p_content varchar, p_date_mo timestamp, p_carrier integer, p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO em_mmo_tran (rs_id, client_msg_key, mo_num, emo_num, originator, callback, msg_status, subject, content, date_mo,
		carrier, emma_id)
	VALUES (p_rs_id, p_client_msg_key, p_mo_num, p_emo_num, p_originator, p_callback, p_msg_status, p_subject, p_content, p_date_mo,
		p_carrier, p_emma_id);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mmo_file_insert(p_date_mo timestamp, p_client_msg_key varchar, p_mo_seq integer,
	p_attach_file_key varchar, p_attach_file_subpath varchar, p_attach_file_name varchar,
	p_attach_file_size integer, p_attach_file_type varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	INSERT INTO em_mmo_file (date_mo, client_msg_key, mo_seq, attach_file_key, attach_file_subpath, attach_file_name,
		attach_file_size, attach_file_type)
	VALUES (p_date_mo, p_client_msg_key, p_mo_seq, p_attach_file_key, p_attach_file_subpath, p_attach_file_name,
		p_attach_file_size, p_attach_file_type);
END $$;

-- ------------------------------------------------------------------------------------------------
-- monitor (SessionMonitor): one row per worker session; service_type '0' SMS side, '1' MMS side
-- ------------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION sp_em_mon_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS em_status (
		emma_id			varchar(10)		NOT NULL,
		prc_name		varchar(20)		NOT NULL,
		prc_pid			varchar(20)		NOT NULL,
		service_type	varchar(1)		NOT NULL,
		conn_time		timestamp,
		conn_gw_info	varchar(21),
		cnt_today		integer			NOT NULL DEFAULT 0,
		cnt_total		integer			NOT NULL DEFAULT 0,
		cnt_recent1		integer			NOT NULL DEFAULT 0,
		cnt_recent10	integer			NOT NULL DEFAULT 0,
		que_size		integer			NOT NULL DEFAULT 0,
		update_time		timestamp,
		PRIMARY KEY (emma_id, prc_name, prc_pid, service_type)
	);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mon_status_delete_all(p_emma_id varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	DELETE FROM em_status WHERE emma_id = p_emma_id;
END $$;

-- p_conn_time 'yyyy-MM-dd HH:mm:ss'
CREATE OR REPLACE FUNCTION sp_em_mon_status_insert(p_emma_id varchar, p_prc_name varchar, p_prc_pid varchar,
	p_service_type varchar, p_conn_time varchar, p_conn_gw_info varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	DELETE FROM em_status
	 WHERE emma_id = p_emma_id AND prc_name = p_prc_name AND prc_pid = p_prc_pid AND service_type = p_service_type;
	INSERT INTO em_status (emma_id, prc_name, prc_pid, service_type, conn_time, conn_gw_info, update_time)
	VALUES (p_emma_id, p_prc_name, p_prc_pid, p_service_type, NULLIF(trim(p_conn_time), '')::timestamp, p_conn_gw_info, localtimestamp);
END $$;

CREATE OR REPLACE FUNCTION sp_em_mon_status_update(p_emma_id varchar, p_prc_name varchar, p_prc_pid varchar,
	p_service_type varchar, p_cnt_today integer, p_cnt_total integer, p_cnt_recent1 integer, p_cnt_recent10 integer,
	p_que_size integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE em_status SET cnt_today = p_cnt_today, cnt_total = p_cnt_total, cnt_recent1 = p_cnt_recent1,
		cnt_recent10 = p_cnt_recent10, que_size = p_que_size, update_time = localtimestamp
	 WHERE emma_id = p_emma_id AND prc_name = p_prc_name AND prc_pid = p_prc_pid AND service_type = p_service_type;
END $$;

CREATE OR REPLACE FUNCTION sp_em_mon_status_delete(p_emma_id varchar, p_prc_name varchar, p_prc_pid varchar,
	p_service_type varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	DELETE FROM em_status
	 WHERE emma_id = p_emma_id AND prc_name = p_prc_name AND prc_pid = p_prc_pid AND service_type = p_service_type;
END $$;

-- ------------------------------------------------------------------------------------------------
-- statistics (StatisticsScheduler, daily): yesterday's counts per service type and result code.
-- MT from the log tables of that month (broadcast clients counted under their master's service type),
-- MO ('4' SMS, '5' MMS) from the MO tables by msg_status.
-- ------------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION sp_em_stat_create() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	CREATE TABLE IF NOT EXISTS em_statistics (
		stat_date		date			NOT NULL,
		service_type	varchar(1)		NOT NULL,
		report_code		varchar(10)		NOT NULL,
		cnt				integer			NOT NULL,
		reg_date		timestamp		NOT NULL DEFAULT localtimestamp,
		PRIMARY KEY (stat_date, service_type, report_code)
	);
END $$;

CREATE OR REPLACE FUNCTION sp_em_stat_mt(p_mt varchar, p_day date, p_types varchar) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_log varchar := p_mt || '_log_' || to_char(p_day, 'YYYYMM');
	v_clog varchar := p_mt || '_client_log_' || to_char(p_day, 'YYYYMM');
BEGIN
	IF p_types <> '' AND to_regclass(v_log) IS NOT NULL AND to_regclass(v_clog) IS NOT NULL THEN
		EXECUTE format('INSERT INTO em_statistics (stat_date, service_type, report_code, cnt) '
			'SELECT $1, service_type, code, count(*) FROM (SELECT t.service_type, COALESCE(t.mt_report_code_ib, '''') code FROM %I t '
			'WHERE t.broadcast_yn = ''N'' AND t.reg_date >= $1 AND t.reg_date < $1 + 1 '
			'UNION ALL SELECT t.service_type, COALESCE(c.mt_report_code_ib, '''') FROM %I c JOIN %I t ON t.mt_pr = c.mt_pr '
			'WHERE c.reg_date >= $1 AND c.reg_date < $1 + 1) s '
			'WHERE service_type = ANY (string_to_array($2, '','')) GROUP BY service_type, code', v_log, v_clog, v_log)
		USING p_day, p_types;
	END IF;
END $$;

-- p_sms_mt, p_url_mt, p_mms_mt, p_sms_mo, p_mms_mo: 'Y' / 'N'
CREATE OR REPLACE FUNCTION sp_em_stat_execute(p_sms_mt varchar, p_url_mt varchar, p_mms_mt varchar,
	p_sms_mo varchar, p_mms_mo varchar) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_day date := current_date - 1;
BEGIN
	DELETE FROM em_statistics WHERE stat_date = v_day;
	PERFORM sp_em_stat_mt('em_smt', v_day, concat_ws(',', CASE WHEN p_sms_mt = 'Y' THEN '0' END, CASE WHEN p_url_mt = 'Y' THEN '1' END));
	PERFORM sp_em_stat_mt('em_mmt', v_day, CASE WHEN p_mms_mt = 'Y' THEN '2,3' ELSE '' END);
	IF p_sms_mo = 'Y' THEN
		INSERT INTO em_statistics (stat_date, service_type, report_code, cnt)
		SELECT v_day, '4', COALESCE(msg_status, ''), count(*) FROM em_smo_tran
		 WHERE date_mo >= v_day AND date_mo < v_day + 1 GROUP BY msg_status;
	END IF;
	IF p_mms_mo = 'Y' THEN
		INSERT INTO em_statistics (stat_date, service_type, report_code, cnt)
		SELECT v_day, '5', COALESCE(msg_status, ''), count(*) FROM em_mmo_tran
		 WHERE date_mo >= v_day AND date_mo < v_day + 1 GROUP BY msg_status;
	END IF;
END $$;

-- ------------------------------------------------------------------------------------------------
-- test rows for ib.emma.main.TestMT (p_date_client_req 'yyyy-MM-dd HH:mm:ss'; broad: p_count client rows, at least 1)
-- ------------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION sp_em_test_mt(p_mt varchar, p_service_type varchar, p_priority varchar, p_date_client_req varchar,
	p_content varchar, p_recipient_num varchar, p_crypto_yn varchar, p_count integer) RETURNS void LANGUAGE plpgsql AS $$
DECLARE
	v_pr bigint;
	v_group integer := 0;
BEGIN
	-- an MMS (service type 2) names one file, test.jpg under file.path.mmsmt, in a new attachment group
	IF p_mt = 'em_mmt' AND p_service_type = '2' THEN
		SELECT COALESCE(max(attach_file_group_key), 0) + 1 INTO v_group FROM em_mmt_file;
		INSERT INTO em_mmt_file (attach_file_group_key, attach_file_seq, attach_file_subpath, attach_file_name) VALUES (v_group, 1, '', 'test.jpg');
	END IF;
	EXECUTE format('INSERT INTO %I (priority, date_client_req, content, callback, service_type, broadcast_yn, msg_status, '
		'recipient_num, country_code, crypto_yn%s) VALUES ($1, COALESCE(NULLIF(trim($2), '''')::timestamp, localtimestamp), $3, '
		'''01000000001'', $4, $5, $6, $7, ''82'', $8%s) RETURNING mt_pr', p_mt || '_tran',
		CASE WHEN p_mt = 'em_mmt' THEN ', subject, attach_file_group_key' ELSE '' END,
		CASE WHEN p_mt = 'em_mmt' THEN ', ''test subject'', $9' ELSE '' END)
	INTO v_pr
	USING p_priority, p_date_client_req, p_content, p_service_type, CASE WHEN p_count IS NULL THEN 'N' ELSE 'Y' END,
		CASE WHEN p_count IS NULL THEN '1' ELSE '9' END, CASE WHEN p_count IS NULL THEN p_recipient_num END, p_crypto_yn, v_group;
	IF p_count IS NOT NULL THEN
		EXECUTE format('INSERT INTO %I (mt_pr, mt_seq, recipient_num, country_code) '
			'SELECT $1, s, $2, ''82'' FROM generate_series(1, greatest($3, 1)) s', p_mt || '_client') USING v_pr, p_recipient_num, p_count;
		EXECUTE format('UPDATE %I SET msg_status = ''1'' WHERE mt_pr = $1', p_mt || '_tran') USING v_pr;
	END IF;
END $$;

CREATE OR REPLACE FUNCTION sp_em_test_smt(p_service_type varchar, p_priority varchar, p_date_client_req varchar,
	p_content varchar, p_recipient_num varchar, p_crypto_yn varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_test_mt('em_smt', p_service_type, p_priority, p_date_client_req, p_content, p_recipient_num, p_crypto_yn, NULL);
END $$;

CREATE OR REPLACE FUNCTION sp_em_test_smt_broad(p_service_type varchar, p_priority varchar, p_date_client_req varchar,
	p_content varchar, p_recipient_num varchar, p_crypto_yn varchar, p_count integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_test_mt('em_smt', p_service_type, p_priority, p_date_client_req, p_content, p_recipient_num, p_crypto_yn, p_count);
END $$;

CREATE OR REPLACE FUNCTION sp_em_test_mmt(p_service_type varchar, p_priority varchar, p_date_client_req varchar,
	p_content varchar, p_recipient_num varchar, p_crypto_yn varchar) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_test_mt('em_mmt', p_service_type, p_priority, p_date_client_req, p_content, p_recipient_num, p_crypto_yn, NULL);
END $$;

CREATE OR REPLACE FUNCTION sp_em_test_mmt_broad(p_service_type varchar, p_priority varchar, p_date_client_req varchar,
	p_content varchar, p_recipient_num varchar, p_crypto_yn varchar, p_count integer) RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	PERFORM sp_em_test_mt('em_mmt', p_service_type, p_priority, p_date_client_req, p_content, p_recipient_num, p_crypto_yn, p_count);
END $$;

-- every table exists after loading (the MO tables are never created by the agent itself)
DO $$
BEGIN
	PERFORM sp_em_common_create();
	PERFORM sp_em_smt_create();
	PERFORM sp_em_mmt_create();
	PERFORM sp_em_smo_create();
	PERFORM sp_em_mmo_create();
	PERFORM sp_em_mon_create();
	PERFORM sp_em_stat_create();
END $$;

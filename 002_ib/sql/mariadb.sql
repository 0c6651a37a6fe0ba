-- EMMA 3.7.1 schema for MariaDB: DB type 8 (MariaDB handlers, MariaDB Connector/J) and DB type 3
-- (MySQL handlers, MySQL Connector/J) against the same server.
-- Tables and the stored procedures named by db.cf spname.* (defaults sp_em_*), see ib.emma.db.*DBHandler.
-- Load as the EMMA user (the routines' definer), e.g.  mariadb -h 127.0.0.1 -u emma -pemma emma < sql/mariadb.sql
-- Loading it again is harmless: tables are created only when missing, routines are replaced.
--
-- msg_status of MT rows: '1' waiting, '2' queued (waiting for the report), '3' final, '9' hold (not collected).
-- A collect call claims the waiting rows for its emma_id; waiting rows older than their ttl (or db.ttl)
-- minutes are finished with '2000' (time-out), with their waiting broadcast clients. Finished rows move to monthly log tables
-- em_smt_log_YYYYMM / em_smt_client_log_YYYYMM / em_mmt_log_YYYYMM / em_mmt_client_log_YYYYMM (month of reg_date),
-- created when missing. A broadcast master moves once all its client rows are final.

DELIMITER //

-- ------------------------------------------------------------------------------------------------
-- helpers
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_exec //
CREATE PROCEDURE sp_em_exec(IN p_sql TEXT)
BEGIN
	SET @em_sql = p_sql;
	PREPARE em_st FROM @em_sql;
	EXECUTE em_st;
	DEALLOCATE PREPARE em_st;
END //

-- p_log LIKE p_src, when missing (no DDL, hence no implicit commit, when it exists)
DROP PROCEDURE IF EXISTS sp_em_log_table //
CREATE PROCEDURE sp_em_log_table(IN p_src VARCHAR(64), IN p_log VARCHAR(64))
BEGIN
	IF NOT EXISTS (SELECT 1 FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = p_log) THEN
		CALL sp_em_exec(CONCAT('CREATE TABLE IF NOT EXISTS ', p_log, ' LIKE ', p_src));
	END IF;
END //

-- moves the rows of p_tab (alias t) matching p_where into the log table of their reg_date month
DROP PROCEDURE IF EXISTS sp_em_log_move //
CREATE PROCEDURE sp_em_log_move(IN p_tab VARCHAR(64), IN p_keys VARCHAR(64), IN p_where TEXT)
BEGIN
	DECLARE v_from DATETIME DEFAULT '1000-01-01';
	DECLARE v_log VARCHAR(64);
	LOOP_MONTH: LOOP
		SET @em_min = NULL, @em_log_moved = 1;
		CALL sp_em_exec(CONCAT('SELECT MIN(t.reg_date) INTO @em_min FROM ', p_tab, ' t WHERE t.reg_date >= ''', v_from, ''' AND ', p_where));
		IF @em_min IS NULL THEN
			LEAVE LOOP_MONTH;
		END IF;
		SET v_from = DATE_FORMAT(@em_min, '%Y-%m-01');
		SET v_log = CONCAT(REPLACE(p_tab, '_tran', ''), '_log_', DATE_FORMAT(v_from, '%Y%m'));
		CALL sp_em_log_table(p_tab, v_log);
		CALL sp_em_exec(CONCAT('INSERT INTO ', v_log, ' SELECT t.* FROM ', p_tab, ' t WHERE t.reg_date >= ''', v_from,
			''' AND t.reg_date < ''', v_from + INTERVAL 1 MONTH, ''' AND ', p_where));
		CALL sp_em_exec(CONCAT('DELETE t FROM ', p_tab, ' t JOIN ', v_log, ' l USING (', p_keys, ') WHERE ', p_where));
		SET v_from = v_from + INTERVAL 1 MONTH;
	END LOOP;
END //

-- p_mt: em_smt / em_mmt. Final rows of this EMMA and finished broadcast masters; p_extra narrows it.
DROP PROCEDURE IF EXISTS sp_em_tran_log_move //
CREATE PROCEDURE sp_em_tran_log_move(IN p_mt VARCHAR(10), IN p_emma_id VARCHAR(10), IN p_extra VARCHAR(200))
BEGIN
	CALL sp_em_log_move(CONCAT(p_mt, '_tran'), 'mt_pr', CONCAT('t.emma_id = ', QUOTE(p_emma_id),
		' AND (t.msg_status = ''3'' OR (t.broadcast_yn <> ''N'' AND t.msg_status = ''2'' AND NOT EXISTS (SELECT 1 FROM ',
		p_mt, '_client c WHERE c.mt_pr = t.mt_pr AND c.msg_status <> ''3'')))', p_extra));
END //

DROP PROCEDURE IF EXISTS sp_em_client_log_move //
CREATE PROCEDURE sp_em_client_log_move(IN p_mt VARCHAR(10), IN p_emma_id VARCHAR(10), IN p_extra VARCHAR(200))
BEGIN
	CALL sp_em_log_move(CONCAT(p_mt, '_client'), 'mt_pr, mt_seq', CONCAT('t.msg_status = ''3'' AND NOT EXISTS (SELECT 1 FROM ',
		p_mt, '_tran m WHERE m.mt_pr = t.mt_pr AND m.emma_id <> ', QUOTE(p_emma_id), ')', p_extra));
END //

-- daily: rows of this EMMA still waiting for a report a day after their ttl are finished with '2000'
DROP PROCEDURE IF EXISTS sp_em_past_finish //
CREATE PROCEDURE sp_em_past_finish(IN p_mt VARCHAR(10), IN p_client INT, IN p_emma_id VARCHAR(10))
BEGIN
	DECLARE v_a CHAR(1) DEFAULT IF(p_client = 1, 't', 'm');
	CALL sp_em_exec(CONCAT('UPDATE ', IF(p_client = 1, CONCAT(p_mt, '_client t JOIN '), ''), p_mt, '_tran m',
		IF(p_client = 1, ' ON m.mt_pr = t.mt_pr', ''), ' SET ', v_a, '.msg_status = ''3'', ', v_a, '.mt_report_code_ib = ''2000'', ',
		v_a, '.date_mt_report = NOW() WHERE ', v_a, '.msg_status = ''2'' AND m.emma_id = ', QUOTE(p_emma_id),
		IF(p_client = 1, '', ' AND m.broadcast_yn = ''N'''),
		' AND m.date_client_req < NOW() - INTERVAL (IF(m.ttl > 0, m.ttl, 1440) + 1440) MINUTE'));
END //

-- runs 'UPDATE <p_log>YYYYMM <p_tail>' on this and last month's log table (delivery reports of moved rows)
DROP PROCEDURE IF EXISTS sp_em_log_update //
CREATE PROCEDURE sp_em_log_update(IN p_log VARCHAR(64), IN p_tail TEXT)
BEGIN
	DECLARE v_m INT DEFAULT 0;
	DECLARE v_log VARCHAR(64);
	WHILE v_m < 2 DO
		SET v_log = CONCAT(p_log, DATE_FORMAT(NOW() - INTERVAL v_m MONTH, '%Y%m'));
		IF EXISTS (SELECT 1 FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = v_log) THEN
			CALL sp_em_exec(CONCAT('UPDATE ', v_log, ' ', p_tail));
		END IF;
		SET v_m = v_m + 1;
	END WHILE;
END //

-- ------------------------------------------------------------------------------------------------
-- common: privilege check, ban list
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_common_checkprivilege //
CREATE PROCEDURE sp_em_common_checkprivilege() SQL SECURITY INVOKER
BEGIN
	UPDATE em_smt_tran SET msg_status = msg_status WHERE 1 = 0;
	UPDATE em_smt_client SET msg_status = msg_status WHERE 1 = 0;
	UPDATE em_mmt_tran SET msg_status = msg_status WHERE 1 = 0;
	UPDATE em_mmt_client SET msg_status = msg_status WHERE 1 = 0;
	INSERT INTO em_smo_tran (rs_id) SELECT rs_id FROM em_smo_tran WHERE 1 = 0;
	INSERT INTO em_mmo_tran (rs_id) SELECT rs_id FROM em_mmo_tran WHERE 1 = 0;
END //

-- em_banlist.service_type = list type: '0' SMS, '1' URL, '2' MMS, '3' LMS.
-- ban_type 'R' recipient number, 'C' callback regex, 'T' text regex; send_yn 'Y' send (logged), else block (E917)
DROP PROCEDURE IF EXISTS sp_em_common_create //
CREATE PROCEDURE sp_em_common_create()
BEGIN
	CREATE TABLE IF NOT EXISTS em_banlist (
		service_type	CHAR(1)		NOT NULL,
		ban_type		CHAR(1)		NOT NULL,
		content			VARCHAR(255)	NOT NULL,
		send_yn			CHAR(1)		NOT NULL DEFAULT 'N',
		reg_date		DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (service_type, ban_type, content)
	) DEFAULT CHARSET = utf8mb4;
END //

DROP PROCEDURE IF EXISTS sp_em_common_banlist //
CREATE PROCEDURE sp_em_common_banlist(IN p_list_type VARCHAR(1))
BEGIN
	SELECT ban_type, content, send_yn FROM em_banlist WHERE service_type = p_list_type ORDER BY ban_type, content;
END //

-- ------------------------------------------------------------------------------------------------
-- SMS / URL MT
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_smt_create //
CREATE PROCEDURE sp_em_smt_create()
BEGIN
	CREATE TABLE IF NOT EXISTS em_smt_tran (
		mt_pr				BIGINT		NOT NULL AUTO_INCREMENT,
		mt_refkey			VARCHAR(20),
		mt_id				VARCHAR(20),
		priority			CHAR(2)		NOT NULL DEFAULT 'S',
		date_client_req		DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		content				VARCHAR(4000),
		callback			VARCHAR(25),
		service_type		CHAR(2)		NOT NULL DEFAULT '0',
		broadcast_yn		CHAR(1)		NOT NULL DEFAULT 'N',
		msg_status			CHAR(1)		NOT NULL DEFAULT '1',
		recipient_num		VARCHAR(25),
		recipient_net		SMALLINT,
		recipient_npsend	CHAR(1),
		country_code		VARCHAR(8),
		charset				VARCHAR(20),
		msg_type			SMALLINT,
		crypto_yn			CHAR(1),
		ttl					SMALLINT,
		client_sub_id		VARCHAR(40),
		origin_cid			VARCHAR(20),
		reg_date			DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		emma_id				VARCHAR(10),
		msg_key				VARCHAR(40),
		mt_report_code_ib	VARCHAR(10),
		mt_report_code_net	VARCHAR(10),
		rs_id				VARCHAR(20),
		carrier				INT,
		date_rslt			DATETIME,
		mt_res_cnt			INT,
		date_mt_sent		DATETIME,
		date_mt_report		DATETIME,
		PRIMARY KEY (mt_pr),
		KEY em_smt_tran_idx1 (msg_status, priority, date_client_req),
		KEY em_smt_tran_idx2 (emma_id, msg_status),
		KEY em_smt_tran_idx3 (msg_key)
	) DEFAULT CHARSET = utf8mb4;
	CREATE TABLE IF NOT EXISTS em_smt_client (
		mt_pr				BIGINT		NOT NULL,
		mt_seq				INT			NOT NULL,
		msg_status			CHAR(1)		NOT NULL DEFAULT '1',
		recipient_num		VARCHAR(25),
		change_word1		VARCHAR(100),
		change_word2		VARCHAR(100),
		change_word3		VARCHAR(100),
		change_word4		VARCHAR(100),
		change_word5		VARCHAR(100),
		recipient_net		SMALLINT,
		recipient_npsend	CHAR(1),
		country_code		VARCHAR(8),
		reg_date			DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		msg_key				VARCHAR(40),
		mt_report_code_ib	VARCHAR(10),
		mt_report_code_net	VARCHAR(10),
		rs_id				VARCHAR(20),
		carrier				INT,
		date_rslt			DATETIME,
		mt_res_cnt			INT,
		date_mt_sent		DATETIME,
		date_mt_report		DATETIME,
		PRIMARY KEY (mt_pr, mt_seq),
		KEY em_smt_client_idx1 (msg_status)
	) DEFAULT CHARSET = utf8mb4;
END //

-- p_service_type: 'SMT' (service_type '0'), 'URL' ('1'), 'SMT|URL' (both), NULL (none)
DROP PROCEDURE IF EXISTS sp_em_smt_tran_select //
CREATE PROCEDURE sp_em_smt_tran_select(IN p_service_type VARCHAR(10), IN p_priority VARCHAR(2), IN p_ttl INT,
	IN p_emma_id VARCHAR(10), IN p_ban_check VARCHAR(1))
BEGIN
	DECLARE v_sms CHAR(1) DEFAULT IF(p_service_type IN ('SMT', 'SMT|URL'), '0', '-');
	DECLARE v_url CHAR(1) DEFAULT IF(p_service_type IN ('URL', 'SMT|URL'), '1', '-');
	UPDATE em_smt_tran t LEFT JOIN em_smt_client c ON c.mt_pr = t.mt_pr AND c.msg_status = '1'
	   SET t.msg_status = '3', t.mt_report_code_ib = '2000', t.emma_id = p_emma_id, t.date_mt_report = NOW(),
	       c.msg_status = '3', c.mt_report_code_ib = '2000', c.date_mt_report = NOW()
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND t.service_type IN (v_sms, v_url)
	   AND (t.emma_id IS NULL OR t.emma_id = p_emma_id)
	   AND t.date_client_req < NOW() - INTERVAL IF(t.ttl > 0, t.ttl, p_ttl) MINUTE;
	UPDATE em_smt_tran SET emma_id = p_emma_id
	 WHERE msg_status = '1' AND priority = p_priority AND service_type IN (v_sms, v_url)
	   AND emma_id IS NULL AND date_client_req <= NOW()
	 ORDER BY mt_pr LIMIT 500;
	SELECT t.mt_pr, t.mt_refkey, t.content, t.broadcast_yn, t.callback, t.recipient_num, t.recipient_net, t.recipient_npsend,
		t.country_code, t.date_client_req, t.reg_date, t.charset, t.msg_type, t.crypto_yn, t.service_type, t.ttl,
		t.client_sub_id, b.ban_type, b.send_yn, t.origin_cid
	  FROM em_smt_tran t
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = t.service_type AND b.ban_type = 'R' AND b.content = t.recipient_num
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND t.service_type IN (v_sms, v_url)
	   AND t.emma_id = p_emma_id AND t.date_client_req <= NOW()
	 ORDER BY t.mt_pr LIMIT 500;
END //

DROP PROCEDURE IF EXISTS sp_em_smt_client_select //
CREATE PROCEDURE sp_em_smt_client_select(IN p_mt_pr VARCHAR(20), IN p_service_type VARCHAR(2), IN p_ban_check VARCHAR(1))
BEGIN
	SELECT c.mt_pr, c.mt_seq, c.recipient_num, c.recipient_net, c.recipient_npsend, c.country_code,
		c.change_word1, c.change_word2, c.change_word3, c.change_word4, c.change_word5, b.ban_type, b.send_yn
	  FROM em_smt_client c
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = p_service_type AND b.ban_type = 'R' AND b.content = c.recipient_num
	 WHERE c.mt_pr = p_mt_pr AND c.msg_status = '1'
	 ORDER BY c.mt_seq LIMIT 100;
END //

-- p_table_divi 'M' em_smt_tran / 'D' em_smt_client; p_flag and p_send_date are not used
DROP PROCEDURE IF EXISTS sp_em_smt_update //
CREATE PROCEDURE sp_em_smt_update(IN p_table_divi VARCHAR(1), IN p_flag VARCHAR(1), IN p_mt_pr VARCHAR(20), IN p_mt_seq INT,
	IN p_msg_status VARCHAR(1), IN p_report_code VARCHAR(10), IN p_send_date VARCHAR(20), IN p_msg_key VARCHAR(40))
BEGIN
	IF p_table_divi = 'D' THEN
		UPDATE em_smt_client SET msg_status = p_msg_status, mt_report_code_ib = IFNULL(NULLIF(p_report_code, ''), mt_report_code_ib),
			msg_key = p_msg_key, date_mt_sent = NOW()
		 WHERE mt_pr = p_mt_pr AND mt_seq = p_mt_seq;
	ELSE
		UPDATE em_smt_tran SET msg_status = p_msg_status, mt_report_code_ib = IFNULL(NULLIF(p_report_code, ''), mt_report_code_ib),
			msg_key = p_msg_key, date_mt_sent = NOW()
		 WHERE mt_pr = p_mt_pr;
	END IF;
END //

DROP PROCEDURE IF EXISTS sp_em_smt_tran_rslt_update //
CREATE PROCEDURE sp_em_smt_tran_rslt_update(IN p_report_code VARCHAR(10), IN p_net_code VARCHAR(10), IN p_rs_id VARCHAR(20),
	IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT, IN p_carrier INT, IN p_date_rslt DATETIME, IN p_mt_res_cnt INT)
BEGIN
	UPDATE em_smt_tran SET msg_status = '3', mt_report_code_ib = p_report_code, mt_report_code_net = NULLIF(p_net_code, ''),
		rs_id = p_rs_id, carrier = p_carrier, date_rslt = p_date_rslt, mt_res_cnt = p_mt_res_cnt, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key;
	-- a broadcast master refused before sending (e.g. E918) finishes its waiting recipients with its code
	UPDATE em_smt_client SET msg_status = '3', mt_report_code_ib = p_report_code, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key AND msg_status = '1';
END //

DROP PROCEDURE IF EXISTS sp_em_smt_client_rslt_update //
CREATE PROCEDURE sp_em_smt_client_rslt_update(IN p_report_code VARCHAR(10), IN p_net_code VARCHAR(10), IN p_rs_id VARCHAR(20),
	IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT, IN p_carrier INT, IN p_date_rslt DATETIME, IN p_mt_res_cnt INT)
BEGIN
	UPDATE em_smt_client SET msg_status = '3', mt_report_code_ib = p_report_code, mt_report_code_net = NULLIF(p_net_code, ''),
		rs_id = p_rs_id, carrier = p_carrier, date_rslt = p_date_rslt, mt_res_cnt = p_mt_res_cnt, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key AND mt_seq = p_recipient_order;
END //

-- delivery reports: the row may already be in a log table
DROP PROCEDURE IF EXISTS sp_em_smt_tran_dlr_rslt_update //
CREATE PROCEDURE sp_em_smt_tran_dlr_rslt_update(IN p_client_msg_key VARCHAR(40), IN p_date_rslt DATETIME,
	IN p_report_code VARCHAR(10), IN p_recipient_order INT)
BEGIN
	UPDATE em_smt_tran SET msg_status = '3', mt_report_code_ib = p_report_code, date_rslt = p_date_rslt, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key;
	IF ROW_COUNT() = 0 THEN
		CALL sp_em_log_update('em_smt_log_', CONCAT('SET mt_report_code_ib = ', QUOTE(p_report_code), ', date_rslt = ',
			QUOTE(p_date_rslt), ' WHERE mt_pr = ', QUOTE(p_client_msg_key)));
	END IF;
END //

DROP PROCEDURE IF EXISTS sp_em_smt_client_dlr_rslt_upd //
CREATE PROCEDURE sp_em_smt_client_dlr_rslt_upd(IN p_client_msg_key VARCHAR(40), IN p_date_rslt DATETIME,
	IN p_report_code VARCHAR(10), IN p_recipient_order INT)
BEGIN
	UPDATE em_smt_client SET msg_status = '3', mt_report_code_ib = p_report_code, date_rslt = p_date_rslt, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key AND mt_seq = p_recipient_order;
	IF ROW_COUNT() = 0 THEN
		CALL sp_em_log_update('em_smt_client_log_', CONCAT('SET mt_report_code_ib = ', QUOTE(p_report_code), ', date_rslt = ',
			QUOTE(p_date_rslt), ' WHERE mt_pr = ', QUOTE(p_client_msg_key), ' AND mt_seq = ', p_recipient_order));
	END IF;
END //

DROP PROCEDURE IF EXISTS sp_em_smt_tran_log_move //
CREATE PROCEDURE sp_em_smt_tran_log_move(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_tran_log_move('em_smt', p_emma_id, '');
END //

DROP PROCEDURE IF EXISTS sp_em_smt_client_log_move //
CREATE PROCEDURE sp_em_smt_client_log_move(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_client_log_move('em_smt', p_emma_id, '');
END //

-- fast: only rows requested within the last p_ttl minutes (older ones go with the daily past move)
DROP PROCEDURE IF EXISTS sp_em_smt_tran_log_move_fast //
CREATE PROCEDURE sp_em_smt_tran_log_move_fast(IN p_ttl INT, IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_tran_log_move('em_smt', p_emma_id, CONCAT(' AND t.date_client_req >= NOW() - INTERVAL ', p_ttl, ' MINUTE'));
END //

DROP PROCEDURE IF EXISTS sp_em_smt_client_log_move_fast //
CREATE PROCEDURE sp_em_smt_client_log_move_fast(IN p_ttl INT, IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_client_log_move('em_smt', p_emma_id, CONCAT(' AND t.reg_date >= NOW() - INTERVAL ', p_ttl, ' MINUTE'));
END //

-- past: the master's call finishes its broadcast recipients too (called before theirs), so that it moves in the same run
DROP PROCEDURE IF EXISTS sp_em_smt_tran_log_move_past //
CREATE PROCEDURE sp_em_smt_tran_log_move_past(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_past_finish('em_smt', 0, p_emma_id);
	CALL sp_em_past_finish('em_smt', 1, p_emma_id);
	CALL sp_em_tran_log_move('em_smt', p_emma_id, '');
END //

DROP PROCEDURE IF EXISTS sp_em_smt_client_log_move_past //
CREATE PROCEDURE sp_em_smt_client_log_move_past(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_past_finish('em_smt', 1, p_emma_id);
	CALL sp_em_client_log_move('em_smt', p_emma_id, '');
END //

-- TranDeleter: final rows and finished broadcast masters are deleted without logging. LogTransfer calls it
-- after its moves on the same connection: there the moves have deleted what they logged, and rows that
-- became final meanwhile (or belong to another EMMA) are left for the next move.
DROP PROCEDURE IF EXISTS sp_em_smt_tran_rslt_delete //
CREATE PROCEDURE sp_em_smt_tran_rslt_delete()
BEGIN
	IF @em_log_moved IS NULL THEN
		DELETE FROM em_smt_client WHERE msg_status = '3';
		DELETE t FROM em_smt_tran t WHERE t.msg_status = '3'
		    OR (t.broadcast_yn <> 'N' AND t.msg_status = '2' AND NOT EXISTS (SELECT 1 FROM em_smt_client c WHERE c.mt_pr = t.mt_pr));
	END IF;
END //

DROP PROCEDURE IF EXISTS sp_em_smt_log_create //
CREATE PROCEDURE sp_em_smt_log_create(IN p_yyyymm VARCHAR(6))
BEGIN
	CALL sp_em_log_table('em_smt_tran', CONCAT('em_smt_log_', p_yyyymm));
	CALL sp_em_log_table('em_smt_client', CONCAT('em_smt_client_log_', p_yyyymm));
END //

-- ------------------------------------------------------------------------------------------------
-- MMS / LMS MT (service_type '2' MMS with attachments, '3' LMS)
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_mmt_create //
CREATE PROCEDURE sp_em_mmt_create()
BEGIN
	CREATE TABLE IF NOT EXISTS em_mmt_tran (
		mt_pr				BIGINT		NOT NULL AUTO_INCREMENT,
		mt_refkey			VARCHAR(20),
		mt_id				VARCHAR(20),
		priority			CHAR(2)		NOT NULL DEFAULT 'S',
		msg_class			CHAR(2)		NOT NULL DEFAULT '1',
		date_client_req		DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		subject				VARCHAR(200),
		content_type		SMALLINT,
		content				MEDIUMTEXT,
		attach_file_group_key	INT		NOT NULL DEFAULT 0,
		callback			VARCHAR(25),
		service_type		CHAR(2)		NOT NULL DEFAULT '3',
		broadcast_yn		CHAR(1)		NOT NULL DEFAULT 'N',
		msg_status			CHAR(1)		NOT NULL DEFAULT '1',
		recipient_num		VARCHAR(25),
		recipient_net		SMALLINT,
		recipient_npsend	CHAR(1),
		country_code		VARCHAR(8),
		charset				VARCHAR(20),
		msg_type			SMALLINT,
		crypto_yn			CHAR(1),
		ttl					SMALLINT,
		client_sub_id		VARCHAR(40),
		origin_cid			VARCHAR(20),
		reg_date			DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		emma_id				VARCHAR(10),
		msg_key				VARCHAR(40),
		mt_report_code_ib	VARCHAR(10),
		mt_report_code_net	VARCHAR(10),
		rs_id				VARCHAR(20),
		carrier				INT,
		date_rslt			DATETIME,
		mt_res_cnt			INT,
		date_mt_sent		DATETIME,
		date_mt_report		DATETIME,
		PRIMARY KEY (mt_pr),
		KEY em_mmt_tran_idx1 (msg_status, priority, date_client_req),
		KEY em_mmt_tran_idx2 (emma_id, msg_status),
		KEY em_mmt_tran_idx3 (msg_key)
	) DEFAULT CHARSET = utf8mb4;
	CREATE TABLE IF NOT EXISTS em_mmt_client LIKE em_smt_client;
	-- attachments: file = file.path.mmsmt (emma.cf) + attach_file_subpath + attach_file_name; carrier 0 = all carriers
	CREATE TABLE IF NOT EXISTS em_mmt_file (
		attach_file_group_key	INT		NOT NULL,
		attach_file_seq			INT		NOT NULL,
		attach_file_carrier		INT		NOT NULL DEFAULT 0,
		attach_file_subpath		VARCHAR(100),
		attach_file_name		VARCHAR(255)	NOT NULL,
		reg_date				DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (attach_file_group_key, attach_file_seq)
	) DEFAULT CHARSET = utf8mb4;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_select //
CREATE PROCEDURE sp_em_mmt_tran_select(IN p_priority VARCHAR(2), IN p_ttl INT, IN p_emma_id VARCHAR(10), IN p_ban_check VARCHAR(1))
BEGIN
	UPDATE em_mmt_tran t LEFT JOIN em_mmt_client c ON c.mt_pr = t.mt_pr AND c.msg_status = '1'
	   SET t.msg_status = '3', t.mt_report_code_ib = '2000', t.emma_id = p_emma_id, t.date_mt_report = NOW(),
	       c.msg_status = '3', c.mt_report_code_ib = '2000', c.date_mt_report = NOW()
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND (t.emma_id IS NULL OR t.emma_id = p_emma_id)
	   AND t.date_client_req < NOW() - INTERVAL IF(t.ttl > 0, t.ttl, p_ttl) MINUTE;
	UPDATE em_mmt_tran SET emma_id = p_emma_id
	 WHERE msg_status = '1' AND priority = p_priority AND emma_id IS NULL AND date_client_req <= NOW()
	 ORDER BY mt_pr LIMIT 500;
	SELECT t.mt_pr, t.mt_refkey, t.subject, t.content_type, t.content, t.broadcast_yn, t.callback, t.recipient_num,
		t.recipient_net, t.recipient_npsend, t.country_code, t.date_client_req, t.reg_date, t.charset, t.msg_class,
		t.attach_file_group_key, t.msg_type, t.crypto_yn, t.service_type, t.ttl, t.client_sub_id, b.ban_type, b.send_yn, t.origin_cid
	  FROM em_mmt_tran t
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = t.service_type AND b.ban_type = 'R' AND b.content = t.recipient_num
	 WHERE t.msg_status = '1' AND t.priority = p_priority AND t.emma_id = p_emma_id AND t.date_client_req <= NOW()
	 ORDER BY t.mt_pr LIMIT 500;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_client_select //
CREATE PROCEDURE sp_em_mmt_client_select(IN p_mt_pr VARCHAR(20), IN p_service_type VARCHAR(2), IN p_ban_check VARCHAR(1))
BEGIN
	SELECT c.mt_pr, c.mt_seq, c.recipient_num, c.recipient_net, c.recipient_npsend, c.country_code,
		c.change_word1, c.change_word2, c.change_word3, c.change_word4, c.change_word5, b.ban_type, b.send_yn
	  FROM em_mmt_client c
	  LEFT JOIN em_banlist b ON p_ban_check = 'Y' AND b.service_type = p_service_type AND b.ban_type = 'R' AND b.content = c.recipient_num
	 WHERE c.mt_pr = p_mt_pr AND c.msg_status = '1'
	 ORDER BY c.mt_seq LIMIT 100;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_update //
CREATE PROCEDURE sp_em_mmt_update(IN p_table_divi VARCHAR(1), IN p_flag VARCHAR(1), IN p_mt_pr VARCHAR(20), IN p_mt_seq INT,
	IN p_msg_status VARCHAR(1), IN p_report_code VARCHAR(10), IN p_send_date VARCHAR(20), IN p_msg_key VARCHAR(40))
BEGIN
	IF p_table_divi = 'D' THEN
		UPDATE em_mmt_client SET msg_status = p_msg_status, mt_report_code_ib = IFNULL(NULLIF(p_report_code, ''), mt_report_code_ib),
			msg_key = p_msg_key, date_mt_sent = NOW()
		 WHERE mt_pr = p_mt_pr AND mt_seq = p_mt_seq;
	ELSE
		UPDATE em_mmt_tran SET msg_status = p_msg_status, mt_report_code_ib = IFNULL(NULLIF(p_report_code, ''), mt_report_code_ib),
			msg_key = p_msg_key, date_mt_sent = NOW()
		 WHERE mt_pr = p_mt_pr;
	END IF;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_file_select //
CREATE PROCEDURE sp_em_mmt_file_select(IN p_attach_file_group_key INT)
BEGIN
	SELECT attach_file_carrier, attach_file_subpath, attach_file_name, attach_file_seq
	  FROM em_mmt_file WHERE attach_file_group_key = p_attach_file_group_key ORDER BY attach_file_seq;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_rslt_update //
CREATE PROCEDURE sp_em_mmt_tran_rslt_update(IN p_report_code VARCHAR(10), IN p_net_code VARCHAR(10), IN p_rs_id VARCHAR(20),
	IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT, IN p_carrier INT, IN p_date_rslt DATETIME, IN p_mt_res_cnt INT)
BEGIN
	UPDATE em_mmt_tran SET msg_status = '3', mt_report_code_ib = p_report_code, mt_report_code_net = NULLIF(p_net_code, ''),
		rs_id = p_rs_id, carrier = p_carrier, date_rslt = p_date_rslt, mt_res_cnt = p_mt_res_cnt, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key;
	-- a broadcast master refused before sending (e.g. E921) finishes its waiting recipients with its code
	UPDATE em_mmt_client SET msg_status = '3', mt_report_code_ib = p_report_code, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key AND msg_status = '1';
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_client_rslt_update //
CREATE PROCEDURE sp_em_mmt_client_rslt_update(IN p_report_code VARCHAR(10), IN p_net_code VARCHAR(10), IN p_rs_id VARCHAR(20),
	IN p_client_msg_key VARCHAR(40), IN p_recipient_order INT, IN p_carrier INT, IN p_date_rslt DATETIME, IN p_mt_res_cnt INT)
BEGIN
	UPDATE em_mmt_client SET msg_status = '3', mt_report_code_ib = p_report_code, mt_report_code_net = NULLIF(p_net_code, ''),
		rs_id = p_rs_id, carrier = p_carrier, date_rslt = p_date_rslt, mt_res_cnt = p_mt_res_cnt, date_mt_report = NOW()
	 WHERE mt_pr = p_client_msg_key AND mt_seq = p_recipient_order;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_log_move //
CREATE PROCEDURE sp_em_mmt_tran_log_move(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_tran_log_move('em_mmt', p_emma_id, '');
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_client_log_move //
CREATE PROCEDURE sp_em_mmt_client_log_move(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_client_log_move('em_mmt', p_emma_id, '');
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_log_move_fast //
CREATE PROCEDURE sp_em_mmt_tran_log_move_fast(IN p_ttl INT, IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_tran_log_move('em_mmt', p_emma_id, CONCAT(' AND t.date_client_req >= NOW() - INTERVAL ', p_ttl, ' MINUTE'));
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_client_log_move_fast //
CREATE PROCEDURE sp_em_mmt_client_log_move_fast(IN p_ttl INT, IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_client_log_move('em_mmt', p_emma_id, CONCAT(' AND t.reg_date >= NOW() - INTERVAL ', p_ttl, ' MINUTE'));
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_log_move_past //
CREATE PROCEDURE sp_em_mmt_tran_log_move_past(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_past_finish('em_mmt', 0, p_emma_id);
	CALL sp_em_past_finish('em_mmt', 1, p_emma_id);
	CALL sp_em_tran_log_move('em_mmt', p_emma_id, '');
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_client_log_move_past //
CREATE PROCEDURE sp_em_mmt_client_log_move_past(IN p_emma_id VARCHAR(10))
BEGIN
	CALL sp_em_past_finish('em_mmt', 1, p_emma_id);
	CALL sp_em_client_log_move('em_mmt', p_emma_id, '');
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_tran_rslt_delete //
CREATE PROCEDURE sp_em_mmt_tran_rslt_delete()
BEGIN
	IF @em_log_moved IS NULL THEN
		DELETE FROM em_mmt_client WHERE msg_status = '3';
		DELETE t FROM em_mmt_tran t WHERE t.msg_status = '3'
		    OR (t.broadcast_yn <> 'N' AND t.msg_status = '2' AND NOT EXISTS (SELECT 1 FROM em_mmt_client c WHERE c.mt_pr = t.mt_pr));
	END IF;
END //

DROP PROCEDURE IF EXISTS sp_em_mmt_log_create //
CREATE PROCEDURE sp_em_mmt_log_create(IN p_yyyymm VARCHAR(6))
BEGIN
	CALL sp_em_log_table('em_mmt_tran', CONCAT('em_mmt_log_', p_yyyymm));
	CALL sp_em_log_table('em_mmt_client', CONCAT('em_mmt_client_log_', p_yyyymm));
END //

-- ------------------------------------------------------------------------------------------------
-- SMS MO / MMS MO (msg_status '3' normal, 'E' code conversion failed)
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_smo_create //
CREATE PROCEDURE sp_em_smo_create()
BEGIN
	CREATE TABLE IF NOT EXISTS em_smo_tran (
		mo_pr			BIGINT		NOT NULL AUTO_INCREMENT,
		rs_id			VARCHAR(20),
		client_msg_key	VARCHAR(100),
		mo_num			VARCHAR(80),
		emo_num			VARCHAR(80),
		originator		VARCHAR(80),
		callback		VARCHAR(80),
		msg_status		CHAR(1),
		content			TEXT,
		date_mo			DATETIME,
		carrier			INT,
		ems_value		INT,
		emma_id			VARCHAR(10),
		reg_date		DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (mo_pr),
		KEY em_smo_tran_idx1 (date_mo)
	) DEFAULT CHARSET = utf8mb4;
END //

DROP PROCEDURE IF EXISTS sp_em_mmo_create //
CREATE PROCEDURE sp_em_mmo_create()
BEGIN
	CREATE TABLE IF NOT EXISTS em_mmo_tran (
		mo_pr			BIGINT		NOT NULL AUTO_INCREMENT,
		rs_id			VARCHAR(20),
		client_msg_key	VARCHAR(100),
		mo_num			VARCHAR(80),
		emo_num			VARCHAR(80),
		originator		VARCHAR(80),
		callback		VARCHAR(80),
		msg_status		CHAR(1),
		subject			VARCHAR(200),
		content			MEDIUMTEXT,
		date_mo			DATETIME,
		carrier			INT,
		emma_id			VARCHAR(10),
		reg_date		DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (mo_pr),
		KEY em_mmo_tran_idx1 (date_mo),
		KEY em_mmo_tran_idx2 (client_msg_key)
	) DEFAULT CHARSET = utf8mb4;
	-- attachments saved under attach_file_subpath (yyyyMMdd/) of the MMS MO folder
	CREATE TABLE IF NOT EXISTS em_mmo_file (
		client_msg_key		VARCHAR(100)	NOT NULL,
		mo_seq				INT			NOT NULL,
		date_mo				DATETIME,
		attach_file_key		VARCHAR(255),
		attach_file_subpath	VARCHAR(100),
		attach_file_name	VARCHAR(255),
		attach_file_size	INT,
		attach_file_type	VARCHAR(20),
		reg_date			DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (client_msg_key, mo_seq)
	) DEFAULT CHARSET = utf8mb4;
END //

DROP PROCEDURE IF EXISTS sp_em_smo_log_create //
CREATE PROCEDURE sp_em_smo_log_create(IN p_yyyymm VARCHAR(6))
BEGIN
	CALL sp_em_log_table('em_smo_tran', CONCAT('em_smo_log_', p_yyyymm));
END //

DROP PROCEDURE IF EXISTS sp_em_mmo_log_create //
CREATE PROCEDURE sp_em_mmo_log_create(IN p_yyyymm VARCHAR(6))
BEGIN
	CALL sp_em_log_table('em_mmo_tran', CONCAT('em_mmo_log_', p_yyyymm));
END //

DROP PROCEDURE IF EXISTS sp_em_smo_tran_insert //
CREATE PROCEDURE sp_em_smo_tran_insert(IN p_rs_id VARCHAR(20), IN p_client_msg_key VARCHAR(100), IN p_mo_num VARCHAR(80),
	IN p_emo_num VARCHAR(80), IN p_originator VARCHAR(80), IN p_callback VARCHAR(80), IN p_msg_status VARCHAR(1),
	IN p_content TEXT, IN p_date_mo DATETIME, IN p_carrier INT, IN p_ems_value INT, IN p_emma_id VARCHAR(10))
BEGIN
	INSERT INTO em_smo_tran (rs_id, client_msg_key, mo_num, emo_num, originator, callback, msg_status, content, date_mo,
		carrier, ems_value, emma_id)
	VALUES (p_rs_id, p_client_msg_key, p_mo_num, p_emo_num, p_originator, p_callback, p_msg_status, p_content, p_date_mo,
		p_carrier, p_ems_value, p_emma_id);
END //

DROP PROCEDURE IF EXISTS sp_em_mmo_tran_insert //
CREATE PROCEDURE sp_em_mmo_tran_insert(IN p_rs_id VARCHAR(20), IN p_client_msg_key VARCHAR(100), IN p_mo_num VARCHAR(80),
	IN p_emo_num VARCHAR(80), IN p_originator VARCHAR(80), IN p_callback VARCHAR(80), IN p_msg_status VARCHAR(1),
	IN p_subject VARCHAR(200), IN p_content MEDIUMTEXT, IN p_date_mo DATETIME, IN p_carrier INT, IN p_emma_id VARCHAR(10))
BEGIN
	INSERT INTO em_mmo_tran (rs_id, client_msg_key, mo_num, emo_num, originator, callback, msg_status, subject, content, date_mo,
		carrier, emma_id)
	VALUES (p_rs_id, p_client_msg_key, p_mo_num, p_emo_num, p_originator, p_callback, p_msg_status, p_subject, p_content, p_date_mo,
		p_carrier, p_emma_id);
END //

DROP PROCEDURE IF EXISTS sp_em_mmo_file_insert //
CREATE PROCEDURE sp_em_mmo_file_insert(IN p_date_mo DATETIME, IN p_client_msg_key VARCHAR(100), IN p_mo_seq INT,
	IN p_attach_file_key VARCHAR(255), IN p_attach_file_subpath VARCHAR(100), IN p_attach_file_name VARCHAR(255),
	IN p_attach_file_size INT, IN p_attach_file_type VARCHAR(20))
BEGIN
	INSERT INTO em_mmo_file (date_mo, client_msg_key, mo_seq, attach_file_key, attach_file_subpath, attach_file_name,
		attach_file_size, attach_file_type)
	VALUES (p_date_mo, p_client_msg_key, p_mo_seq, p_attach_file_key, p_attach_file_subpath, p_attach_file_name,
		p_attach_file_size, p_attach_file_type);
END //

-- ------------------------------------------------------------------------------------------------
-- monitor (SessionMonitor): one row per worker session; service_type '0' SMS side, '1' MMS side
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_mon_create //
CREATE PROCEDURE sp_em_mon_create()
BEGIN
	CREATE TABLE IF NOT EXISTS em_status (
		emma_id			VARCHAR(10)	NOT NULL,
		prc_name		VARCHAR(20)	NOT NULL,
		prc_pid			VARCHAR(20)	NOT NULL,
		service_type	CHAR(1)		NOT NULL,
		conn_time		DATETIME,
		conn_gw_info	VARCHAR(21),
		cnt_today		INT			NOT NULL DEFAULT 0,
		cnt_total		INT			NOT NULL DEFAULT 0,
		cnt_recent1		INT			NOT NULL DEFAULT 0,
		cnt_recent10	INT			NOT NULL DEFAULT 0,
		que_size		INT			NOT NULL DEFAULT 0,
		update_time		DATETIME,
		PRIMARY KEY (emma_id, prc_name, prc_pid, service_type)
	) DEFAULT CHARSET = utf8mb4;
END //

DROP PROCEDURE IF EXISTS sp_em_mon_status_delete_all //
CREATE PROCEDURE sp_em_mon_status_delete_all(IN p_emma_id VARCHAR(10))
BEGIN
	DELETE FROM em_status WHERE emma_id = p_emma_id;
END //

-- p_conn_time 'yyyy-MM-dd HH:mm:ss'
DROP PROCEDURE IF EXISTS sp_em_mon_status_insert //
CREATE PROCEDURE sp_em_mon_status_insert(IN p_emma_id VARCHAR(10), IN p_prc_name VARCHAR(20), IN p_prc_pid VARCHAR(20),
	IN p_service_type VARCHAR(1), IN p_conn_time VARCHAR(19), IN p_conn_gw_info VARCHAR(21))
BEGIN
	REPLACE INTO em_status (emma_id, prc_name, prc_pid, service_type, conn_time, conn_gw_info, update_time)
	VALUES (p_emma_id, p_prc_name, p_prc_pid, p_service_type, NULLIF(TRIM(p_conn_time), ''), p_conn_gw_info, NOW());
END //

DROP PROCEDURE IF EXISTS sp_em_mon_status_update //
CREATE PROCEDURE sp_em_mon_status_update(IN p_emma_id VARCHAR(10), IN p_prc_name VARCHAR(20), IN p_prc_pid VARCHAR(20),
	IN p_service_type VARCHAR(1), IN p_cnt_today INT, IN p_cnt_total INT, IN p_cnt_recent1 INT, IN p_cnt_recent10 INT, IN p_que_size INT)
BEGIN
	UPDATE em_status SET cnt_today = p_cnt_today, cnt_total = p_cnt_total, cnt_recent1 = p_cnt_recent1,
		cnt_recent10 = p_cnt_recent10, que_size = p_que_size, update_time = NOW()
	 WHERE emma_id = p_emma_id AND prc_name = p_prc_name AND prc_pid = p_prc_pid AND service_type = p_service_type;
END //

DROP PROCEDURE IF EXISTS sp_em_mon_status_delete //
CREATE PROCEDURE sp_em_mon_status_delete(IN p_emma_id VARCHAR(10), IN p_prc_name VARCHAR(20), IN p_prc_pid VARCHAR(20),
	IN p_service_type VARCHAR(1))
BEGIN
	DELETE FROM em_status
	 WHERE emma_id = p_emma_id AND prc_name = p_prc_name AND prc_pid = p_prc_pid AND service_type = p_service_type;
END //

-- ------------------------------------------------------------------------------------------------
-- statistics (StatisticsScheduler, daily): yesterday's counts per service type and result code.
-- MT from the log tables of that month (broadcast clients counted under their master's service type),
-- MO ('4' SMS, '5' MMS) from the MO tables by msg_status.
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_stat_create //
CREATE PROCEDURE sp_em_stat_create()
BEGIN
	CREATE TABLE IF NOT EXISTS em_statistics (
		stat_date		DATE		NOT NULL,
		service_type	CHAR(1)		NOT NULL,
		report_code		VARCHAR(10)	NOT NULL,
		cnt				INT			NOT NULL,
		reg_date		DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (stat_date, service_type, report_code)
	) DEFAULT CHARSET = utf8mb4;
END //

DROP PROCEDURE IF EXISTS sp_em_stat_mt //
CREATE PROCEDURE sp_em_stat_mt(IN p_mt VARCHAR(10), IN p_day DATE, IN p_types VARCHAR(10))
BEGIN
	DECLARE v_log VARCHAR(64) DEFAULT CONCAT(p_mt, '_log_', DATE_FORMAT(p_day, '%Y%m'));
	DECLARE v_clog VARCHAR(64) DEFAULT CONCAT(p_mt, '_client_log_', DATE_FORMAT(p_day, '%Y%m'));
	DECLARE v_lo VARCHAR(12) DEFAULT QUOTE(p_day);
	DECLARE v_hi VARCHAR(12) DEFAULT QUOTE(p_day + INTERVAL 1 DAY);
	IF p_types <> '' AND 2 = (SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name IN (v_log, v_clog)) THEN
		CALL sp_em_exec(CONCAT('INSERT INTO em_statistics (stat_date, service_type, report_code, cnt) SELECT ', v_lo,
			', service_type, code, COUNT(*) FROM (SELECT t.service_type, IFNULL(t.mt_report_code_ib, '''') code FROM ', v_log,
			' t WHERE t.broadcast_yn = ''N'' AND t.reg_date >= ', v_lo, ' AND t.reg_date < ', v_hi,
			' UNION ALL SELECT t.service_type, IFNULL(c.mt_report_code_ib, '''') FROM ', v_clog, ' c JOIN ', v_log,
			' t ON t.mt_pr = c.mt_pr WHERE c.reg_date >= ', v_lo, ' AND c.reg_date < ', v_hi,
			') s WHERE FIND_IN_SET(service_type, ', QUOTE(p_types), ') GROUP BY service_type, code'));
	END IF;
END //

-- p_sms_mt, p_url_mt, p_mms_mt, p_sms_mo, p_mms_mo: 'Y' / 'N'
DROP PROCEDURE IF EXISTS sp_em_stat_execute //
CREATE PROCEDURE sp_em_stat_execute(IN p_sms_mt VARCHAR(1), IN p_url_mt VARCHAR(1), IN p_mms_mt VARCHAR(1),
	IN p_sms_mo VARCHAR(1), IN p_mms_mo VARCHAR(1))
BEGIN
	DECLARE v_day DATE DEFAULT CURDATE() - INTERVAL 1 DAY;
	DELETE FROM em_statistics WHERE stat_date = v_day;
	CALL sp_em_stat_mt('em_smt', v_day, CONCAT_WS(',', IF(p_sms_mt = 'Y', '0', NULL), IF(p_url_mt = 'Y', '1', NULL)));
	CALL sp_em_stat_mt('em_mmt', v_day, IF(p_mms_mt = 'Y', '2,3', ''));
	IF p_sms_mo = 'Y' THEN
		INSERT INTO em_statistics (stat_date, service_type, report_code, cnt)
		SELECT v_day, '4', IFNULL(msg_status, ''), COUNT(*) FROM em_smo_tran
		 WHERE date_mo >= v_day AND date_mo < v_day + INTERVAL 1 DAY GROUP BY msg_status;
	END IF;
	IF p_mms_mo = 'Y' THEN
		INSERT INTO em_statistics (stat_date, service_type, report_code, cnt)
		SELECT v_day, '5', IFNULL(msg_status, ''), COUNT(*) FROM em_mmo_tran
		 WHERE date_mo >= v_day AND date_mo < v_day + INTERVAL 1 DAY GROUP BY msg_status;
	END IF;
END //

-- ------------------------------------------------------------------------------------------------
-- test rows for ib.emma.main.TestMT (p_date_client_req 'yyyy-MM-dd HH:mm:ss'; broad: p_count client rows, at least 1)
-- ------------------------------------------------------------------------------------------------
DROP PROCEDURE IF EXISTS sp_em_test_smt //
CREATE PROCEDURE sp_em_test_smt(IN p_service_type VARCHAR(2), IN p_priority VARCHAR(2), IN p_date_client_req VARCHAR(19),
	IN p_content VARCHAR(4000), IN p_recipient_num VARCHAR(25), IN p_crypto_yn VARCHAR(1))
BEGIN
	INSERT INTO em_smt_tran (priority, date_client_req, content, callback, service_type, broadcast_yn, recipient_num, country_code, crypto_yn)
	VALUES (p_priority, p_date_client_req, p_content, '01000000001', p_service_type, 'N', p_recipient_num, '82', p_crypto_yn);
END //

DROP PROCEDURE IF EXISTS sp_em_test_smt_broad //
CREATE PROCEDURE sp_em_test_smt_broad(IN p_service_type VARCHAR(2), IN p_priority VARCHAR(2), IN p_date_client_req VARCHAR(19),
	IN p_content VARCHAR(4000), IN p_recipient_num VARCHAR(25), IN p_crypto_yn VARCHAR(1), IN p_count INT)
BEGIN
	DECLARE v_pr BIGINT;
	DECLARE v_seq INT DEFAULT 1;
	INSERT INTO em_smt_tran (priority, date_client_req, content, callback, service_type, broadcast_yn, msg_status, country_code, crypto_yn)
	VALUES (p_priority, p_date_client_req, p_content, '01000000001', p_service_type, 'Y', '9', '82', p_crypto_yn);
	SET v_pr = LAST_INSERT_ID();
	WHILE v_seq <= GREATEST(p_count, 1) DO
		INSERT INTO em_smt_client (mt_pr, mt_seq, recipient_num, country_code) VALUES (v_pr, v_seq, p_recipient_num, '82');
		SET v_seq = v_seq + 1;
	END WHILE;
	UPDATE em_smt_tran SET msg_status = '1' WHERE mt_pr = v_pr;
END //

-- an MMS (service type 2) names one file, test.jpg under file.path.mmsmt, in a new attachment group; else p_group 0
DROP PROCEDURE IF EXISTS sp_em_test_mmt_file //
CREATE PROCEDURE sp_em_test_mmt_file(IN p_service_type VARCHAR(2), OUT p_group INT)
BEGIN
	SET p_group = 0;
	IF p_service_type = '2' THEN
		SELECT COALESCE(MAX(attach_file_group_key), 0) + 1 INTO p_group FROM em_mmt_file;
		INSERT INTO em_mmt_file (attach_file_group_key, attach_file_seq, attach_file_subpath, attach_file_name) VALUES (p_group, 1, '', 'test.jpg');
	END IF;
END //

DROP PROCEDURE IF EXISTS sp_em_test_mmt //
CREATE PROCEDURE sp_em_test_mmt(IN p_service_type VARCHAR(2), IN p_priority VARCHAR(2), IN p_date_client_req VARCHAR(19),
	IN p_content MEDIUMTEXT, IN p_recipient_num VARCHAR(25), IN p_crypto_yn VARCHAR(1))
BEGIN
	DECLARE v_group INT;
	CALL sp_em_test_mmt_file(p_service_type, v_group);
	INSERT INTO em_mmt_tran (priority, date_client_req, subject, content, callback, service_type, broadcast_yn, recipient_num, country_code, crypto_yn,
		attach_file_group_key)
	VALUES (p_priority, p_date_client_req, 'test subject', p_content, '01000000001', p_service_type, 'N', p_recipient_num, '82', p_crypto_yn, v_group);
END //

DROP PROCEDURE IF EXISTS sp_em_test_mmt_broad //
CREATE PROCEDURE sp_em_test_mmt_broad(IN p_service_type VARCHAR(2), IN p_priority VARCHAR(2), IN p_date_client_req VARCHAR(19),
	IN p_content MEDIUMTEXT, IN p_recipient_num VARCHAR(25), IN p_crypto_yn VARCHAR(1), IN p_count INT)
BEGIN
	DECLARE v_pr BIGINT;
	DECLARE v_seq INT DEFAULT 1;
	DECLARE v_group INT;
	CALL sp_em_test_mmt_file(p_service_type, v_group);
	INSERT INTO em_mmt_tran (priority, date_client_req, subject, content, callback, service_type, broadcast_yn, msg_status, country_code, crypto_yn,
		attach_file_group_key)
	VALUES (p_priority, p_date_client_req, 'test subject', p_content, '01000000001', p_service_type, 'Y', '9', '82', p_crypto_yn, v_group);
	SET v_pr = LAST_INSERT_ID();
	WHILE v_seq <= GREATEST(p_count, 1) DO
		INSERT INTO em_mmt_client (mt_pr, mt_seq, recipient_num, country_code) VALUES (v_pr, v_seq, p_recipient_num, '82');
		SET v_seq = v_seq + 1;
	END WHILE;
	UPDATE em_mmt_tran SET msg_status = '1' WHERE mt_pr = v_pr;
END //

DELIMITER ;

-- every table exists after loading (the MO tables are never created by the agent itself)
CALL sp_em_common_create();
CALL sp_em_smt_create();
CALL sp_em_mmt_create();
CALL sp_em_smo_create();
CALL sp_em_mmo_create();
CALL sp_em_mon_create();
CALL sp_em_stat_create();

-- ------------------------------------------------------------------------------------------------
-- Socket server (emma.cf sockserver.use=1, ib.emma.sockserver.worker.IBSockServer; MariaDB/MySQL only)
-- A socket client's message is stored as a queued ('2') row of em_smt_tran / em_mmt_tran with no emma_id
-- (so the log move of the collectors' rows leaves it) and a row of em_sock_tran naming the client.
-- Once the row is final ('3') the result select hands it to the client's result queue; the result update
-- then drops the em_sock_tran row and moves the tran row to its log table. TranDeleter (sp_em_*_tran_rslt_delete)
-- deletes final rows whether or not their result has reached the client: don't run it with the socket server.
-- ------------------------------------------------------------------------------------------------
DELIMITER //

DROP PROCEDURE IF EXISTS sp_em_sock_create //
CREATE PROCEDURE sp_em_sock_create()
BEGIN
	-- mt_kind 'S' em_smt_tran, 'M' em_mmt_tran
	CREATE TABLE IF NOT EXISTS em_sock_tran (
		mt_kind		CHAR(1)		NOT NULL,
		mt_pr		BIGINT		NOT NULL,
		client_id	VARCHAR(20)	NOT NULL,
		client_key	VARCHAR(40),
		reg_date	DATETIME	NOT NULL DEFAULT CURRENT_TIMESTAMP,
		PRIMARY KEY (mt_kind, mt_pr)
	) DEFAULT CHARSET = utf8mb4;
END //

-- p_type '0' SMS, '1' URL
DROP PROCEDURE IF EXISTS sp_em_sock_smt_insert //
CREATE PROCEDURE sp_em_sock_smt_insert(IN p_type VARCHAR(2), IN p_recipient VARCHAR(25), IN p_callback VARCHAR(25),
	IN p_content VARCHAR(4000), IN p_client_id VARCHAR(20), IN p_client_key VARCHAR(40), IN p_mt_refkey VARCHAR(20))
BEGIN
	INSERT INTO em_smt_tran (mt_refkey, content, callback, service_type, msg_status, recipient_num, date_mt_sent)
	VALUES (NULLIF(p_mt_refkey, ''), p_content, p_callback, p_type, '2', p_recipient, NOW());
	INSERT INTO em_sock_tran (mt_kind, mt_pr, client_id, client_key) VALUES ('S', LAST_INSERT_ID(), p_client_id, p_client_key);
	SELECT mt_pr FROM em_sock_tran WHERE mt_kind = 'S' AND mt_pr = LAST_INSERT_ID();
END //

-- p_type '2' MMS (attachments), '3' LMS
DROP PROCEDURE IF EXISTS sp_em_sock_mmt_insert //
CREATE PROCEDURE sp_em_sock_mmt_insert(IN p_type VARCHAR(2), IN p_recipient VARCHAR(25), IN p_callback VARCHAR(25),
	IN p_subject VARCHAR(200), IN p_content MEDIUMTEXT, IN p_msg_class VARCHAR(2), IN p_client_id VARCHAR(20),
	IN p_client_key VARCHAR(40), IN p_mt_refkey VARCHAR(20), IN p_recipient_net INT, IN p_group_key INT)
BEGIN
	INSERT INTO em_mmt_tran (mt_refkey, msg_class, subject, content, attach_file_group_key, callback, service_type, msg_status,
		recipient_num, recipient_net, date_mt_sent)
	VALUES (NULLIF(p_mt_refkey, ''), p_msg_class, p_subject, p_content, p_group_key, p_callback, p_type, '2',
		p_recipient, NULLIF(p_recipient_net, -1), NOW());
	INSERT INTO em_sock_tran (mt_kind, mt_pr, client_id, client_key) VALUES ('M', LAST_INSERT_ID(), p_client_id, p_client_key);
	SELECT mt_pr FROM em_sock_tran WHERE mt_kind = 'M' AND mt_pr = LAST_INSERT_ID();
END //

-- p_group_key 0: a new group (returned)
DROP PROCEDURE IF EXISTS sp_em_sock_mmt_file_group_insert //
CREATE PROCEDURE sp_em_sock_mmt_file_group_insert(IN p_group_key INT, IN p_seq INT, IN p_subpath VARCHAR(100),
	IN p_name VARCHAR(255), IN p_carrier INT)
BEGIN
	DECLARE v_key INT DEFAULT p_group_key;
	IF v_key = 0 THEN
		SELECT IFNULL(MAX(attach_file_group_key), 0) + 1 INTO v_key FROM em_mmt_file FOR UPDATE;
	END IF;
	INSERT INTO em_mmt_file (attach_file_group_key, attach_file_seq, attach_file_carrier, attach_file_subpath, attach_file_name)
	VALUES (v_key, p_seq, p_carrier, p_subpath, p_name);
	SELECT v_key AS attach_file_group_key;
END //

DROP PROCEDURE IF EXISTS sp_em_sock_mmt_file_group_select //
CREATE PROCEDURE sp_em_sock_mmt_file_group_select(IN p_group_key INT)
BEGIN
	SELECT attach_file_seq, attach_file_name FROM em_mmt_file WHERE attach_file_group_key = p_group_key ORDER BY attach_file_seq;
END //

DROP PROCEDURE IF EXISTS sp_em_sock_smt_rslt_select //
CREATE PROCEDURE sp_em_sock_smt_rslt_select()
BEGIN
	SELECT t.mt_pr, t.service_type, t.recipient_num, t.mt_report_code_ib AS mt_report_code_client, IFNULL(t.carrier, 0) AS carrier,
		t.date_rslt, s.client_id, s.client_key, t.rs_id, t.mt_report_code_net AS mt_report_msg
	  FROM em_sock_tran s JOIN em_smt_tran t ON t.mt_pr = s.mt_pr
	 WHERE s.mt_kind = 'S' AND t.msg_status = '3' ORDER BY s.mt_pr LIMIT 500;
END //

DROP PROCEDURE IF EXISTS sp_em_sock_mmt_rslt_select //
CREATE PROCEDURE sp_em_sock_mmt_rslt_select()
BEGIN
	SELECT t.mt_pr, t.service_type, t.recipient_num, t.mt_report_code_ib AS mt_report_code_client, IFNULL(t.carrier, 0) AS carrier,
		t.date_rslt, s.client_id, s.client_key, t.rs_id, t.mt_report_code_net AS mt_report_msg
	  FROM em_sock_tran s JOIN em_mmt_tran t ON t.mt_pr = s.mt_pr
	 WHERE s.mt_kind = 'M' AND t.msg_status = '3' ORDER BY s.mt_pr LIMIT 500;
END //

-- p_client_msg_key: mt_pr
DROP PROCEDURE IF EXISTS sp_em_sock_smt_rslt_update //
CREATE PROCEDURE sp_em_sock_smt_rslt_update(IN p_client_msg_key VARCHAR(40), IN p_client_key VARCHAR(40), IN p_client_id VARCHAR(20))
BEGIN
	DECLARE v_moved INT DEFAULT @em_log_moved;	-- the log move marks the connection; TranDeleter's may be this one (db.share)
	DELETE FROM em_sock_tran WHERE mt_kind = 'S' AND mt_pr = p_client_msg_key;
	CALL sp_em_log_move('em_smt_tran', 'mt_pr', CONCAT('t.mt_pr = ', CAST(p_client_msg_key AS UNSIGNED), ' AND t.msg_status = ''3'''));
	SET @em_log_moved = v_moved;
END //

DROP PROCEDURE IF EXISTS sp_em_sock_mmt_rslt_update //
CREATE PROCEDURE sp_em_sock_mmt_rslt_update(IN p_client_msg_key VARCHAR(40), IN p_client_key VARCHAR(40), IN p_client_id VARCHAR(20))
BEGIN
	DECLARE v_moved INT DEFAULT @em_log_moved;	-- the log move marks the connection; TranDeleter's may be this one (db.share)
	DELETE FROM em_sock_tran WHERE mt_kind = 'M' AND mt_pr = p_client_msg_key;
	CALL sp_em_log_move('em_mmt_tran', 'mt_pr', CONCAT('t.mt_pr = ', CAST(p_client_msg_key AS UNSIGNED), ' AND t.msg_status = ''3'''));
	SET @em_log_moved = v_moved;
END //

DELIMITER ;

CALL sp_em_sock_create();

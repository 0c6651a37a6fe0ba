/*
 * Inserts broadcast SMS test data as parent rows in em_smt_tran, each followed by its recipient
 * rows in em_smt_client. The recipient rows are linked by mt_pr and numbered by mt_seq. Connection
 * settings come from db.cf. Four consecutive blocks each insert count1 parents with count2
 * recipients apiece. All four blocks share one running index, which starts at start_index and
 * supplies mt_pr values. Each block draws recipient numbers from its own seed through
 * StringUtil.addStr.
 */
package ib.emma.ztest.mssql2005;

import ib.frame.conf.IBConfiguration;
import ib.frame.util.StopWatch;
import ib.frame.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 *
 * SMS MT Broadcasting Test Data Generator
 * em_smt_tran, em_smt_client
 *
 */
public class InsertSmtBroad {


    /**
     * At least five arguments are expected: H/E, a 14-digit yyyymmddhh24miss time, count1, count2
     * and start_index. In total the run inserts 4 × count1 parent rows and 4 × count1 × count2
     * recipient rows.
     */
    public static void main(String[] args) throws Exception {
        IBConfiguration dbConf = IBConfiguration.getInstance("db.cf");
        Connection      conn   = null;
        PreparedStatement pstmt1 = null;
        PreparedStatement pstmt2 = null;

        String dbDriver = null;
        String dbUrl    = null;
        String dbUser   = null;
        String dbPass   = null;
        String sql1     = null;
        String sql2     = null;

        String phoneNum1 = "01110000000";
        String phoneNum2 = "01610000000";
        String phoneNum3 = "01910000000";
        String phoneNum4 = "01020000000";

        String content = "한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~@#$$%ABCDEabcde~~@#$$%한글테스트~~";

        try {

            if( args.length < 5 ){
            	System.out.println("invalid parameter, H/E, yyyymmddhh24miss, count1, count2, start_index ");
            	System.exit(1);
            }

            // The compact time is reshaped by fixed substring positions into "yyyy-mm-dd
            // hh:mi:ss". Digits 0–4, 4–6, 6–8, 8–10, 10–12 and 12–14 are joined with "-", " " and
            // ":".
            String strDateClientReq = "";
            strDateClientReq += args[1].substring(0,4);
            strDateClientReq += "-";
            strDateClientReq += args[1].substring(4,6);
            strDateClientReq += "-";
            strDateClientReq += args[1].substring(6,8);
            strDateClientReq += " ";
            strDateClientReq += args[1].substring(8,10);
            strDateClientReq += ":";
            strDateClientReq += args[1].substring(10,12);
            strDateClientReq += ":";
            strDateClientReq += args[1].substring(12,14);
            System.out.println(strDateClientReq);

            int count1 = Integer.parseInt(args[2]);
            int count2 = Integer.parseInt(args[3]);
            int startIdx = Integer.parseInt(args[4]);

            dbDriver = dbConf.get("db.driver");
            dbUrl    = dbConf.get("db.url");
            dbUser   = dbConf.get("db.user");
            dbPass   = dbConf.get("db.password");

            Class.forName(dbDriver);
            conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);

            StopWatch sw = null;
            sw = new StopWatch();
            long term = 0L;

            System.out.println("sms mt multi message insert started...");

            // Every parent row has broadcast_yn 'Y', msg_status '9' and one fixed recipient. Only
            // the time and content are bound. Style 20 in convert reads the time in the
            // "yyyy-mm-dd hh:mi:ss" layout built above.
            sql1 = "insert into em_smt_tran (mt_refkey, priority, date_client_req, content, callback, service_type, broadcast_yn, msg_status, recipient_num, recipient_net, recipient_npsend, country_code, charset, msg_type, crypto_yn) "
            	+ "values(NULL,'S',convert(datetime,?,20) ,?,'01100001234','0','Y','9','01100005678',NULL,NULL,'82',NULL,NULL,'N');";

            // The bound parameters are mt_pr, mt_seq and recipient_num. Every child row is
            // inserted with msg_status '1'.
            sql2 = "insert into em_smt_client (mt_pr, mt_seq, msg_status, recipient_num, change_word1, change_word2, change_word3, change_word4, change_word5, recipient_net, recipient_npsend, country_code) "
            	+ "values(?,?,'1',?,NULL,NULL,NULL,NULL,NULL,NULL,NULL,'82'); ";


            pstmt1 = conn.prepareStatement(sql1);
            pstmt2 = conn.prepareStatement(sql2);

            int i = 0;
            int j = 0;

            // i is never reset between blocks, so each block continues from where the previous one
            // stopped. For example, with startIdx 10 and count1 2, block 1 uses i = 10 and 11, and
            // block 2 uses i = 12 and 13.
            i+=startIdx;
            for(; i<startIdx+count1; i++ ) {
            	pstmt1.setString(1, strDateClientReq);
            	pstmt1.setString(2, content);

            	pstmt1.executeUpdate();
            	// Each parent reports mt_pr as i+1. This value comes from the loop index, not from
            	// the inserted row.
            	System.out.println("mt_pr: " +(i+1));
            	// j restarts at 0 for each parent, so its children get mt_seq values 1 to count2
            	// under mt_pr i+1.
            	for( j=0; j<count2; j++ ) {
            		// The updated seed is kept in phoneNum1, so recipient numbers keep advancing
            		// across all parents of this block.
            		phoneNum1 = StringUtil.addStr(phoneNum1);
            		pstmt2.setInt(1,i+1);
            		pstmt2.setInt(2,j+1);
            		pstmt2.setString(3, phoneNum1 );
            		pstmt2.executeUpdate();
                    System.out.println("mt_pr: " +(i+1) +", mt_seq: " +(j+1)+", recipient num: " + phoneNum1 );
                }
            }

            // The bound startIdx+count1*2 makes this block cover the next count1 indexes. It uses
            // the phoneNum2 seed.
            for(; i<startIdx+count1*2; i++ ) {
            	pstmt1.setString(1, strDateClientReq);
            	pstmt1.setString(2, content);

            	pstmt1.executeUpdate();
            	System.out.println("mt_pr: " +(i+1) );
            	for( j=0; j<count2; j++ ) {
            		phoneNum2 = StringUtil.addStr(phoneNum2);
            		pstmt2.setInt(1,i+1);
            		pstmt2.setInt(2,j+1);
            		pstmt2.setString(3, phoneNum2 );
            		pstmt2.executeUpdate();
            		System.out.println("mt_pr: " +(i+1) +", mt_seq: " +(j+1)+", recipient num: " + phoneNum2 );
                }
            }

            // This block runs up to startIdx+count1*3 and uses the phoneNum3 seed.
            for(; i<startIdx+count1*3; i++ ) {
            	pstmt1.setString(1, strDateClientReq);
            	pstmt1.setString(2, content);

            	pstmt1.executeUpdate();
            	System.out.println("mt_pr: " +(i+1) );
            	for( j=0; j<count2; j++ ) {
            		phoneNum3 = StringUtil.addStr(phoneNum3);
            		pstmt2.setInt(1,i+1);
            		pstmt2.setInt(2,j+1);
            		pstmt2.setString(3, phoneNum3 );
            		pstmt2.executeUpdate();
            		System.out.println("mt_pr: " +(i+1) +", mt_seq: " +(j+1)+", recipient num: " + phoneNum3 );
                }
            }

            // This block runs up to startIdx+count1*4 and uses the phoneNum4 seed.
            for(; i<startIdx+count1*4; i++ ) {
            	pstmt1.setString(1, strDateClientReq);
            	pstmt1.setString(2, content);

            	pstmt1.executeUpdate();
            	System.out.println("mt_pr: " +(i+1) );
            	for( j=0; j<count2; j++ ) {
            		phoneNum4 = StringUtil.addStr(phoneNum4);
            		pstmt2.setInt(1,i+1);
            		pstmt2.setInt(2,j+1);
            		pstmt2.setString(3, phoneNum4 );
            		pstmt2.executeUpdate();
            		System.out.println("mt_pr: " +(i+1) +", mt_seq: " +(j+1)+", recipient num: " + phoneNum4 );
                }
            }

            // The reading covers all four blocks, starting from when the StopWatch was created
            // after the connection opened.
            term = sw.getEllapsed();
            System.out.println("ellapsed time: " + term + " : ");

        }
        catch (SQLException se) {
            System.out.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        catch (Exception ex) {
            System.out.println("Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        finally {
            // Both statements and the connection are closed in one try. Any failure while closing
            // is only printed.
            try {
                pstmt1.close();
                pstmt2.close();
                if( !conn.isClosed() )
                    conn.close();
            } catch (Exception e) {
                System.out.println("Finally Exception: " + e.getMessage());
            }
        }
    }
}

/*
 * Rewrites conf/db.cf so that each configured database user name and password is stored
 * AES-encrypted and Base64-encoded, and marks the file as encrypted. The constructor reads emma.cf
 * and db.cf, decrypts the auth id when auth.encrypted is 1, copies the plain user and password
 * values for db0 up to db(count-1) into mapDbInfo, and derives the key text sk from the auth id.
 * enc then reads the file line by line, swaps matching lines, and writes the whole result back.
 * main calls enc only when db.encrypted is not "1".
 */
package ib.emma.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.frame.conf.ConfigurationException;
import ib.frame.conf.IBConfiguration;
import ib.frame.crypto.IBSymmAESCipher;
import ib.frame.exception.SysException;
import ib.frame.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *
 * DB 정보를 암호화 및 복호화하는 클래스
 *
 * </pre>
 */
public class DBCipher {

    /** DB설정 */
    private IBConfiguration dbConf = null;

    /** Emma 설정 */
    private IBConfiguration emmaConf = null;

    /** DB Count */
    private int count = 1;

    /** 권한 식별자 */
    private String authId = null;

    /** 대칭키 */
    private String sk = null;

    /** DB암호화 여부 */
    private boolean dbEncrypted = false;

    /** 대칭키 암호 */
    private IBSymmAESCipher aesCipher = null;

    /** DB 정보 Map */
    private HashMap<String, String> mapDbInfo = new HashMap<String, String>();

    /** 권한식별자 Cipher */
    private boolean authCipher = false;

    /**
     * <pre>
     * DBCipher 생성자
     * </pre>
     * @throws ConfigurationException
     */
    public DBCipher() throws ConfigurationException {
        this.aesCipher = new IBSymmAESCipher();

        emmaConf = IBConfiguration.getInstance("emma.cf");
        dbConf = IBConfiguration.getInstance("db.cf");

        authId = emmaConf.get("auth.id");

        // Read without a default; only the exact text "1" counts as encrypted.
        dbEncrypted = dbConf.get("db.encrypted").equals("1");

        // When set to "1", auth.id holds Base64 text of AES ciphertext. It is decoded, decrypted
        // with a fixed key, and trimmed before use.
        authCipher = emmaConf.get("auth.encrypted", "0").equals("1");
        if (authCipher) {
            String sk = "CHANGE_ME";
            sk = StringUtil.fillChar(sk, 32, 0, '0');

            // This local cipher and the local sk above shadow the fields. The field key set near
            // the end of the constructor is not affected by them.
            IBSymmAESCipher aesCipher = new IBSymmAESCipher();

            byte[] unbase64AuthId = null;
            byte[] byteAuthId = null;
            try {
                aesCipher.init(false, sk.getBytes());
                unbase64AuthId = Base64.decode(authId);
                byteAuthId = aesCipher.doFinal(unbase64AuthId, 0);
            } catch (SysException e) {
                System.out.println("Exception occurred when encryping emma.cf, " + e.getMessage());
            }

            authId = new String(byteAuthId).trim();
        }

        // The plain values are captured here, before enc overwrites the file, and enc encrypts
        // these values rather than the text on each line.
        count = dbConf.getInt("db.count");
        for (int i = 0; i < count; i++) {
            mapDbInfo.put("db" + i + ".user", dbConf.get("db" + i + ".user"));
            mapDbInfo.put("db" + i + ".password", dbConf.get("db" + i + ".password"));
        }

        // The field key depends on the possibly decrypted auth id plus a fixed suffix, then goes
        // through the same fillChar call with length 32 and fill '0'.
        sk = authId + "_EXAMPLECORP";
        sk = StringUtil.fillChar(sk, 32, 0, '0');
    }

    /**
     * <pre>
     * DB 정보의 암호화를 실천하는 메서드
     * </pre>
     *
     */
    public void enc() {
        BufferedReader input = null;
        BufferedWriter output = null;

        String line = null;
        String newLine = null;

        String dbUser = null;
        String dbPwd = null;

        byte[] encBuf = null;

        try {
            StringBuilder contents = new StringBuilder();
            input = new BufferedReader(new FileReader("conf/db.cf"));

            // Every line is trimmed, so the rewritten file keeps no leading or trailing spaces.
            while( (line = input.readLine()) != null ) {
                line = line.trim();
                newLine = null;

                for (int i = 0; i < count; i++) {
                    dbUser = "db" + i + ".user";
                    dbPwd = "db" + i + ".password";

                    if (line.startsWith(dbUser)) {
                        // cipher user
                        aesCipher.init(true, sk.getBytes());
                        encBuf = aesCipher.doFinal(mapDbInfo.get(dbUser).getBytes(), 0);

                        // Keeps the text up to and including '=' and adds a space and the Base64
                        // ciphertext, e.g. "db0.password=secret" becomes "db0.password= " followed
                        // by the encoded bytes.
                        newLine = line.substring(0, line.indexOf("=") + 1) + " " + new String(Base64.encode(encBuf));

                        System.out.println("db" + i + ".user has encrypted to " + newLine);
                    } else if (line.startsWith(dbPwd)) {
                        // cipher password
                        aesCipher.init(true, sk.getBytes());
                        encBuf = aesCipher.doFinal(mapDbInfo.get(dbPwd).getBytes(), 0);

                        newLine = line.substring(0, line.indexOf("=") + 1) + " " + new String(Base64.encode(encBuf));

                        System.out.println("db" + i + ".password has encrypted to " + newLine);
                    }
                }

                // Lines that match no user or password key are copied unchanged.
                if (newLine == null) {
                    newLine = line;
                }

                // Applied after the loop, so this line always becomes "db.encrypted = 1" and main
                // skips enc on the next run.
                if (line.startsWith("db.encrypted")) {
                    newLine = "db.encrypted = 1";
                }

                contents.append(newLine);
                contents.append(System.getProperty("line.separator"));
            }

            // The whole file is collected in memory first, because opening the FileWriter
            // truncates conf/db.cf.
            output = new BufferedWriter(new FileWriter("conf/db.cf"));
            output.write(contents.toString());

            System.out.println("Database information has been successfully encrypted");
        } catch (IOException e) {
            System.err.println("IOException occurred when encryping db.cf, " + e.getMessage());
        } catch (Exception e) {
            System.err.println("Exception occurred when encryping db.cf, " + e.getMessage());
        } finally {
            try {input.close();} catch (Exception e) {}
            try {output.close();} catch (Exception e) {}
        }
    }

    /**
     * <pre>
     * 실행 메서드
     * </pre>
     *
     * @param args 인자
     */
    public static void main(String[] args) {
        // Logback is configured from conf/logback.xml; a configuration error is printed and the
        // run continues.
        LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();

        try {
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            context.reset();
            configurator.doConfigure("conf/logback.xml");
        } catch (JoranException je) {
            je.printStackTrace();
        }

        DBCipher cfCrypto = null;

        try {
            cfCrypto = new DBCipher();
            if (!cfCrypto.dbEncrypted) {
                cfCrypto.enc();
            } else {
                System.out.println("Already Encrypted.");
            }

        } catch (ConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

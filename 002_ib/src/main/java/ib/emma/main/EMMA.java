/*
 * Entry point that configures logging from conf/logback.xml, then acts on the first argument:
 * "-stop" shuts the daemon down, "-version" prints version text, and anything else, or no
 * argument, starts it. Starting and stopping both go through the IBDaemonManager instance obtained
 * for StartupDaemon. The process exits with status 1 when conf has no logback.xml, and
 * startupDaemon exits with -1 on any startup failure after setting isShutdown.
 */
package ib.emma.main;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import ib.emma.daemon.StartupDaemon;
import ib.frame.crypto.ProviderUtil;
import ib.frame.daemon.IBDaemonManager;
import ib.frame.exception.SysException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 *
 * EMMA 시작을 위한 진입 클래스
 *
 * </pre>
 */
public class EMMA {

    /** logback */
    final static Logger logger = LoggerFactory.getLogger(EMMA.class);


    /** 종료 여부 상태값 */
    public static boolean  isShutdown = false;


    /** 작업 실행 여부 상태값 */
    public static boolean  doWork = false;


    /** IBDaemonManager instance */
    private IBDaemonManager daemonManager = null;


    /**
     * <pre>
     * 데몬실행 메서드
     * </pre>
     */
    public void startupDaemon() {
        logger.debug("EMMA daemon started.");

        try {
            // 프로바이더 추가
            ProviderUtil.addProvider();

            // 데몬 실행
            daemonManager = IBDaemonManager.getInstance(StartupDaemon.class);
            // Startup errors of any kind are caught below and end the process.
            daemonManager.startDaemon();
        } catch (Exception e) {
            logger.error("Exception occurred when EMMA starting...", e);

            // The flag is set before System.exit(-1), so it already reads true while the JVM shuts
            // down.
            isShutdown = true;
            System.exit(-1);
        }
    }


    /**
     * <pre>
     * 데몬종료 메서드
     * </pre>
     */
    public void shutdownDaemon() {
        try {
            // Fetched again here because in a "-stop" run startupDaemon never ran, so the field is
            // still null.
            daemonManager = IBDaemonManager.getInstance(StartupDaemon.class);
            daemonManager.shutdownDaemon();
        } catch (SysException e) {
            logger.error("SysException occurred when EMMA shutdown calling...", e);
        } catch (Exception e) {
            logger.error("Exception occurred when EMMA shutdown calling...", e);
        }
    }


    /**
     * <pre>
     * EMMA 버전 정보 출력
     * </pre>
     */
    public void version() {
        System.out.println("  EMMA Version 3.7.1 (built Wed. May 02 17:00:00 KST 2023) ");
        System.out.println("  Copyright(c) 1995-2023 ExampleCorp Corporation.  All rights reserved. ");
    }

    /**
     * <pre>
     * EMMA 진입 함수
     * </pre>
     *
     * @param args
     */
    public static void main(String[] args) {
        EMMA emma = new EMMA();

        File dir = new File("./conf");
        // listFiles returns null when ./conf is missing or not a directory. The loop is then
        // skipped and the process exits below.
        File[] files = dir.listFiles();
        Pattern pattern = Pattern.compile("logback.xml");
        boolean isPropertiesFile = false;

        if (files != null) {
            for (File file : files) {
                Matcher matcher = pattern.matcher(file.getName());
                // matches needs the whole file name to fit the pattern, so a name such as
                // backup_logback.xml does not count.
                if (matcher.matches()) {
                    isPropertiesFile = true;
                }
            }
        }

        if (isPropertiesFile) {
            LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();

            try {
                JoranConfigurator configurator = new JoranConfigurator();
                configurator.setContext(context);
                context.reset();
                configurator.doConfigure("conf/logback.xml");
            } catch (JoranException je) {
                je.printStackTrace();
            }
        } else {
            System.out.println("logback.xml is not exist ... retry.");
            System.exit(1);
        }

        // Only args[0] is examined; any further arguments are ignored.
        if ((args.length > 0) && (args[0].equals("-stop"))) {
            emma.shutdownDaemon();
        } else if ((args.length > 0) && (args[0].equals("-version"))) {
            emma.version();
        } else {
            // 프로바이더 추가
            ProviderUtil.addProvider();

            // 데몬 실행
            emma.startupDaemon();

        }
    }
}

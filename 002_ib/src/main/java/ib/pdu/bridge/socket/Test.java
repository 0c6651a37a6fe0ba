/*
 * Prints the hex bytes of one Korean sample string in EUC-KR and then in UTF-8, to compare how the
 * two encodings represent it.
 */
package ib.pdu.bridge.socket;

import ib.frame.util.ByteUtil;

import java.io.UnsupportedEncodingException;

public class Test {
    public static void main(String [] args) {
        try {
            System.out.println(ByteUtil.byteToHex("한글 테스트".getBytes("EUC-KR")));
            System.out.println(ByteUtil.byteToHex("한글 테스트".getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
}

package ib.frame.ztest.que;

public class DataProvider extends DataChecker {
	private static final int DATA_SIZE = 100;

	/**
	 * data[i] == (byte)i 인 데이터 (DataConsumer.checkData 가 확인하는 형식)
	 */
	public byte[] provideFormatedData() {
		byte[] data = new byte[DATA_SIZE];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte)i;
		}

		dataCnt++;
		return data;
	}

	/**
	 * 모두 0 인 데이터: 데이터의 끝 (DataConsumer.isEndOfData)
	 */
	public byte[] provideLastData() {
		dataCnt++;
		return new byte[DATA_SIZE];
	}
}

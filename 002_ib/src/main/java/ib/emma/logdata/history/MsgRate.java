/*
 * Value holder filled by MsgHistory: three percentages from 0 to 100, plus the sample counts
 * behind the two recent ones.
 */
package ib.emma.logdata.history;

public class MsgRate {
	/**
	 * For receive rates these are reports per send, and for success rates successes per report,
	 * both from MsgHistory.calculateRate and 0.0 when nothing was counted.
	 */
	private double rateRecent1min;
	private double rateRecent10min;
	/**
	 * Only filled for success rates; receive rates carry 0.0.
	 */
	private double rateToday;
	
	/**
	 * These are the denominators of the matching rates: send counts for receive rates and report
	 * counts for success rates.
	 */
	private int recentCount1min;
	private int recentCount10min;
	
	public MsgRate(double rateRecent1min
                        , double rateRecent10min
                        , double rateToday
                        , int recentCount1min
                        , int recentCount10min) {
        setRateRecent1min(rateRecent1min);
        setRateRecent10min(rateRecent10min);
        setRateToday(rateToday);

        setRecentCount1min(recentCount1min);
        setRecentCount10min(recentCount10min);
    }

    public double getRateRecent1min() {
        return rateRecent1min;
    }

    public void setRateRecent1min(double rateRecent1min) {
        this.rateRecent1min = rateRecent1min;
    }

    public double getRateRecent10min() {
        return rateRecent10min;
    }

    public void setRateRecent10min(double rateRecent10min) {
        this.rateRecent10min = rateRecent10min;
    }

    public double getRateToday() {
        return rateToday;
    }

    public void setRateToday(double rateToday) {
        this.rateToday = rateToday;
    }

    public int getRecentCount1min() {
        return recentCount1min;
    }

    public void setRecentCount1min(int recentCount1min) {
        this.recentCount1min = recentCount1min;
    }

    public int getRecentCount10min() {
        return recentCount10min;
    }

    public void setRecentCount10min(int recentCount10min) {
        this.recentCount10min = recentCount10min;
    }
}

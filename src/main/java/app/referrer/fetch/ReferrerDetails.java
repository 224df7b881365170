/*
 * Holds one fetched install referrer with its click and install-begin times in seconds; the
 * constructor takes install-begin time before click time.
 */
package app.referrer.fetch;

//record for referral data
public class ReferrerDetails
{
	String installReferrer;
	long installBeginTimestamp;
	long clickTimestamp;

	public ReferrerDetails(String referrer, long installBeginTime, long clickTime)
	{
		installReferrer = referrer;
		installBeginTimestamp = installBeginTime;
		clickTimestamp = clickTime;
	}
}

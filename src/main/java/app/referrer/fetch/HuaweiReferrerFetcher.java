package app.referrer.fetch;

import android.content.Context;
import android.util.Log;

import app.attribution.sdk.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reaches the Huawei install referrer client only through reflection. This class is the proxy
 * handler for its state listener, so setup results arrive in invoke().
 */
public class HuaweiReferrerFetcher implements InvocationHandler
{
	private Context context;
	private Object client;
	private final Object lock;
	/**
	 * Counts retries across connect() calls. Once it passes 3, scheduleRetry stops reconnecting and
	 * reports failure.
	 */
	private int retryCount = 0;
	private boolean testMode = false;
	/**
	 * Guarded by lock. Once true, connect() and scheduleRetry() do nothing.
	 */
	private boolean referrerReceived;
	/**
	 * The caller's result listener, set by requestReferrer.
	 */
	public HuaweiReferrerListener listener;

	public HuaweiReferrerFetcher(Context appContext)
	{
		context = appContext;
		lock = new Object();
		referrerReceived = false;
	}

	/**
	 * Clears client even when endConnection throws, so the next connect() always builds a fresh
	 * client.
	 */
	private void disconnect()
	{
		if ( client == null )
		{
			return;
		}
		try
		{
			ReflectionUtils.invokeMethod(client, "endConnection", null);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		client = null;
	}

	/**
	 * Returns null if the builder cannot be obtained or any reflective step throws, and connect()
	 * then gives up.
	 */
	private Object createClient(Context context)
	{
		try
		{
			//get builder for referrer api client
			final Object builder = ReflectionUtils.invokeStaticMethod("com.huawei.hms.ads.installreferrer.api.InstallReferrerClient", "newBuilder", new Class[]{Context.class},context);
			if ( builder == null )
			{
				return null;
			}
			//set testing mode by invoking setTest on the builder
			builder.getClass().getDeclaredMethod( "setTest", boolean.class).invoke(builder, testMode);
			//return client from builder
			return ReflectionUtils.invokeMethod( builder, "build", null);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}

		return null;
	}

	private Object createProxy(Class listenerClass)
	{
		try
		{
			// The proxy implements only the listener interface, and every call on it is routed to
			// invoke().
			return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, this);
		}
		catch ( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		catch ( NullPointerException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	private Object fetchReferrer()
	{
		if ( client == null )
		{
			return null;
		}
		try
		{
			return ReflectionUtils.invokeMethod(client, "getInstallReferrer", null);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

	private Class loadListenerClass()
	{
		try
		{
			return Class.forName("com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener");
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * The casts to Long unbox; a null timestamp throws, and deliverReferrer then retries.
	 */
	private ReferrerDetails parseReferrerDetails(Object referrerDetails) throws Exception
	{
		if ( referrerDetails == null )
		{
			return null;
		}

		String installReferrer = (String)ReflectionUtils.invokeMethod(referrerDetails, "getInstallReferrer", null);

		long clickTimestamp = (Long)ReflectionUtils.invokeMethod(referrerDetails, "getReferrerClickTimestampSeconds", null);

		long installBeginTimestamp = (Long)ReflectionUtils.invokeMethod(referrerDetails, "getInstallBeginTimestampSeconds", null);

		// The constructor takes the install time before the click time, the reverse of the local
		// declaration order.
		return new ReferrerDetails(installReferrer, installBeginTimestamp, clickTimestamp);
	}

	/**
	 * 0 delivers, 1 to 3 report failure, -1 retries, and any other code ends the connection and
	 * reports failure.
	 */
	private void handleResponseCode(final int responseCode)
	{
		Log.d("HuaweiInstallReferrer", "installReferrer client response: " + responseCode );
		switch ( responseCode )
		{
			//success: deliver referrer
			case 0:
				deliverReferrer();
				break;
			//failure codes: notify listener
			case 1:
			case 2:
			case 3:
				if ( listener != null )
				{
					listener.onFailure();
				}
				break;
			//retry the connection
			case -1:
				// Retries run on the callback thread and block it for one second per attempt.
				scheduleRetry();
				break;
			//all others
			default:
				disconnect();
				if ( listener != null )
				{
					listener.onFailure();
				}
				break;
		}
	}

	//schedule referrer fetch retry
	private void scheduleRetry()
	{
		// Only the flag check is locked; retryCount is updated outside the lock.
		synchronized ( lock )
		{
			//if referrer has been gathered
			if ( referrerReceived )
			{
				//return out of schedule
				return;
			}
		}

		//increase tries
		retryCount += 1;
		//if exceeds max tries
		if ( retryCount > 3 )
		{
			//end the connection and report failure
			disconnect();
			if ( listener != null )
			{
				listener.onFailure();
			}
			return;
		}
		try
		{
			//sleep thread
			Thread.sleep(1000);

			//retry connection on current thread
			connect();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void startConnection(Class listenerClass, Object proxy)
	{
		try
		{
			ReflectionUtils.invokeMethod( client, "startConnection", new Class[]{listenerClass}, proxy);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	//receive referrer data
	private void deliverReferrer()
	{
		try
		{
			//parse details of the fetched referrer
			ReferrerDetails referrerDetails = parseReferrerDetails(fetchReferrer());
			// A null referrer result makes parseReferrerDetails return null. The dereference here
			// then throws and sends control to the retry path.
			String installReferrer = referrerDetails.installReferrer;
			long clickTime = referrerDetails.clickTimestamp;
			long installBeginTime = referrerDetails.installBeginTimestamp;

			Log.d("HuaweiInstallReferrer", "installReferrer: " + installReferrer);
			Log.d("HuaweiInstallReferrer", "clickTime: " + clickTime);
			Log.d("HuaweiInstallReferrer", "installBeginTime: " + installBeginTime);




			//send referrer and times over to listener
			if ( listener != null )
			{
				listener.onReferrerReceived(installReferrer, clickTime, installBeginTime);
			}

			// The flag is set after the listener call, so a listener that throws leaves it false
			// and triggers a retry.
			synchronized ( lock )
			{
				referrerReceived = true;
			}
			disconnect();
		}
		catch ( Exception ex )
		{
			scheduleRetry();
		}
	}

	//request referrerDetails from huawei advertising api
	public void requestReferrer(HuaweiReferrerListener listener)
	{
		// A null listener is rejected before any connection is made, so a result is never fetched
		// without somewhere to deliver it.
		if ( listener == null )
		{
			Log.e("HuaweiInstallReferrer", "getInstallReferrer callback is null");
			return;
		}

		//listener for failure and referrerDetails
		this.listener = listener;
		//connect to client
		connect();
	}

	//handles calls made on the listener proxy
	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
	{
		if ( null == method )
		{
			return null;
		}
		final String method_name = method.getName();
		if ( null == method_name )
		{
			return null;
		}
		Object[] args_ = args;
		if ( null == args )
		{
			// Treats a call with no arguments as an empty array so the length check below cannot
			// fail on null.
			args_ = new Object[0];
		}
		//referrer client setup finished
		if ( method_name.equals("onInstallReferrerSetupFinished"))
		{
			//if there is not exactly one argument

			if ( args_.length != 1 )
			{
				Log.d("HuaweiInstallReferrer", "InstallReferrer onInstallReferrerSetupFinished responseCode no result");
				return null;
			}

			//get result code
			Object responseCode = args_[0];
			// Boxed ints from the proxied interface arrive as Integer; anything else is ignored.
			if ( !(responseCode instanceof Integer) )
			{
				Log.d("HuaweiInstallReferrer", "InstallReferrer onInstallReferrerSetupFinished responseCode not int");
				return null;
			}

			//assess response code, if clear, deliver referrer
			handleResponseCode( (int)responseCode );
		}
		//referrer client is disconnected
		else if ( method_name.equals("onInstallReferrerServiceDisconnected"))
		{
			Log.d("HuaweiInstallReferrer", "InstallReferrer onInstallReferrerServiceDisconnected");
		}
		return null;
	}

	//connect referrer client
	public void connect()
	{
		// The logged count starts at 0 for the first attempt.
		Log.d("HuaweiInstallReferrer", "Attempting to retrieve Huawei referral info, attempt " + retryCount);
		synchronized ( lock )
		{
			//disconnect client
			disconnect();
			//if referrer information has already been gotten
			if ( referrerReceived )
			{
				//return, nothing more can be done
				return;
			}

			//check if context is null
			if ( context == null )
			{
				return;
			}

			//create new referrer client
			client = createClient(context);
			if ( client == null )
			{
				return;
			}

			//load the InstallReferrerStateListener class
			Class installReferrerStateListenerClass = loadListenerClass();
			if ( installReferrerStateListenerClass == null )
			{
				return;
			}

			//create a proxy for the listener
			Object proxy = createProxy(installReferrerStateListenerClass);
			if ( proxy == null )
			{
				return;
			}

			//start a connection with the proxy and referrer client
			//listener callbacks arrive in invoke()
			startConnection(installReferrerStateListenerClass, proxy);
		}
	}

	public interface HuaweiReferrerListener
	{
		void onFailure();

		void onReferrerReceived(String referrer, long clickTime, long installBeginTime);
	}
}

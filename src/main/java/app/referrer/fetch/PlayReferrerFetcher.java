package app.referrer.fetch;

import android.content.Context;
import android.util.Log;

import app.attribution.sdk.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

//client to fetch play referrer
public class PlayReferrerFetcher implements InvocationHandler
{
	private Context context;
	private Object client;
	private final Object lock;
	private int retryCount = 0;
	private boolean referrerReceived;
	public PlayReferrerListener listener;

	//constructor which takes context from application
	public PlayReferrerFetcher( Context context)
	{
		//get application context from current context, then set it
		this.context = context.getApplicationContext();
		//lock object for shared state
		lock = new Object();
		//referrer has not yet been received
		referrerReceived = false;
	}

	//disconnect current client
	private void disconnect()
	{
		if ( client == null )
		{
			return;
		}
		try
		{
			//disconnect by invoking referrer method endConnection
			ReflectionUtils.invokeMethod(client, "endConnection", null);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		client = null;
	}

	//receives context, gets a client from InstallReferrerClient
	private Object createClient(Context context)
	{
		try
		{
			//get and return client
			return ReflectionUtils.invokeMethod(ReflectionUtils.invokeStaticMethod("com.android.installreferrer.api.InstallReferrerClient", "newBuilder", new Class[]{Context.class}, context), "build", null);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			return null;
		}
	}

	//create proxy object using invocation handler and a listener class
	private Object createProxy(Class listenerClass)
	{
		try
		{
			//return proxy instance of this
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

	//using api, fetch client referrer details
	private Object fetchReferrer()
	{
		if ( client == null )
		{
			return null;
		}
		try
		{
			//get referrer result from invoking client getting details
			return ReflectionUtils.invokeMethod(client, "getInstallReferrer", null);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return null;
	}

	//load the referrer state listener class
	private Class loadListenerClass()
	{
		try
		{
			// The class name is used exactly as given; the proxy must implement this interface for
			// startConnection to accept it.
			return Class.forName("d.b.a.a.a");
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			return null;
		}
	}

	//grabs referrer details from the client
	private ReferrerDetails parseReferrerDetails(Object referrerDetails) throws Exception
	{
		if ( referrerDetails == null )
		{
			return null;
		}

		//using invoke, get install referral data
		String installReferrer = (String)ReflectionUtils.invokeMethod(referrerDetails, "getInstallReferrer", null);
		//get timestamp from when referral was clicked from client
		long clickTimestamp = (Long)ReflectionUtils.invokeMethod(referrerDetails, "getReferrerClickTimestampSeconds", null);
		//get timestamp of when install started
		long installBeginTimestamp = (Long)ReflectionUtils.invokeMethod(referrerDetails, "getInstallBeginTimestampSeconds", null);

		// Install begin time is passed before click time, matching the constructor.
		return new ReferrerDetails(installReferrer, installBeginTimestamp, clickTimestamp);
	}

	//process client response codes, for service disconnection, failure, or success
	private void handleResponseCode(final int responseCode)
	{
		Log.d("AttributionSdk", "installReferrer client response: " + responseCode );
		// 0 delivers, 1 to 3 notify failure, -1 retries, and other codes disconnect and notify
		// failure.
		switch ( responseCode )
		{
			//success: calls methods to receive referrer details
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
				scheduleRetry();
				break;
			//all other outputs, end connection
			default:
				disconnect();
				if ( listener != null )
				{
					listener.onFailure();
				}
				break;
		}
	}

	//upon failure to receive data, retry
	private void scheduleRetry()
	{
		synchronized ( lock )
		{
			if ( referrerReceived )
			{
				return;
			}
		}

		//retry max of three times
		retryCount += 1;
		// Three retries at most after the first attempt, each preceded by a one-second sleep on
		// the calling thread.
		if ( retryCount > 3 )
		{
			disconnect();
			if ( listener != null )
			{
				listener.onFailure();
			}
			return;
		}

		try
		{
			Thread.sleep(1000);

			connect();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	//start connection from client using the listener class and the proxy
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
			// When no referrer object is returned, this yields null and the next line throws into
			// the retry path.
			ReferrerDetails referrerDetails = parseReferrerDetails(fetchReferrer());
			String installReferrer = referrerDetails.installReferrer;
			long clickTime = referrerDetails.clickTimestamp;
			long installBeginTime = referrerDetails.installBeginTimestamp;

			Log.d("AttributionSdk", "installReferrer: " + installReferrer);
			Log.d("AttributionSdk", "clickTime: " + clickTime);
			Log.d("AttributionSdk", "installBeginTime: " + installBeginTime);


			if ( listener != null )
			{
				listener.onReferrerReceived(installReferrer, clickTime, installBeginTime);
			}

			// Marked after the listener returns; an exception from the listener causes another
			// attempt.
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

	//when called, request referrer from client,
	public void requestReferrer(PlayReferrerListener listener)
	{
		if ( listener == null )
		{
			Log.e("AttributionSdk", "getInstallReferrer callback is null");
			return;
		}

		// The listener is replaced on every request, so only the latest caller is notified.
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
			// A null args array becomes empty so the single-argument check handles both cases.
			args_ = new Object[0];
		}
		//install referrer setup finished
		if ( method_name.equals("onInstallReferrerSetupFinished"))
		{
			//if there is not exactly one argument
			if ( args_.length != 1 )
			{
				Log.d("AttributionSdk", "InstallReferrer onInstallReferrerSetupFinished responseCode no result");
				return null;
			}

			//set response code to passed result
			Object responseCode = args_[0];
			// Anything other than an Integer response code is logged and dropped.
			if ( !(responseCode instanceof Integer) )
			{
				Log.d("AttributionSdk", "InstallReferrer onInstallReferrerSetupFinished responseCode not int");
				return null;
			}

			//handle response code
			//deliver referrers on success
			handleResponseCode( (int)responseCode );
		}
		else if ( method_name.equals("onInstallReferrerServiceDisconnected"))
		{
			Log.d("AttributionSdk", "InstallReferrer onInstallReferrerServiceDisconnected");
		}
		return null;
	}

	//fetch referrer from connecting
	public void connect()
	{
		// The number logged is 1-based, unlike the Huawei fetcher's.
		Log.d("AttributionSdk", "Attempting to retrieve Play Store referral info, attempt " + (retryCount + 1));
		synchronized ( lock )
		{
			//disconnect current client
			disconnect();
			//if referrer gotten, then return. Nothing else should be done
			if ( referrerReceived )
			{
				return;
			}

			//if context is unavailable, for some reason
			if ( context == null )
			{
				return;
			}

			//get client from invoked InstallReferrerClient
			client = createClient(context);
			//if client acquisition is null, return
			if ( client == null )
			{
				return;
			}

			//load the referrer state listener class
			Class installReferrerStateListenerClass = loadListenerClass();
			//if class loader returns null, return
			if ( installReferrerStateListenerClass == null )
			{
				return;
			}

			//create invocable proxy from the class
			Object proxy = createProxy(installReferrerStateListenerClass);
			//if proxy creation fails, return
			if ( proxy == null )
			{
				return;
			}

			//start a connection with the proxy as listener
			startConnection(installReferrerStateListenerClass, proxy);
		}
	}

	//interface for referral detail listener
	public interface PlayReferrerListener
	{
		//for when connection and referrer acquisition fails
		void onFailure();
		//used to listen to referrer details
		void onReferrerReceived( String referrer, long clickTime, long installBeginTime);
	}
}

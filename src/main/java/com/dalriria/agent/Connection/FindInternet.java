/*
 * A started service that checks whether the internet is reachable, then stops itself. It tries a
 * fixed list of HTTPS addresses one after another, each on its own helper thread. Each attempt
 * gets up to six seconds, and the first address answering 200 sets i_good and ends the check. If
 * none answers, the list is rotated by one so the next run starts from a different address.
 */
package com.dalriria.agent.Connection;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.HttpURLConnection;
import java.net.URL;

//
// Класс проверки доступности интернета
//
public final class FindInternet extends Service 
{
    /**
     * Written by the test threads and read by the starting thread after join; the result is kept
     * only in this field.
     */
    private boolean i_good = false;
    private String[] testArray = new String[] { "https://license.example", "https://yandex.ru", "https://rambler.ru", "https://rbc.ru", "https://google.com", "https://google.ru" };
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
	}

	@Override
	public void onDestroy() 
	{
	}

	@Override 
	public void onRebind(Intent intent) 
	{
	}
	
	@Override
	public final void onStart(Intent intent, int startid) 
	{
		TestInternet();
		stopSelf();
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		return false;
	}
    
    private final void TestInternet()
    {
    	int iii;
    	String[] s;
    	Thread testThread;
    	
    	i_good = false;
    	for(iii=0; iii<testArray.length; iii++)
    	{
    		testThread = new TestThread(testArray[iii]);
            testThread.start();
      		// join waits at most 6 s; a thread still running after that is left running, and the
      		// loop moves to the next address.
      		try { testThread.join(6000); } catch(Exception e) {}
      		if(i_good) return;
    	}
		// ни один адрес не ответил - сдвигаем список по кругу
		s = testArray.clone();
		// Rotation moves the first address to the end, so [a, b, c] becomes [b, c, a].
		for(iii=1; iii<s.length; iii++)
			testArray[iii - 1] = s[iii];
		testArray[s.length - 1] = s[0];
    }
    
    private final class TestThread extends Thread
    {
        String test_url;
        
        TestThread(String test_url)
        {
            this.test_url = test_url;
        }
    	@Override	
    	public final void run()
    	{
    		try
    		{   
    			HttpURLConnection connection = (HttpURLConnection) new URL(test_url).openConnection();
    			connection.setConnectTimeout(3000);
    			connection.setReadTimeout(3000);				
    			// -2 marks no response; any exception from getResponseCode leaves it unchanged, so
    			// the attempt counts as failed.
    			int resp = -2; 
    			try{
    			resp = connection.getResponseCode(); 
    			} catch (Exception e) {}
    			if( resp == 200) 
    			{
    				connection.disconnect();
    				i_good = true;
    				return;
    			}
    			// A second connection gives each address one retry in the same thread, again with
    			// 3 s connect and read timeouts.
    			connection = (HttpURLConnection) new URL(test_url).openConnection();
    			connection.setConnectTimeout(3000);
    			connection.setReadTimeout(3000);
    			resp = -2;
     			try{
    			resp = connection.getResponseCode(); 
    			} catch (Exception e) {}
    			if( resp == 200) 
    			{
    				connection.disconnect();
    				i_good = true;
    				return;
    			}
    			connection.disconnect();
    		}
    		catch (Exception e)
    		{
    		}
    	}
    }
}

/*
 * Generates load against the event manager by emitting batches of events for a set length of time.
 * The constructor reads loadRunner.properties from the working directory into the shared static
 * loadRunnerProp, converts its hours, mins and secs into milliseconds, and starts a NewThread with
 * that duration. NewThread reads the template path and server URL from the same properties. Every
 * two seconds it starts ten independent EventEmitter threads, and at the end it prints the start,
 * expected end and actual end times.
 */
package org.eclipse.alf.eventemitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.axis.types.URI;

public class ContinuousEmitter extends Thread {
	
	/**
	 * Shared by the constructor, which fills it, and NewThread, which reads the template path and
	 * server URL from it on every emitter it creates.
	 */
	static Properties loadRunnerProp = null;
	
	/**
	 * The emission thread is started from inside this constructor, so simply constructing a
	 * ContinuousEmitter begins the load run.
	 */
	public ContinuousEmitter() {
		
		File f = new File( ".//loadRunner.properties" );
		FileInputStream fi = null;
		try {
			fi = new FileInputStream( f );
			loadRunnerProp = new Properties();
			loadRunnerProp.load( fi );
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			// A missing properties file ends the constructor here, so no emission thread is
			// started.
			return;
		} catch ( IOException e ) {
			e.printStackTrace();
		} finally {
			if ( null != fi ) {
				try {
					fi.close();
				} catch ( IOException e ) {
				}
			}
		}
		
		// A key missing from the file gives Long.valueOf a null string, which throws
		// NumberFormatException and aborts construction.
		long hours = Long.valueOf(loadRunnerProp.getProperty("hours")).longValue();
		long mins = Long.valueOf(loadRunnerProp.getProperty("mins")).longValue();
		long secs = Long.valueOf(loadRunnerProp.getProperty("secs")).longValue();
		
		// Example: hours=1, mins=30, secs=0 gives 3,600,000 + 1,800,000 = 5,400,000 ms.
		long totalTimetoRun = hours*60*60*1000 + mins*60*1000 + secs*1000;
		
		new NewThread(totalTimetoRun).start();
		
	}

	public static void main( String[] args ) {
		new ContinuousEmitter().start();
	}
	
	/**
	 * Inner worker thread that runs the timed emission loop; totalTimetoRun is the run length in
	 * milliseconds and stays 0 with the no-argument constructor.
	 */
	class NewThread extends Thread{
		long totalTimetoRun = 0;

		public NewThread(){
	    	
	    }
	    
	    public NewThread (long totaltimeToRun) {
	    	this.totalTimetoRun = totaltimeToRun;
	    }
	    
	    public void run(){
	    	
	    	long pauseTime = 2000;
	    	long startTime = Calendar.getInstance().getTimeInMillis();
			
	    	// The loop condition is checked only after each two-second pause. With 5000 ms,
	    	// batches start at about 0, 2000 and 4000 ms, and the check at about 6000 ms ends the
	    	// run: three batches, 30 events. With 0, a single batch is still sent because the test
	    	// is >=.
	    	long expectedEndTime = startTime+totalTimetoRun;
	    		    	
	    	long actualTime = startTime;
	    	
			// emit batches of 10 events every two seconds until the configured time has passed
			while ( expectedEndTime >= actualTime ) {
				for(int i=0; i<10; i++){
					// A new emitter per event, so every event re-parses the template and gets its
					// own thread; emitters run concurrently and are not joined.
					EventEmitter emitter = new EventEmitter();
					
					emitter.setFileName(loadRunnerProp.getProperty("eventEmitterClientXML"));
					emitter.setServerURL(loadRunnerProp.getProperty("serverURL"));
					
					try {
						emitter.constructEvent();
					} catch ( URI.MalformedURIException e ) {
						e.printStackTrace();
						// A bad URI skips only this one event; the rest of the batch still goes
						// out.
						continue;
					}
					emitter.start();
				}
				try {
					Thread.sleep(pauseTime);
				} catch ( InterruptedException e ) {
					// An interrupt only cuts this pause short; the loop continues with the next
					// time check.
					e.printStackTrace();
				}
				actualTime = Calendar.getInstance().getTimeInMillis();

			}
			System.out.println("Start Time = "+getTimeFormatted(String.valueOf(startTime)));
			System.out.println("Expected End Time = "+getTimeFormatted(String.valueOf(expectedEndTime)));
			System.out.println("Actual Time = "+getTimeFormatted(String.valueOf(actualTime)));
	    }
	}
	/**
	 * Turns a millisecond count passed as a decimal string into a day/month-name/year and 24-hour
	 * time, in the default time zone and locale.
	 */
	private static String getTimeFormatted(String millis) {
    	
        String szFormat = "dd/MMM/yyyy HH:mm:ss";
        
        StringBuffer sbFormattedDate = null;
        if (null == szFormat) {
        	System.out.println("Error");
        } else {
            
	        Date date = new Date(Long.parseLong(millis));
	        try {
	            
	             sbFormattedDate = new SimpleDateFormat(szFormat).format(date,new StringBuffer(),new FieldPosition(0));
	    	 }
	          catch (Exception e) {
	        	  e.printStackTrace();
	          }
        }
        return sbFormattedDate.toString();
     }
	
}

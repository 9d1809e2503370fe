/*
 * Background thread that checks connectivity every 10 seconds and, once online, starts the owning
 * activity's LoadTripDetailsTask.
 */
package com.cylafen.transit.activity;

import com.cylafen.transit.util.ServiceUtils;

final class TripDetailsStarter extends Thread {
	final TripDetailsActivity activity;

	TripDetailsStarter(TripDetailsActivity activity) {
		this.activity = activity;
	}	
	
	public final void run() {
		try {
		    while (!ServiceUtils.checkInternet(activity)) {    	
			    Thread.sleep(10000L);
		    }
		    activity.new LoadTripDetailsTask().execute();
		}
		catch (Exception ex) {
			
		}
    }	
}

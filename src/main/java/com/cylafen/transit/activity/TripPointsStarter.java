/*
 * Background thread that checks connectivity every 10 seconds and, once online, starts the owning
 * activity's LoadTripPointsTask.
 */
package com.cylafen.transit.activity;

import com.cylafen.transit.util.ServiceUtils;

final class TripPointsStarter extends Thread {
	final TripDetailsActivity activity;

	TripPointsStarter(TripDetailsActivity activity) {
		this.activity = activity;
	}	
	
	public final void run() {
		try {
		    while (!ServiceUtils.checkInternet(activity)) {    	
			    Thread.sleep(10000L);
		    }
		    activity.new LoadTripPointsTask().execute();
		}
		catch (Exception ex) {
			
		}
    }	
}

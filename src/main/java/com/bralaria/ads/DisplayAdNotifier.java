/*
 * Callback pair for a display ad request: the ad view on success, or a failure message.
 */
package com.bralaria.ads;

import android.view.View;

public interface DisplayAdNotifier {

	 void getDisplayAdResponse(View v);
	 
     void getDisplayAdResponseFailed(String result);

}

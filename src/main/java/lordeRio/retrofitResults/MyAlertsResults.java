/*
 * Gson target wrapping the Alert list under "alerts"; getAlerts hands out that same list, not a
 * copy.
 */
package lordeRio.retrofitResults;

import com.google.gson.annotations.SerializedName;

import lordeRio.models.Alert;

import java.util.ArrayList;

/**
 * Response of IRetrofitAlerts.getMyAlerts. Null when the response has no "alerts" key.
 */
public class MyAlertsResults
{
	@SerializedName ("alerts")
	private ArrayList<Alert> Alerts;

	public ArrayList<Alert> getAlerts()
	{
		return Alerts;
	}

	public void setAlerts(ArrayList<Alert> alerts)
	{
		Alerts = alerts;
	}
}

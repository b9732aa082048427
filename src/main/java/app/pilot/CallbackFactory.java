/*
 * Builds an object from an EncryptedTransport's state when invoked. Kind 0 yields a
 * WifiBindingTracker over that state, and any other kind yields a TrafficBudget read from the
 * mobileTrafficBudget preference.
 */
package app.pilot;

import android.content.SharedPreferences;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

public final class CallbackFactory implements Function0
{
	public final int kind;
	public final EncryptedTransport owner;

	public CallbackFactory(EncryptedTransport owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final Object invoke()
	{
		switch (kind)
		{
			case 0:
			{
        		return new WifiBindingTracker(owner.state);
			}
			default:
			{
				SharedPreferences prefs = owner.state.prefs;
				String budget = prefs.getString("mobileTrafficBudget", null);
      			JSONObject mobileBudgetJson = null;
				// A missing preference passes null to TrafficBudget. Stored text that fails to
				// parse as JSON becomes an empty JSONObject, so the parse error is not propagated.
				if (budget != null)
      			{
					try
					{
						mobileBudgetJson = new JSONObject(budget);
					}
					catch (Exception e)
					{
						mobileBudgetJson = new JSONObject();
					}
				}
				return new TrafficBudget(mobileBudgetJson);
			}
		}
	}
}

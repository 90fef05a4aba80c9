/*
 * Captures the HashMap<String, Fault> type so Gson can deserialize the stored fault map.
 */
package uk.org.galrivio.log;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class FaultMapToken extends TypeToken<HashMap<String, Fault>>
{
	public FaultMapToken()
	{
	}
}

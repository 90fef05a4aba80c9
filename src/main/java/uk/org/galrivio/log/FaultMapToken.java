package uk.org.galrivio.log;

import java.util.HashMap;

/**
 * An empty subclass that fixes the map type argument. FaultManager.load passes its b field when
 * reading the stored map.
 */
class FaultMapToken extends e4.a_2<HashMap<String, Fault>>
{
	public FaultMapToken()
	{
	}
}

/*
 * Pulls a session's attribution pairs from either a link's query string or a Bundle of extras,
 * using the same loop over the wanted keys. Both methods always return a new Source, never null.
 */
package app.analytics;

import android.net.Uri;
import android.os.Bundle;

import app.engage.core.Utils;
import app.engage.core.model.Source;

import java.util.Set;

/**
 * Finds a session's source in a URI's query parameters or in string extras, looking only at the
 * given keys. Keys without a value are left out, so the result may be an empty Source.
 */
public class SourceParser
{
	public Source parseUri(Uri uri, Set<String> sourceKeys)
	{
		Source source = new Source();
		// Opaque URIs (mailto:, tel:) have no query parameters.
		if(uri == null || sourceKeys == null || !uri.isHierarchical())
		{
			return source;
		}
		for(String key : sourceKeys)
		{
			// This is the decoded first value for the key, so ?utm_source=a&utm_source=b yields a.
			String value = uri.getQueryParameter(key);
			if(!Utils.isBlank(value))
			{
				source.pairs.put(key, value);
			}
		}
		return source;
	}

	public Source getSource(Bundle extras, Set<String> sourceKeys)
	{
		Source source = new Source();
		if(extras == null || sourceKeys == null)
		{
			return source;
		}
		for(String key : sourceKeys)
		{
			// Null when the extra holds a non-String such as an int, so that extra is skipped.
			String value = extras.getString(key);
			if(!Utils.isBlank(value))
			{
				source.pairs.put(key, value);
			}
		}
		return source;
	}
}

/*
 * An IntentSpec whose first two constructor values are fixed at 1 and 0, with the other arguments
 * passed through.
 */
package com.renvozo.library.analytics;

import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;

public final class EventListener extends IntentSpec {

	public EventListener(String name, long timeout, int fuzziness, Rule... rules) {
		super(1, 0, name, timeout, fuzziness, rules);
	}

}

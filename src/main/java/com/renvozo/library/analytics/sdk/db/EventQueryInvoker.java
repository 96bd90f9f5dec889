/*
 * AspectJ around-closure that carries a content-resolver query's arguments; when the aspect
 * proceeds, run unpacks them in the order queryEvents packs them and calls
 * EventStoreManager.queryEventsWoven.
 */
package com.renvozo.library.analytics.sdk.db;

import android.content.ContentResolver;
import android.net.Uri;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class EventQueryInvoker extends AroundClosure
{
    public EventQueryInvoker(Object[] state)
    {
        super(state);
    }
    @Override
    public Object run(Object[] args){
        Object[] stateValues = this.state;
        return EventStoreManager.queryEventsWoven((ContentResolver)stateValues[0], (Uri)stateValues[1], (String[])stateValues[2], (String)stateValues[3], (String[])stateValues[4], (String)stateValues[5], (JoinPoint)stateValues[6]);
    }
}

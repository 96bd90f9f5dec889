/*
 * Forwards an Event to the Teemo analytics SDK. A null event or an empty name is dropped, and a
 * null or empty parameter map is recorded as an event without parameters. Otherwise each map entry
 * becomes an IntentSpec.Rule, in the map's iteration order.
 */
package com.renvozo.boxxcam.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.library.analytics.Teemo;
import com.renvozo.library.analytics.sdk.observer.intent.IntentSpec;

import java.util.Map;

public class EventSender {
    public static class Event{
        public String name;
        public Map<String, String> params;
        public Event(){

        }
        public Event(String name, Map<String, String> params){
            this.name = name;
            this.params = params;
        }
    }
    public static void sendEvent(Event event){

        if (event == null){
            return;
        }

        if (TextUtils.isEmpty(event.name)){
            return;
        }

        if (event.params == null || event.params.size() <= 0){
            Teemo.recordEventWithoutParams(event.name);
            return;
        }

        // The array is sized from the map, so the loop index fills every slot exactly once.
        IntentSpec.Rule[] rules = new IntentSpec.Rule[event.params.size()];
        Bundle bundle = new Bundle();
        int index = 0;
        for (Map.Entry<String, String> entry : event.params.entrySet()){
            rules[index] = new IntentSpec.Rule(entry.getKey(), entry.getValue());
            bundle.putString(entry.getKey(), entry.getValue());
            index++;
        }
        Teemo.recordEventWithParams(event.name, rules);
    }
}

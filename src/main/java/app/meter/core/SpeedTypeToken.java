package app.meter.core;

import app.meter.util.Speed;

import com.google.gson.reflect.TypeToken;

/**
 * Gson type of the stored "today" counters.
 */
public final class SpeedTypeToken extends TypeToken<Speed> {
}

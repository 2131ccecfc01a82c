package app.meter.core;

import app.meter.util.Speed;

import com.google.gson.reflect.TypeToken;

import java.util.Queue;

/**
 * Gson type of the stored history.
 */
public final class QueueTypeToken extends TypeToken<Queue<Speed>> {
}

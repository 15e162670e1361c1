/*
 * Stores queueable operations as a JSON array of {type, data} entries under one SharedPreferences
 * key. queue appends by reading, extending and rewriting the whole array. replay removes the key
 * before rebuilding anything, so each stored entry is taken out once, even if running it again
 * fails or queues it anew. Only TRACK_EVENT entries can be rebuilt, as TrackEvent; any other type
 * is logged and lost. Both methods hold the instance lock while they touch the stored array.
 */
package im.getsocial.sdk.core.operation;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operations.TrackEvent;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.SerialisingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

/**
 * Keeps queueable operations in the app's SharedPreferences, as their type and serialize() output,
 * until replay() rebuilds and executes them.
 */
public class Queue
{
    private static final String TAG = "Queue";
    private static final String PREFERENCES = "im.getsocial.sdk.core.queue";
    private static final String ENTRIES = "entries";
    /**
     * Replaced by every init call; null before the first one.
     */
    private static Queue instance;
    private final SharedPreferences preferences;

    private Queue(final Context context)
    {
        // MODE_PRIVATE keeps the preferences file readable by this app only.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Null until init.
     */
    public static Queue getInstance()
    {
        return instance;
    }

    public static void init(final Context context)
    {
        instance = new Queue(context);
    }

    public synchronized void queue(final QueueableOperation operation)
    {
        try
        {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", operation.getOperationType());
            // The serialize() output is stored as a JSON string inside the entry, not as nested
            // JSON.
            entry.addProperty("data", operation.serialize());
            JsonArray entries = load();
            entries.add(entry);
            // commit writes synchronously; the whole array is rewritten each time, so the cost
            // grows with the number of stored operations.
            preferences.edit().putString(ENTRIES, entries.toString()).commit();
        }
        catch (SerialisingException e)
        {
            // When serialisation fails the operation is not stored, and only the log records it.
            Log.e(TAG, e, "Could not queue operation " + operation.getOperationType());
        }
    }

    /**
     * Takes every stored operation out and executes it again.
     */
    public void replay()
    {
        JsonArray entries;
        synchronized (this)
        {
            entries = load();
            // Removing under the lock means operations queued from now on start a fresh array and
            // are not erased.
            preferences.edit().remove(ENTRIES).commit();
        }
        // Runs outside the lock, so other threads can queue while replay re-executes operations.
        for (JsonElement element : entries)
        {
            JsonObject entry = element.getAsJsonObject();
            int type = entry.get("type").getAsInt();
            // Storage is already cleared, so an entry of another type is gone for good.
            if (type != QueueableOperation.TRACK_EVENT)
            {
                Log.w("No operation of type " + type + " to replay");
                continue;
            }
            QueueableOperation operation = new TrackEvent();
            try
            {
                // An entry whose data cannot be parsed is dropped without being executed.
                operation.deserialize(entry.get("data").getAsString());
                OperationHandler.getInstance().execute(operation);
            }
            catch (ParsingException e)
            {
                Log.e(TAG, e, "Could not rebuild operation " + type);
            }
        }
    }

    private JsonArray load()
    {
        try
        {
            // With nothing stored, the default "[]" yields an empty array.
            return GsonHelper.parse(preferences.getString(ENTRIES, "[]")).getAsJsonArray();
        }
        catch (ParsingException e)
        {
            Log.e(TAG, e, "Dropping an unreadable queue");
            // Unreadable stored text is treated as empty, and the next queue call overwrites it.
            return new JsonArray();
        }
    }
}

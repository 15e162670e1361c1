/*
 * Turns a response's "data" member into typed resources through reflection, keeping them in order.
 * Any reflective or runtime failure is wrapped as ParsingException.
 */
package im.getsocial.sdk.core.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds resources from a response's "data": one per element of an array, or one from an object.
 */
public class ResourceFactory<T extends Resource> {

    private final List<T> resources = new ArrayList<T>();

    public ResourceFactory(Class<T> clazz, JsonObject response) throws ParsingException {
        try {
            JsonElement data = response.get("data");
            // An array yields one resource per element, in order; anything else is treated as a
            // single object. A missing "data" throws NullPointerException, which is reported as
            // ParsingException.
            if (data.isJsonArray()) {
                for (JsonElement element : data.getAsJsonArray()) {
                    resources.add(create(clazz, element));
                }
            } else {
                resources.add(create(clazz, data));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // RuntimeException covers a missing "data", a non-object element and anything thrown
            // by fill.
            throw new ParsingException(e);
        }
    }

    private T create(Class<T> clazz, JsonElement element) throws ReflectiveOperationException {
        // T needs an accessible no-argument constructor, or this throws a
        // ReflectiveOperationException.
        T resource = clazz.getDeclaredConstructor().newInstance();
        resource.fill(element.getAsJsonObject());
        return resource;
    }

    public T get(int index) {
        return resources.get(index);
    }

    public int size() {
        return resources.size();
    }
}

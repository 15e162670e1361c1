/*
 * Feed activity resource. fill copies guid, owner, target and tags from the element. It then
 * parses the "properties" member, which is itself JSON text, for the post's text, button text,
 * action and first image.
 */
package im.getsocial.sdk.core.resources.entities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.resource.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity of a feed, with the fields Discuss posts in its "properties" JSON string.
 */
public class Activity extends Resource {

    private String guid;
    private String owner;
    private String target;
    /**
     * fill appends to it and getTags hands it out as is, so callers share this list.
     */
    private List<String> tags = new ArrayList<String>();
    private String text;
    private String image;
    private String buttonText;
    private String action;

    @Override
    protected void fill(JsonObject json) {
        guid = getString(json, "guid");
        owner = getString(json, "owner");
        target = getString(json, "target");
        // Tags are optional; each element must be a JSON string or getAsString throws.
        if (json.has("tags")) {
            for (JsonElement tag : json.getAsJsonArray("tags")) {
                tags.add(tag.getAsString());
            }
        }
        // "properties" is required. When it is absent, getString returns null, parseString throws
        // NullPointerException, and ResourceFactory reports that as ParsingException.
        JsonObject properties = JsonParser.parseString(getString(json, "properties")).getAsJsonObject();
        text = getString(properties, "text");
        buttonText = getString(properties, "button_text");
        action = getString(properties, "action");
        JsonArray images = properties.getAsJsonArray("image_list");
        // Only the first entry of image_list is kept, so ["a.png","b.png"] gives a.png; an absent
        // or empty list gives null.
        image = images == null || images.size() == 0 ? null : images.get(0).getAsString();
    }

    public String getGuid() {
        return guid;
    }

    public String getOwner() {
        return owner;
    }

    public String getTarget() {
        return target;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getAction() {
        return action;
    }
}

package com.alrefen.imcreader.renderer.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One onTap or onLoad action of an interactive object, filled by Gson from one entry of the
 * object's "onTap" / "onLoad" map, and run by the page view through ObjectDelegate.
 * <p>
 * actionType is one of showObject, hideObject, showGroup, hideGroup, showObjectHideGroup,
 * uriString or transitionDuration. objectId names the object to show or hide, groupId the group
 * (matched against the objectGroupId tag of the objects), transitionDuration is the fade time in
 * seconds and uriPath the URI run by a uriString action.
 */
public class EventAction {

    @SerializedName(value = "actionType", alternate = {"type"})
    private String actionType;

    @SerializedName("objectId")
    private int objectId;

    @SerializedName(value = "groupId", alternate = {"objectGroupId"})
    private int groupId;

    @SerializedName("transitionDuration")
    private float transitionDuration;

    @SerializedName(value = "uriPath", alternate = {"uriString"})
    private String uriPath;

    public String getActionType() {
        return actionType;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getGroupId() {
        return groupId;
    }

    public float getTransitionDuration() {
        return transitionDuration;
    }

    public String getUriPath() {
        return uriPath;
    }
}

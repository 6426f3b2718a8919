package com.alrefen.imcreader.callbacks;

import com.alrefen.imcreader.objects.ParentGuard;

/**
 * An activity that hosts a parent guard, which asks for the password before protected actions.
 */
public interface ParentGuardInterface {

    public ParentGuard getParentGuard();
}

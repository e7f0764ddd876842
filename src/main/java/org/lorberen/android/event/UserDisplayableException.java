package org.lorberen.android.event;

/**
 * use this to mark exceptions that must be displayed to user.
 * Those exception will not be displayed as a stack track, 
 * but directly sent to the user.
 */
public interface UserDisplayableException {

}
